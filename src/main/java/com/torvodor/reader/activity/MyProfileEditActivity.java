/*
 * Collects profile fields (full name, nickname, birth date, gender, picture) and either registers
 * a new account or updates an existing one, depending on the mode extra. In create mode the save
 * button calls signUp, whose success calls signIn, which finishes the activity with a signed-in
 * result. In modify mode save calls updateUserProfile, which first uploads a compressed picture if
 * one was chosen and then hands off to updateUserProfileDetail to store the user locally and on
 * the server. The activity registers with the session manager as an access-token listener in
 * onCreate and unregisters in onDestroy. The flows share mMode, mUser, mProfileImageBitmap and
 * mIsSignedUp.
 */
package com.torvodor.reader.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.FileSvc;
import com.torvodor.reader.endpoint.FileSvcApi;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.endpoint.UserAccountSvcApi;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.model.ResponseResources;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.lib.util.ImageUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Response;

public class MyProfileEditActivity extends BaseActivity implements UserSessionManager.AccessTokenObtainedListener {
	private static final String TAG = MyProfileEditActivity.class.getSimpleName();
	private static final String SCREEN_NAME = "UserProfile";
	public static final String ARG_KEY_MODE = "mode";
	public static final String ARG_KEY_USER = "user";
	/**
	 * Values for the ARG_KEY_MODE extra; a missing extra reads as 0, which matches neither, so
	 * onCreate leaves mUser null and the save handler returns before sending anything.
	 */
	public static final int CREATE_MODE = 1;
	public static final int MODIFY_MODE = 2;

	/**
	 * Route results in onActivityResult: the crop code is used by the first-choice GET_CONTENT
	 * chooser and returns a bitmap, the pick code by the fallback ACTION_PICK chooser and returns
	 * a uri.
	 */
	private final int REQUEST_CODE_CROP_PHOTO = 1; 
	private final int REQUEST_CODE_PICK_PHOTO = 2;

	private int mMode;
	private DatePickerDialog mDatePickerDialog;
	private EditText mEditTextBirthDate;
	private EditText mEditTextFullName;
	private EditText mEditTextNickname;
	private Button mBtnSave;
	private RadioGroup mRadioGroupGender;
	private RadioButton mRadioMale;
	private RadioButton mRadioFemale;
	private ImageView mImageViewProfile;
	private User mUser;
	/**
	 * Set once sign-up succeeds, so a later save press in create mode goes straight to signIn
	 * instead of creating the account a second time.
	 */
	private boolean mIsSignedUp;
	/**
	 * Codes written to the user on save; onCreate reads them back case-insensitively as "m" or
	 * "f".
	 */
	private final String GENDER_MALE = "M";
	private final String GENDER_FEMALE = "F";
	/**
	 * Null until a picture is chosen, and at most 168 pixels wide once set; a non-null value makes
	 * updateUserProfile and onAccessTokenObtained upload it.
	 */
	private Bitmap mProfileImageBitmap;

	/**
	 * Picks the secured client (third argument true) only when the session is signed in at the
	 * moment of the call, so the client depends on session state at each call, not on when the
	 * activity started.
	 */
	private static UserAccountSvcApi getUserAccountServiceEndpoint(Context context) {
		String endpoint = AndroidUtil.getSecuredServiceUrl(context);
		UserSession session = UserSessionManager.getInstance(context).getSession();
		boolean isAuthenticated = session.isSignedIn();
		if (isAuthenticated) {
			return UserAccountSvc.init(context, endpoint, true); // secure rest
		} else {
			return UserAccountSvc.init(context, endpoint);
		}
	}

