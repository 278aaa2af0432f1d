/*
 * Runs Google sign-in for the screen and turns the signed-in account into a User that is handed to
 * a registered listener. onCreate builds a sign-in client that also requests the email address,
 * and onStart reports any account that is already signed in. The button signs out or starts the
 * sign-in activity. That activity's result goes through onActivityResult and handleSignInResult to
 * getUserData, which builds the User and reports it. setCallbackContainer must be called before
 * any of these paths run, because each one dereferences the weak listener reference.
 */
package com.torvodor.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;

import java.lang.ref.WeakReference;

public class GoogleAuthFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String TAG = GoogleAuthFragment.class.getSimpleName();
	
	private WeakReference<GooglePlusSessionChangedListener> mCallbackRef;
	
	// Share activity result codes
	private static final int RESULT_IN_PROGRESS = Activity.RESULT_OK;
	
	// Profile pic image size in pixels
	private static final int PROFILE_PIC_SIZE = 400;

	
	private ConnectionResult mConnectionResult;
	
	private Button mButtonAuth;
	
	// Callback for Google sign-in session changes
	public interface GooglePlusSessionChangedListener {
		public void onGooglePlusSessionChanged(boolean signedIn, User user);
	}
	
	/**
	 * Holds the listener weakly; a container that does not implement
	 * GooglePlusSessionChangedListener fails here with a ClassCastException.
	 */
	public void setCallbackContainer(Object callbackContainer) {
		// Initialize Callback Listener
    	try {
    		mCallbackRef = new WeakReference<GooglePlusSessionChangedListener>( (GooglePlusSessionChangedListener) callbackContainer );
    	} catch (ClassCastException e) {
    		// The callback container must implement the GooglePlusSessionChangedListener interface
            throw new ClassCastException(callbackContainer.toString()
                    + " must implement GooglePlusSessionChangedListener");
        }
	}
	
	public GoogleAuthFragment() {
        
    }

	private GoogleSignInClient mGoogleSignInClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.build();
		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
	}

	/**
	 * Request code that onActivityResult matches to recognise the sign-in result.
	 */
	public static final int REQUEST_CODE_SIGN_IN = 40;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_google_login, container, false);
		
		mButtonAuth = (Button) view.findViewById(R.id.buttonGoogleAuth);
		mButtonAuth.setOnClickListener(this);

		return view;
		
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Each start with a cached account reports the user to the listener again.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
		if (account != null) {
			getUserData(account);
			updateUI(true);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		// The cached account decides the action: if one exists the click signs out, otherwise it
		// starts sign-in.
		if (GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {
			signOut();
		} else {
			signIn();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results with any other request code are only passed to the superclass.
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
		
	}
	
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when sign-in failed or was cancelled; that path only
			// resets the button text and does not notify the listener.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			// Signed in successfully, show authenticated UI.
			getUserData(account);
			updateUI(true);
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() + ", error=" + e.getMessage(), e);
			
			updateUI(false);
		}
	}
	
	private void signIn() {
		Log.d(TAG, "*** signInWithGoogle");
		
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
	}
	
	private void signOut() {
		Log.d(TAG, "*** Signed out from Google");
		
		// The button and the listener are updated straight away, without waiting for the sign-out
		// task to finish.
		mGoogleSignInClient.signOut();
		updateUI(false);
		mCallbackRef.get().onGooglePlusSessionChanged(false, null);
	}
	
	/**
	 * Fetching account info from data
	 * */
	private void getUserData(GoogleSignInAccount account) {
		// Any exception while building the user is logged and swallowed, and the listener is then
		// not called.
		try {

			// Person Id
			String user_id = account.getId();
			
			// Person User Name
			String user_name = account.getDisplayName();
			
			// Person Display Name
			String user_nickname = account.getDisplayName();
						
			// Person Profile Pic
			String photoUrl = null;
			if (account.getPhotoUrl() != null)
				photoUrl = account.getPhotoUrl().toString();
			
			// Person Email
			String user_email = account.getEmail();
			
			Log.e(TAG, "*** Google user [id: " + user_id + ", name: " + user_name + ", nickname: " + user_nickname + ", email: " + user_email + ", image: " + photoUrl + "]");
			
			// The username is the account id with a "g_" prefix; for example, id "123" becomes
			// "g_123".
			String username = "g_" + user_id;
			
			User user = new User();
			user.setSignUpType("google");
			user.setUsername(username);

			// Nickname and full name both come from the display name, and the nickname is set only
			// when it is non-null.
			if( user_nickname != null) {
				user.setNickname(user_nickname);
			}
			user.setFullName(user_name);
			user.setEmail(user_email);
			user.setProfileImageUrl(photoUrl);
			
			mCallbackRef.get().onGooglePlusSessionChanged(true, user);
			
	    } catch (Exception e) {
	        Log.e(TAG, e.getMessage(), e);
	    }
	}
	
	/**
	 * Only the signed-out state changes the button; a successful sign-in leaves its text
	 * unchanged.
	 */
	private void updateUI(boolean isSignedIn) {
		if (!isSignedIn) {
			mButtonAuth.setText(R.string.button_auth_google);
		}
	}
	
}
