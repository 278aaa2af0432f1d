/*
 * Shows the profile screen: the signed-in user's picture, name and email, or a sign-in prompt,
 * plus the chosen native language and a nested purchase-history list. Session state is read from
 * the UserSessionManager singleton, and onCreateView binds the views before calling
 * refreshUserProfile, which needs them. Picking a language in the chooser dialog calls back into
 * onLanguageSelected. That stores the code in the "conf" shared preferences and, for a signed-in
 * user, sends it to the server with an asynchronous Retrofit call. The buttons hand off to the
 * login, edit, store and settings activities.
 */
package com.torvodor.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.endpoint.UserAccountSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserDevice;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.CircleTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

public class MyProfileFragment extends BaseFragment
        implements UserSessionManager.UserSessionChangedListener,
        LanguageChooserDialogFragment.LanguageChooserDialogListener {

    /**
     * Log tag, equal to the class's simple name.
     */
    private static final String TAG = MyProfileFragment.class.getSimpleName();

    /**
     * Screen name reported to the tracker each time the fragment resumes.
     */
    private static final String SCREEN_NAME = "MyProfile";

    private ImageView mImageViewProfile;
    private TextView mTextViewName;
    private TextView mTextViewEmail;
    private TextView mTextViewMyNativeLanguage;
    private Button mButtonEditProfile;
    private Button mButtonSelectLanguage;
    private Button mButtonLogin;
    private Button mButtonPurchase;
    /**
     * Child fragment declared in the layout; refreshPurchaseHistory delegates to it, so it must be
     * found before that is called.
     */
    private MyPurchaseHistoryFragment mFragmentPurchaseHistory;

    /**
     * Maps a language code to its display name; built in onCreateView before the native-language
     * label is set.
     */
    private Map<String, String> mLanguages;

    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    public MyProfileFragment() {
        // Required empty public constructor
    }

    View.OnClickListener mLoginButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), AuthActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Opens the profile editor with the "mode" extra set to MyProfileEditActivity.MODIFY_MODE.
     */
    View.OnClickListener mProfileEditButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), MyProfileEditActivity.class);
            intent.putExtra("mode", MyProfileEditActivity.MODIFY_MODE);
            startActivity(intent);
        }
    };

    /**
     * Passes the current language code as "selectedLanguageCode" so the dialog can mark it.
     * Registering this fragment as listener routes the choice to onLanguageSelected.
     */
    View.OnClickListener mSelectLanguageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            LanguageChooserDialogFragment newFragment = new LanguageChooserDialogFragment();
            newFragment.setListener(MyProfileFragment.this);

            Bundle args = new Bundle();
            String currentLanguageCode = AndroidUtil.getUserLanguage(getContext());
            args.putString("selectedLanguageCode", currentLanguageCode);
            newFragment.setArguments(args);

            newFragment.show(fragmentManager, "LanguageChooserDialogFragment");
        }
    };

    /**
     * A signed-in session opens the store; a session that exists but is not signed in goes to
     * AuthActivity instead.
     */
    View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
            UserSession session = sessionManager.getSession();
            if (session == null || session.isSignedIn()) {
                Intent intent = new Intent(getContext(), StoreActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), AuthActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Pairs values[i] with entries[i] by index, so the entries array needs at least as many items
     * as values. With values {"a","b"} and entries {"A","B"}, the map is a→A, b→B. A repeated
     * value keeps the entry that comes later.
     */
    private Map<String, String> loadLanguageData() {
        Map<String, String> languages = new HashMap<String, String>();

        String[] values = getResources().getStringArray(R.array.pref_languages_values);
        String[] entries = getResources().getStringArray(R.array.pref_languages_entries);
        for (int i = 0; i < values.length; i++) {
            languages.put(values[i], entries[i]);
        }

        return languages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        mImageViewProfile = (ImageView) view.findViewById(R.id.imageViewProfile);
        mTextViewName = (TextView) view.findViewById(R.id.textViewName);
        mTextViewEmail = (TextView) view.findViewById(R.id.textViewEmail);
        mTextViewMyNativeLanguage = (TextView) view.findViewById(R.id.textViewMyNativeLanguage);
        mButtonLogin = (Button) view.findViewById(R.id.buttonLogin);
        mButtonEditProfile = (Button) view.findViewById(R.id.buttonEditProfile);
        mButtonSelectLanguage = (Button) view.findViewById(R.id.buttonSelectLanguage);
        mButtonPurchase = (Button) view.findViewById(R.id.buttonPurchase);
        // Found through the child fragment manager because the purchase-history fragment is nested
        // in this fragment's layout.
        mFragmentPurchaseHistory = (MyPurchaseHistoryFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragmentPurchaseHistory);

        mButtonLogin.setOnClickListener(mLoginButtonClickListener);
        mButtonEditProfile.setOnClickListener(mProfileEditButtonClickListener);
        mButtonSelectLanguage.setOnClickListener(mSelectLanguageButtonClickListener);
        mButtonPurchase.setOnClickListener(mPurchaseButtonClickListener);

        // Must run before the lookup below. A saved code missing from the resource arrays yields
        // null, which leaves the label empty.
        mLanguages = loadLanguageData();

        mTextViewMyNativeLanguage.setText(mLanguages.get(AndroidUtil.getUserLanguage(getContext())));

        // Runs last because it writes into the views bound above.
        refreshUserProfile();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "*** onResume");

        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null /* class override */);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds this fragment's items, such as the settings action, to the activity's menu.
        inflater.inflate(R.menu.menu_my_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones this switch does not handle.
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    public void onLanguageSelected(String languageCode, String languageName) {
        Log.d(TAG, "*** onLanguageSelected: " + languageCode);

        UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession session = sessionManager.getSession();

        mTextViewMyNativeLanguage.setText(languageName);
        AndroidUtil.putSharedPreferenceString(getContext(),
                "conf",
                "prefLanguage",
                languageCode);

        // The server is only told for a signed-in session with a loaded user; otherwise the choice
        // stays local.
        if (session != null && session.isSignedIn()) {
            User user = session.getUser(getContext());
            if (user != null) {
                UserDevice userDevice = user.getUserDevice();
                // Both ids come from the user's device record, not from User itself.
                saveUserCustomLanguage(userDevice.getUserId(),
                        userDevice.getDeviceId(),
                        languageCode);
            }
        }
    }

    /**
     * Sends the language to the account service in the background. It returns quietly when there
     * is no access token or the endpoint cannot be built. The outcome is only logged, never shown
     * to the user.
     */
    private void saveUserCustomLanguage(final long userId, final String deviceId, final String languageCode) {
        String apiSvcUrl = AndroidUtil.getServiceUrl(getActivity().getApplication());
        Log.d(TAG, "*** apiSvcUrl == " + apiSvcUrl);
        AccessToken accessToken = UserSessionManager.getInstance(getActivity().getApplicationContext())
                .getSession().getAccessToken(getActivity().getApplication());
        if (accessToken == null) return;

        final UserAccountSvcApi api = UserAccountSvc.init(getActivity().getApplication(),
                apiSvcUrl, true);
        if (api == null) return;

        // enqueue returns at once; the callback below handles the result later.
        api.updateUserLanguage(userId, deviceId, languageCode)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        if (response.isSuccess()) {
                            String responseBody = response.body();
                            Log.d(TAG, "*** Saved the user custom language!");
                        } else {
                            String errorMessage = response.code() + " - " + response.message();
                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody.string());
                            } catch (IOException e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                    }
                });
    }

    /**
     * Reloads both the profile header and the nested purchase list.
     */
    public void refresh() {
        refreshUserProfile();
        refreshPurchaseHistory();
    }

    /**
     * Redraws the header from the current session. A signed-in user with a user record gets a
     * picture, name, email and the edit button. A signed-out session gets the sign-in text and the
     * login button. A signed-in session with no user record matches neither branch and leaves the
     * views as they were.
     */
    public void refreshUserProfile() {
        UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession session = sessionManager.getSession();

        //Register the listener for a change in user's session
        sessionManager.addCallbackContainer(this.getClass().getSimpleName(), this);

        User user = session.getUser(getActivity().getApplicationContext());

        Log.d(TAG, "*** is signed in? " + session.isSignedIn() + ", user = " + user);

        // Sets the default avatar first so the image view is never left with a stale picture while
        // the branches below load.
        Picasso.with(getActivity().getApplicationContext())
                .load(R.drawable.ic_person_female)
                .transform(new CircleTransformation())
                .error(R.drawable.ic_person_male)
                .into(mImageViewProfile);

        if (user != null && session.isSignedIn()) {
            String userProfileImageUrl = user.getProfileImageUrl();
            // A null or empty URL falls back to the default avatar.
            if (userProfileImageUrl != null && !userProfileImageUrl.equals("")) {
                // Skipping the memory and HTTP caches forces a fresh download, so a new picture
                // stored at the same URL appears at once.
                Picasso.with(getActivity().getApplicationContext())
                        .load(userProfileImageUrl)
                        .transform(new CircleTransformation())
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(mImageViewProfile);
            } else {
                Picasso.with(getActivity().getApplicationContext())
                        .load(R.drawable.ic_person_female)
                        .transform(new CircleTransformation())
                        .error(R.drawable.ic_person_male)
                        .into(mImageViewProfile);
            }
            mTextViewName.setText(user.getFullName());
            mTextViewEmail.setText(user.getEmail());

            mButtonEditProfile.setVisibility(View.VISIBLE);
            mButtonLogin.setVisibility(View.GONE);
        } else if (!session.isSignedIn()) {
            Picasso.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_person_female)
                    .transform(new CircleTransformation())
                    .error(R.drawable.ic_person_male)
                    .into(mImageViewProfile);
            mTextViewName.setText(R.string.button_signin);
            mTextViewEmail.setText(R.string.text_my_profile_login_desc);

            mButtonEditProfile.setVisibility(View.GONE);
            mButtonLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires mFragmentPurchaseHistory, which is looked up in onCreateView.
     */
    public void refreshPurchaseHistory() {
        mFragmentPurchaseHistory.loadPurchaseHistory();
    }

    @Override
    public void onUserSessionChanged(UserSession session) {

    }

    @Override
    public void onUserSignedInFailed(UserSession session, Throwable t) {

    }

    @Override
    public void onUserSignedOut(UserSession session) {

    }

    @Override
    public void onUserSignedOutFailed(UserSession session, Throwable t) {

    }
}