	/**
	 * Unlike the account endpoint, the file endpoint is built the same way whatever the session
	 * state.
	 */
	private static FileSvcApi getFileServiceEndpoint(Context context) {
		String endpoint = AndroidUtil.getSecuredServiceUrl(context);
		return FileSvc.init(context, endpoint);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile_edit);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().hide();
		}

		final Intent intent = getIntent();
		// Falls back to 0 when the extra is absent, which matches neither mode.
		mMode = intent.getIntExtra(ARG_KEY_MODE, 0);

		mImageViewProfile = (ImageView) findViewById(R.id.imageViewProfile);
		mEditTextFullName = (EditText) findViewById(R.id.editTextFullName);
		mEditTextNickname = (EditText) findViewById(R.id.editTextNickname);
		mEditTextBirthDate = (EditText) findViewById(R.id.editTextBirthDate);

		mRadioGroupGender = (RadioGroup) findViewById(R.id.radioGroupGender);
		mRadioMale = (RadioButton) findViewById(R.id.male);
		mRadioFemale = (RadioButton) findViewById(R.id.female);


		mBtnSave = ((Button) findViewById(R.id.buttonSave));
		mBtnSave.setOnClickListener(mSaveClickListener);

		final UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
		
		// Registered under the simple class name as key; onDestroy removes it by the same key, so
		// both places must build the key the same way.
		sessionManager.addAccessTokenObtainedListener(getClass().getSimpleName(), this);

		// fetch user data
		if (mMode == MODIFY_MODE) {
			final User user = sessionManager.getSession().getUser(getApplicationContext());
			if (user != null) {
				  // The trailing 1 is passed through unchanged; the session user is then read
				  // again to build mUser.
				  sessionManager.getUserAccountData(getApplicationContext(), user.getUsername(), user.getUserDevice().getDeviceId(), 1);
				  final User loginUser = sessionManager.getSession().getUser(getApplicationContext());
				  // mUser is built with the User copy constructor rather than holding the
				  // session's object; the session copy is replaced only when
				  // updateUserProfileDetail calls saveUser.
				  mUser = new User(loginUser);
				  // Create mode keeps whatever text the layout gives the button.
				  mBtnSave.setText(R.string.button_save);
			  }
		  } else if(mMode == CREATE_MODE) {
			  //from registration
			mUser = (User) intent.getSerializableExtra(ARG_KEY_USER);
		  }

		mImageViewProfile.setOnClickListener(mProfileImageClickListener);
		mEditTextBirthDate.setOnClickListener(mBirthDateClickListener);

		mEditTextFullName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
				text.toString().trim().length();
			}
		});

		// Shows dates as yyyy-MM-dd; the save handler strips the dashes to get the 8-character
		// yyyyMMdd form read back below, e.g. "1995-03-07" becomes "19950307".
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Default date the picker opens on, twenty years before now, used when no stored birth
		// date replaces it.
		final Calendar newCalendar = (new DateTime()).minusYears(20).toCalendar(Locale.US);

		
		if (mMode == MODIFY_MODE && mUser != null) {
			String profileImageUrl = mUser.getProfileImageUrl();
			final String fullname = mUser.getFullName();
			final String nickname = mUser.getNickname();
			final String birthDate = mUser.getBirthDate();
			final String gender = mUser.getGender();

			// Both memory and network caching are turned off for reading and writing, so a picture
			// replaced on the server at the same URL is fetched fresh rather than shown from
			// cache.
			if (profileImageUrl != null && !profileImageUrl.equals("")) {
				Picasso.with(this.getApplicationContext()).load(profileImageUrl)
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)				
				.into(mImageViewProfile);
			}
		
			if(fullname != null && !fullname.equals("")){
				mEditTextFullName.setText(fullname);
			}
			if(nickname != null && !nickname.equals("")){
				mEditTextNickname.setText(nickname);
			}
			// Only an 8-character value is parsed; it also moves newCalendar, so "19950307" fills
			// the field with "1995-03-07" and makes the picker open on 7 March 1995.
			if (birthDate != null && birthDate.length() == 8) {
				newCalendar.setTime(DateUtil.convertStringToDateTime("yyyyMMdd", birthDate).toDate());
				mEditTextBirthDate.setText(dateFormatter.format(newCalendar.getTime()));
			}

			// Any other gender value leaves both radio buttons unchecked.
			if (gender != null && !gender.equals("")) {
				if(gender.equalsIgnoreCase("m")) {
					mRadioMale.setChecked(true);
				} else if(gender.equalsIgnoreCase("f")){
					mRadioFemale.setChecked(true);
				}
			}
		}

		

		Context ctx = this;
		// On Samsung devices running API 21 or 22 the dialog is built on a Holo light dialog theme
		// wrapper instead of the activity's own theme.
		if (isBrokenSamsungDevice()) {
			ctx = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
		}

		// The picker's starting date is taken from newCalendar as it stands at the end of
		// onCreate; Calendar months are zero-based and pass straight through in both directions.
		mDatePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				// Only year, month and day are set; the time of day left from getInstance is
				// ignored by the date-only formatter.
				newDate.set(year, monthOfYear, dayOfMonth);
				mEditTextBirthDate.setText(dateFormatter.format(newDate.getTime()));
			}

		}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * True only when the manufacturer string equals "samsung" in any case and the SDK level is 21
	 * through 22.
	 */
	private static boolean isBrokenSamsungDevice() {
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
				Build.VERSION_CODES.LOLLIPOP,
				Build.VERSION_CODES.LOLLIPOP_MR1));
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static boolean isBetweenAndroidVersions(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports the screen name to the tracker on every resume, not only on first creation.
		getTracker().setCurrentScreen(this, SCREEN_NAME, null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
		sessionManager.removeAccessTokenObtainedListener(getClass().getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, including ones not handled in the switch.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// The fallback picker returns the chosen image as a uri in the result data.
		case REQUEST_CODE_PICK_PHOTO:
			if(resultCode == RESULT_OK) {  
				displaySelectedProfileImage(intent.getData());
			}
			break;
		case REQUEST_CODE_CROP_PHOTO:
			// The crop request asked for return-data, so the bitmap arrives in the extras under
			// "data"; when the extras are missing the result is ignored.
			if(resultCode == RESULT_OK) {

				Bundle extras = intent.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					displaySelectedProfileImage(photo);
				}
			}
			break;
		}
	}

	/**
	 * Scales down images wider than 168 pixels; any exception, including a null bitmap, is logged
	 * and leaves the previously shown picture and mProfileImageBitmap unchanged.
	 */
	private void displaySelectedProfileImage(Bitmap image) {
		try {
			if(image.getWidth() > 168) {
				image = ImageUtil.scaleImage(image, 168);
			}
			mProfileImageBitmap = image;
			mImageViewProfile.setImageBitmap(mProfileImageBitmap);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	private void displaySelectedProfileImage(Uri uri) {

		Log.d(TAG, "*** selected image = " + uri.getPath());
		// Decoding happens before the try, so only failures from here onward that surface as
		// exceptions on use of bm, such as a null bitmap, are caught below.
		Bitmap bm = ImageUtil.getBitmap(getApplicationContext(), uri);

		try {
				Log.d(TAG, "*** selected image size == " + bm.getWidth() + " * " + bm.getHeight());
				int orientation = ImageUtil.getExifOrientation(getApplicationContext(), uri);
				// Rotation from the EXIF orientation comes before the width check, so the
				// 168-pixel limit applies to the rotated width.
				bm = ImageUtil.rotateImage(bm, orientation);

				if(bm.getWidth() > 168) {
					bm = ImageUtil.scaleImage(bm, 168);
				}



			mProfileImageBitmap = bm;
			mImageViewProfile.setImageBitmap(bm);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Creates the account on the server; on success the response body is the new user id as a
	 * decimal string, which is parsed, stored on the user and its device, and then used to sign
	 * in.
	 */
	private void signUp(final User user) {
		final UserAccountSvcApi endpoint = getUserAccountServiceEndpoint(getApplication());
		if (endpoint == null) {
			return;
		}

		retrofit2.Callback<String> callback = new retrofit2.Callback<String>() {
			@Override
			public void onResponse(Response<String> response) {
				if (response.isSuccess()) {
					String userId = response.body();
					// Set before the id is parsed, so a repeat save skips sign-up even if a later
					// step here fails; because the save handler passes mUser itself, the id set
					// below also stays on mUser for that retry.
					mIsSignedUp = true;
					Toast.makeText(MyProfileEditActivity.this, R.string.msg_success_signup, Toast.LENGTH_SHORT).show();

					//Note: User was created on the server and the userId is returned.
					// set userId returned from server.
					Long id = Long.parseLong(userId);
					user.setId(id);
					// Device information is injected before user.getUserDevice() is read on the
					// next line.
					UserSession.setDeviceInformation(getApplicationContext(), user);  // injects user deviceInfo
					user.getUserDevice().setUserId(id);

					// now do sign in
					signIn(user);
				} else {
					// Error text is the HTTP code and reason, e.g. "404 - Not Found"; reading the
					// error body is only for the log, and an IOException while reading it is
					// ignored.
					String errMsg = response.code() + " - " + response.message();

					try {
						ResponseBody errorBody = response.errorBody();
						Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + errorBody.string());
					} catch (IOException e) {
					}
					Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signup, errMsg), Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Log.e(TAG, "*** RetrofitError: onFailure - " + e.getMessage(), e);
				Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signup, e.getMessage()), Toast.LENGTH_SHORT).show();
			}
		};
		endpoint.signUp(user).enqueue(callback);
	}

	/**
	 * Signs in with the given user; on success it records an email sign-in with the session
	 * manager using the user that was sent, then finishes with AuthActivity.RESULT_SIGNED_IN on
	 * the original intent.
	 */
	private void signIn(final User user) {
		final UserAccountSvcApi endpoint = getUserAccountServiceEndpoint(getApplicationContext());
		if (endpoint == null) {
			return;
		}

		retrofit2.Callback<User> callback = new retrofit2.Callback<User>() {
			@Override
			public void onResponse(Response<User> response) {
				if (response.isSuccess()) {
					User returnedUser = response.body();

					UserSessionManager.getInstance(getApplicationContext()).signedInWithEmail(
							getApplicationContext(), user);

					Toast.makeText(MyProfileEditActivity.this, R.string.msg_success_signin, Toast.LENGTH_SHORT).show();
					Intent intent = getIntent();
					setResult(AuthActivity.RESULT_SIGNED_IN, intent);
					finish();
				} else {
					String errMsg = response.code() + " - " + response.message();
					try {
						ResponseBody errorBody = response.errorBody();
						Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + errorBody.string());
					} catch (IOException e) {
					}
					Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signin, errMsg), Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Log.e(TAG, "*** RetrofitError: onFailure - " + e.getMessage(), e);
				Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_signin, e.getMessage()), Toast.LENGTH_SHORT).show();
			}
		};
		endpoint.signIn(user).enqueue(callback);
	}

	@Override
	public void onAccessTokenObtained(final User user, AccessToken accessToken, final boolean success) {
		Log.d(TAG, " *** onAccessTokenObtained: " + success);
		if (!success) {
			Toast.makeText(this, getString(R.string.msg_fail_signin, "failed to get the access token"), Toast.LENGTH_SHORT).show();
			return;
		}
		if(success && mProfileImageBitmap != null) {
			//send image
			user.setProfileImageUrl(user.getId() + ".jpg");
			updateUserProfile(user.getId(), user);
		}
	}

	/**
	 * When a picture is held it is compressed to a JPEG at quality 100 named after the id (id 42
	 * gives "42.jpg") and uploaded; only after the upload reports success does the text update
	 * run, so a failed upload also stops the profile update.
	 */
	private void updateUserProfile(final long userId, final User user) {
		if(mProfileImageBitmap != null) {
			String imageFileName = userId + ".jpg";
			File file = ImageUtil.compressImage(this.getApplicationContext(), imageFileName, mProfileImageBitmap, Bitmap.CompressFormat.JPEG, 100);
			if (file == null) {
				Toast.makeText(this, getString(R.string.msg_fail_save, imageFileName), Toast.LENGTH_SHORT).show();
				return;
			}
			FileSvcApi endpoint = getFileServiceEndpoint(getApplicationContext());
			if (endpoint == null) {
				return;
			}

			retrofit2.Callback<ResponseResources<String>> callback = new retrofit2.Callback<ResponseResources<String>>() {
				@Override
				public void onResponse(Response<ResponseResources<String>> response) {
					if(response.isSuccess()) {
						ResponseResources<String> responseResource = response.body();
						Log.d(TAG, "*** upload file success: " + responseResource.getContent());

						String uploadedImageUrl = responseResource.getContent();
						Map<String,Object> metadata = responseResource.getMetadata();
						// The server can report failure inside a successful HTTP response; a
						// responseCode of "fail" in any case shows responseMessage and stops
						// before the profile is updated.
						String responseCode = (String) metadata.get("responseCode");
						String responseMessage = (String)metadata.get("responseMessage");
						if(responseCode != null && responseCode.equalsIgnoreCase("fail")) {
							Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, responseMessage), Toast.LENGTH_SHORT).show();
							return;
						}
						// The URL returned by the upload replaces the file name set earlier by
						// onAccessTokenObtained.
						user.setProfileImageUrl(uploadedImageUrl);
						updateUserProfileDetail(userId, user);
					} else {
						String errMsg = response.code() + " - " + response.message();

						try {
							ResponseBody errorBody = response.errorBody();
							Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + errorBody.string());
						} catch (IOException e) {
						}
						Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, errMsg), Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void onFailure(Throwable e) {
					Log.e(TAG, "*** RetrofitError: onFailure - " + e.getMessage(), e);
					Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, e.getMessage()), Toast.LENGTH_SHORT).show();
				}
			};
			endpoint.upload("profile_image", imageFileName, RequestBody.create(MediaType.parse("image/*"), file)).enqueue(callback);
		} else {
			updateUserProfileDetail(userId, user);
		}
	}


	private void updateUserProfileDetail(final long userId, final User user) {
		// The user is saved locally before the network call, so the local copy holds the edits
		// even when the server update fails.
		UserSessionManager.getInstance(getApplicationContext()).saveUser(getApplicationContext(), user);

		final UserAccountSvcApi endpoint = getUserAccountServiceEndpoint(getApplicationContext());
		if (endpoint == null) {
			return;
		}

		retrofit2.Callback<String> callback = new retrofit2.Callback<String>() {
			@Override
			public void onResponse(Response<String> response) {
				if (response.isSuccess()) {
					String userId = response.body();
					Toast.makeText(MyProfileEditActivity.this, R.string.msg_success_save, Toast.LENGTH_SHORT).show();
					// Only modify mode closes the screen here with RESULT_OK; in create mode the
					// activity stays open after this toast.
					if(mMode == MODIFY_MODE) {
						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
						finish();
					}

				} else {
					String errMsg = response.code() + " - " + response.message();
					try {
						ResponseBody errorBody = response.errorBody();
						Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + errorBody.string());
					} catch (IOException e) {
					}
					Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, errMsg), Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Log.e(TAG, "*** RetrofitError: onFailure - " + e.getMessage(), e);
				Toast.makeText(MyProfileEditActivity.this, getString(R.string.msg_fail_save, e.getMessage()), Toast.LENGTH_SHORT).show();
			}
		};
		endpoint.updateUserProfile(userId, user).enqueue(callback);
	}

	/**
	 * Asks for a 400 by 400 crop returned as bitmap data; if building or starting that chooser
	 * throws, it falls back to a plain ACTION_PICK chooser whose result is a uri.
	 */
	View.OnClickListener mProfileImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent takeAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				takeAlbum.setType("image/*");
				takeAlbum.putExtra("crop", "true");
				takeAlbum.putExtra("aspectX", 400);
				takeAlbum.putExtra("aspectY", 400);
				takeAlbum.putExtra("outputX", 400);
				takeAlbum.putExtra("outputY", 400);
				takeAlbum.putExtra("return-data", true);
				startActivityForResult(Intent.createChooser(takeAlbum, "Select profile picture"), REQUEST_CODE_CROP_PHOTO);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");

				startActivityForResult(Intent.createChooser(intent, "Select profile picture"), REQUEST_CODE_PICK_PHOTO);
			}
		}
	};

	View.OnClickListener mBirthDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mDatePickerDialog.show();
		}
	};

	View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		// A trimmed full name of at least one character is required; otherwise the name field gets
		// focus and a toast is shown.
		@Override
		public void onClick(View v) {
			String fullName = mEditTextFullName.getText().toString().trim();
			int textLen = fullName.length();
			if (textLen >= 1) {
				String nickname = mEditTextNickname.getText().toString().trim();
				String birthDate = mEditTextBirthDate.getText().toString().trim();
				birthDate = birthDate.replaceAll("-", "");
				int selectedGender = mRadioGroupGender.getCheckedRadioButtonId();
				String gender = "";
				if(selectedGender == mRadioMale.getId()) {
					gender = GENDER_MALE;
				} else if(selectedGender == mRadioFemale.getId()) {
					gender = GENDER_FEMALE;
				}
				Log.d(TAG, "*** gender == " + gender);
				if (mUser == null) {
					return;
				}
				mUser.setFullName(fullName);
				// An empty nickname, gender or birth date leaves the value already on mUser
				// unchanged rather than clearing it.
				if(!nickname.equals("")) {
					mUser.setNickname(nickname);
				}
				if(!gender.equals("")) {
					mUser.setGender(gender);
				}
				if(!birthDate.equals("")) {
					mUser.setBirthDate(birthDate);
				} mUser.setEmail(mUser.getEmail());

				// Note: responsible to inject deviceInfo into the user object
				UserSession.setDeviceInformation(getApplicationContext(), mUser);  // injects user deviceInfo

				// In create mode mIsSignedUp decides between retrying sign-in and first signing
				// up; modify mode sends a copy of mUser so later edits to mUser do not reach the
				// in-flight request.
				if(mMode == CREATE_MODE) {
					if (mIsSignedUp) {
						UserSession.setDeviceInformation(getApplicationContext(), mUser);
						signIn(new User(mUser));
					} else {
						signUp(mUser);
					}
				} else if(mMode == MODIFY_MODE) {
					updateUserProfile(mUser.getId(), new User(mUser));

				}

			} else {
				mEditTextFullName.requestFocus();
				Toast.makeText(MyProfileEditActivity.this, R.string.msg_user_fullname_required, Toast.LENGTH_SHORT).show();
			}
		}
	};

}
