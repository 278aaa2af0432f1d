/*
 * Builds the app's settings screen: the account rows (profile, sign in or sign out, delete
 * account), a version row with an update check, and a rating row. onCreateView loads the
 * preference XML, looks up each row by key, attaches a click listener and draws the account rows
 * from the current session. The fragment also registers itself with the session manager, so later
 * session events redraw those rows or show a toast. Row references live in static fields because
 * the static VersionCheckTask and the static Picasso target also write to them. Those fields are
 * only set inside onCreateView, so every other path depends on it having run first.
 */
package com.torvodor.reader.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.endpoint.UserAccountSvcApi;
import com.torvodor.reader.lib.activity.BasePreferenceFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.model.VersionInfo;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.CircleTransformation;
import com.torvodor.reader.lib.widget.IconPreference;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the session listener so that the manager can report session changes and sign-in or
 * sign-out failures; registration happens in onCreateView.
 */
public class SettingsFragment extends BasePreferenceFragment implements UserSessionManager.UserSessionChangedListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Sign-in is started through the host activity rather than this fragment, and the matching
     * case in onActivityResult takes no action.
     */
    public final static int REQUEST_CODE_SIGN_IN = 30;
    /**
     * Started by this fragment itself, so the result returns to this fragment's onActivityResult,
     * where RESULT_OK redraws the signed-in rows.
     */
    public final static int REQUEST_CODE_MODIFY_USER_PROFILE = 31;
    private static final String SCREEN_NAME = "Settings";
    /**
     * Static session state is shared with the static members below; each call to onCreateView
     * reassigns it.
     */
    private static UserSessionManager mUserSessionManager;
    private static UserSession mUserSession;
    /**
     * Created at the end of onCreateView; bindPreferenceSummaryToValue reads it, so it can only be
     * used after the view has been built.
     */
    private static BindPreferenceSummaryToValueListener sBindPreferenceSummaryToValueListener;
    /**
     * The profile row is also the icon holder that targetImage casts to IconPreference when a
     * picture loads.
     */
    private static Preference mPrefUserProfile;
    private static Preference mPrefAccountAction;
    /**
     * The version row's title is extended in two steps: onCreateView adds the version name, then
     * VersionCheckTask adds the update status.
     */
    private static Preference mPrefVersion;
    private static Preference mPrefRating;
    private static Preference mPrefDeleteAccount;

    /**
     * Only defers to the superclass; all preference setup happens in onCreateView.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the manager each time the view is created and registers this fragment under its
        // simple class name as the key.
        mUserSessionManager = UserSessionManager.getInstance(getActivity().getApplication());
        if (mUserSessionManager != null) {
            mUserSessionManager.addCallbackContainer(SettingsFragment.class.getSimpleName(), this);
            // The cached session read here is what the click listeners and updateAccountPreference
            // later check through isSignedIn.
            mUserSession = mUserSessionManager.getSession();
        }

        View view = inflater.inflate(R.layout.preference, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            // Hides the app icon and shows the up arrow in the action bar.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must run before any findPreference call, because those lookups return rows only after
        // the XML has been loaded.
        addPreferencesFromResource(R.xml.preferences);

        mPrefUserProfile = findPreference("prefUserProfile");
        mPrefUserProfile.setOnPreferenceClickListener(mUserProfileClickListener);
        // Sign in / Sign out
        mPrefAccountAction = findPreference("prefAccountAction");
        mPrefAccountAction.setOnPreferenceClickListener(mAccountClickListener);

        PreferenceCategory prefCategoryAccountSettings =
            (PreferenceCategory) findPreference("prefCategoryAccountSettings");
        // Delete account
        mPrefDeleteAccount = findPreference("prefDeleteAccount");
        mPrefDeleteAccount.setOnPreferenceClickListener(mDeleteAccountClickListener);

        // The profile, action and delete rows have to be looked up before this call, because it
        // edits their titles and adds them to or removes them from the account category.
        updateAccountPreference(mUserSession.isSignedIn());

        mPrefVersion = findPreference("prefVersion");
        mPrefVersion.setOnPreferenceClickListener(mVersionClickListener);

        try {
            // The installer package name, the package name and the current version name are packed
            // into the VersionInfo that the background task compares.
            String installerPackageName = AndroidUtil.getReleasedInstallerPackageName(getActivity().getApplicationContext());

            PackageInfo packInfo = AndroidUtil.getPackageInfo(getActivity().getApplicationContext());
            final int currentVersionCode = packInfo.versionCode;
            final String currentVersionName = packInfo.versionName;
            VersionInfo versionInfo = new VersionInfo(installerPackageName, packInfo.packageName, currentVersionName);
            // The title gains the version name here, for example "Version" becomes "Version -
            // 1.9.10"; the task's result is appended after this text.
            mPrefVersion.setTitle(mPrefVersion.getTitle() + " - " + currentVersionName);

            // Compare with the latest version name stored in the preferences.
            VersionCheckTask vct = new VersionCheckTask(getActivity().getApplicationContext());
            // The stored latest version is read off the main thread, and onPostExecute updates the
            // title back on the main thread.
            vct.execute(versionInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mPrefRating = findPreference("prefRating");
        mPrefRating.setOnPreferenceClickListener(mRatingClickListener);

        // Built from the tracker provided by the base class.
        sBindPreferenceSummaryToValueListener = new BindPreferenceSummaryToValueListener(getTracker());

        return view;
    }

    @Override public void onResume() {
        Log.d(TAG, "*** onResume");
        super.onResume();
        // Reports this screen to analytics on every resume, not only when the screen is first
        // created.
        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + " ,resultCode = " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                break;
            case REQUEST_CODE_MODIFY_USER_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    // Any other result code leaves the rows unchanged; after a successful edit the
                    // rows are redrawn so that the new name, email and picture show.
                    updateAccountPreference(true);
                }
                break;
            default:
                break;
        }
    }

    @Override public void onUserSessionChanged(UserSession userSession) {
        Log.d(TAG, "*** onUserSessionChanged: " + userSession.isSignedIn());
        // Redraws the account rows to match the new sign-in state.
        updateAccountPreference(userSession.isSignedIn());
    }

    @Override public void onUserSignedOut(UserSession userSession) {
        Log.d(TAG, "*** onUserSignedOut");

        // The callback can arrive while the fragment is detached, so the toast is shown only when
        // an activity is still attached.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.msg_success_signout, Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onUserSignedInFailed(UserSession userSession, Throwable e) {
        Log.e(TAG, "*** onUserSignedInFailed: " + e.getMessage(), e);

        if (getActivity() != null) {
            // The failure message is put into the resource string, so the text shown depends on
            // the Throwable.
            Toast.makeText(getActivity(), getString(R.string.msg_fail_signin, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onUserSignedOutFailed(UserSession userSession, Throwable e) {
        Log.e(TAG, "*** onUserSignedOutFailed: " + e.getMessage(), e);

        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.msg_fail_signout, Toast.LENGTH_SHORT).show();
        }
    }

    //region edit preference and account preference
    private Preference.OnPreferenceClickListener mAccountClickListener = new Preference.OnPreferenceClickListener() {
        // Four cases: signed in and offline shows the retry dialog for "logout"; signed in and
        // online asks to confirm logout; signed out and offline shows the retry dialog for
        // "login"; signed out and online opens AuthActivity.
        @Override public boolean onPreferenceClick(Preference preference) {
            if (mUserSession.isSignedIn()) {
                if (!AndroidUtil.isNetworkOnline(getActivity().getApplication())) {
                    // 접속불가 - show retry dialog
                    showRetryDialog("logout");
                } else {
                    // 로그아웃 - show logout confirm dialog
                    showLogoutConfirmDialog();
                }
            } else {
                if (!AndroidUtil.isNetworkOnline(getActivity().getApplication())) {
                    // 접속불가 - show retry dialog
                    showRetryDialog("login");
                } else {
                    // 로그인
                    Intent intent = new Intent(getActivity(), AuthActivity.class);
                    // Launched through the activity with REQUEST_CODE_SIGN_IN, the same way the
                    // retry dialog does it.
                    getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                }
            }
            // Returning false marks the click as not consumed, so default preference handling
            // still runs.
            return false;
        }
    };

    private Preference.OnPreferenceClickListener mUserProfileClickListener = new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
            // Opens the editor only when the cached session and a fresh session from the manager
            // both report signed in; otherwise the click does nothing.
            boolean isSignedIn = mUserSession.isSignedIn();

            if (isSignedIn) {
                boolean isSignedInSession = UserSessionManager.getInstance(getActivity().getApplication()).getSession().isSignedIn();
                if (isSignedInSession) {
                    // 사용자 프로파일로 이동
                    Intent intent = new Intent(getActivity(), MyProfileEditActivity.class);
                    // The mode extra tells MyProfileEditActivity to open in modify mode.
                    intent.putExtra("mode", MyProfileEditActivity.MODIFY_MODE);
                    startActivityForResult(intent, REQUEST_CODE_MODIFY_USER_PROFILE);
                }
            }
            return false;
        }
    };

    private Preference.OnPreferenceClickListener mVersionClickListener = new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
            // A tap on the version row opens the app store listing.
            AndroidUtil.openAppStore(getActivity());
            return false;
        }
    };

    private Preference.OnPreferenceClickListener mRatingClickListener = new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
            // Stays empty if the package lookup throws, because the exception is swallowed; the
            // email subject then carries no version.
            String appVersion = "";
            try {
                PackageInfo packageInfo = AndroidUtil.getPackageInfo(getActivity().getApplicationContext());
                appVersion = packageInfo.versionName;
            } catch (Exception e) {
            }

            // Copied into a final local so that the anonymous button listener below can capture
            // it.
            final String version = appVersion;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_message_rating_us);
            // Choosing the positive answer sends the user to the store to rate the app.
            builder.setPositiveButton(R.string.button_rating_good,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AndroidUtil.openAppStore(getActivity());
                }
            });
            // Choosing the negative answer closes the dialog and opens an email draft to support
            // instead.
            builder.setNegativeButton(R.string.button_rating_bad, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                    // addresses.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                    // The subject includes the installed version name so that feedback can be
                    // matched to a release.
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[Toast v" + version + "] Voice of customer");
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    getActivity().startActivity(Intent.createChooser(intent, "Send email"));
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
    };

    private Preference.OnPreferenceClickListener mDeleteAccountClickListener = new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
            // Does nothing when signed out; updateAccountPreference also disables this row in that
            // state.
            boolean isSignedIn = mUserSession.isSignedIn();
            if (isSignedIn) {
                // 계정 삭제 - show delete account confirm dialog
                showDeleteAccountConfirmDialog();
            }
            return false;
        }
    };
    //endregion

    public static class VersionCheckTask extends AsyncTask<VersionInfo, Integer, VersionInfo> {

        /**
         * Holds the application context passed in from onCreateView; it is used to read shared
         * preferences and string resources.
         */
        private Context mContext;

        public VersionCheckTask(Context context) {
            mContext = context;
        }
        /**
         * Reads the last known latest version from the "conf" preferences under "latestVersion";
         * when it is empty, the VersionInfo is returned without setting the latest name or isOld.
         */
        @Override protected VersionInfo doInBackground(VersionInfo... versionInfoParams) {

            VersionInfo versionInfo = versionInfoParams[0];

            try {
                String latestVersionName = AndroidUtil.getSharedPreferenceString(mContext, "conf", "latestVersion", "");
                Log.d(TAG, "*** installerPackageName = " + versionInfo.getInstallerPackageName());
                Log.d(TAG, "*** latestVersionName = " + latestVersionName);

                if (latestVersionName != null && !latestVersionName.equals("")) {
                    versionInfo.setLatestVersionName(latestVersionName);

                    // Both names are reduced to numbers by value(); the installed version is
                    // marked old only when its number is strictly smaller.
                    if (value(versionInfo.getCurrentVersionName()) < value(latestVersionName)) {
                        versionInfo.setOld(true);
                    } else {
                        versionInfo.setOld(false);
                    }
                }

                return versionInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override protected void onProgressUpdate(Integer... progress) {
        }

        //result
        @Override protected void onPostExecute(VersionInfo versionInfo) {
            // A null result means the check failed, so the title keeps only the version name.
            if (versionInfo == null) return;

            try {
                // Appends either the "needs update" label followed by the latest name, for example
                // " (…:1.10.0)", or the "latest version" label.
                if (versionInfo.isOld()) {
                    mPrefVersion.setTitle(mPrefVersion.getTitle() + " (" + mContext.getResources().getString(R.string.pref_need_update) + ":" + versionInfo.getLatestVersionName() + ")");
                } else {
                    mPrefVersion.setTitle(mPrefVersion.getTitle() + " (" + mContext.getResources().getString(R.string.pref_latest_version) + ")");
                }
            } catch (Exception e) {

            }
        }

        /**
         * 버전 문자열을 하나의 숫자로 변환한다.
         * 예를 들어 1.9.10 은 각 자리에 100 단위의 가중치를 주어 합산한다.
         */
        private long value(String version) {
            // Splits at the last dot and weights the left part by 100, recursing until no dot is
            // left; for example "1.9.10" gives (1*100+9)*100+10 = 10910 and "1.10.0" gives
            // (1*100+10)*100+0 = 11000, so 1.9.10 sorts lower. The numeric order follows
            // part-by-part order only while each part after the first stays below 100 and both
            // names have the same number of parts. An empty part, as in "1..2", or any non-digit
            // part makes Long.valueOf throw.
            version = version.trim();
            if (version.contains(".")) {
                final int index = version.lastIndexOf(".");
                return value(version.substring(0, index)) * 100 + value(version.substring(index + 1));
            } else {
                return Long.valueOf(version);
            }
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private class BindPreferenceSummaryToValueListener implements Preference.OnPreferenceChangeListener {
        private FirebaseAnalytics mTracker;

        public BindPreferenceSummaryToValueListener(FirebaseAnalytics tracker) {
            mTracker = tracker;
        }

        /**
         * For a ListPreference the change is only logged and the summary is left as it is; any
         * other preference shows the new value's string as its summary.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                Log.d(TAG, "*** onPreferenceChange: " + stringValue);

            } else {
                // For other preferences, set the summary to the value's simple string representation.
                preference.setSummary(stringValue);
            }

            // Returning true accepts the change, so the new value is saved.
            return true;
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Asks for confirmation before signing out; the OK button calls signOut with true, while
     * deleteUserAccount calls it with false.
     */
    private void showLogoutConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_signout);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mUserSessionManager.signOut(getActivity().getApplication(), true);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 접속불가 - show retry dialog
    private void showRetryDialog(final String retryType) {
        // Retry checks the network again: when back online it runs the action named by retryType,
        // and when still offline it reopens this dialog with the same type, so the user loops
        // until online or presses Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_connection_refused_retry);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (AndroidUtil.isNetworkOnline(getActivity().getApplication())) {
                    // Only "logout" and "login" are acted on; any other retryType does nothing
                    // once the network is online.
                    if (retryType.equalsIgnoreCase("logout")) {
                        // 정상 로그아웃 - show logout confirm dialog
                        showLogoutConfirmDialog();
                    } else if (retryType.equalsIgnoreCase("login")) {
                        // 정상 로그인
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                    }
                } else {
                    // 접속불가 - show retry dialog
                    showRetryDialog(retryType);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The account is deleted only after the user presses OK; Cancel just closes the dialog.
     */
    private void showDeleteAccountConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_delete_account);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteUserAccount();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills the account rows from the session user when signed in, or shows the sign-in prompt and
     * the placeholder avatar when signed out. Any exception, for example a null sign-up type, is
     * logged and leaves the rows partly updated.
     */
    private void updateAccountPreference(boolean isSignedIn) {
        try {
            if (isSignedIn) {
                User user = mUserSession.getUser(getActivity().getApplication());
                String signUpType = user.getSignUpType();
                String userFullName = user.getFullName();
                String userEmail = user.getEmail();
                String profileImageUrl = user.getProfileImageUrl();

                // Maps the stored sign-up type to a display label; any other type leaves the label
                // null in the sign-out summary.
                String signUpTypeName = null;
                if (signUpType.equalsIgnoreCase("facebook")) {
                    signUpTypeName = "Facebook";
                } else if (signUpType.equalsIgnoreCase("google")) {
                    signUpTypeName = "Google";
                } else if (signUpType.equalsIgnoreCase("naver")) {
                    signUpTypeName = "Naver";
                } else if (signUpType.equalsIgnoreCase("email")) {
                    signUpTypeName = "Email";
                }

                mPrefUserProfile.setTitle(getString(R.string.pref_title_user_profile, userFullName));
                mPrefUserProfile.setSummary(getString(R.string.pref_summary_user_profile, userEmail));
                mPrefAccountAction.setTitle(R.string.pref_title_signout);
                mPrefAccountAction.setSummary(getString(R.string.pref_summary_signout, signUpTypeName));

                PreferenceCategory prefCategoryAccountSettings = (PreferenceCategory) findPreference("prefCategoryAccountSettings");
                // Removing both rows and adding them back makes the profile row appear only when
                // the user has a full name, while the action row is always shown.
                prefCategoryAccountSettings.removePreference(mPrefUserProfile);
                prefCategoryAccountSettings.removePreference(mPrefAccountAction);
                if (userFullName != null) {
                    prefCategoryAccountSettings.addPreference(mPrefUserProfile);
                }
                prefCategoryAccountSettings.addPreference(mPrefAccountAction);

                Log.d(TAG, "*** profileImageUrl = " + profileImageUrl);
                // A null or empty URL shows the bundled placeholder; otherwise the picture skips
                // Picasso's memory cache and the HTTP cache both for reading and for storing, so a
                // changed profile photo is fetched again.
                if (profileImageUrl == null || profileImageUrl.equals("")) {
                    Picasso.with(getActivity().getApplicationContext())
                            .load(R.drawable.ic_person_female)
                            .transform(new CircleTransformation())
                            .into(targetImage);
                } else {
                    Picasso.with(getActivity().getApplicationContext())
                            .load(profileImageUrl)
                            .transform(new CircleTransformation())
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                            .into(targetImage);
                }

                // The delete row is enabled only in the signed-in branch and disabled in the
                // signed-out branch.
                mPrefDeleteAccount.setEnabled(true);
            } else {
                mPrefAccountAction.setTitle(R.string.pref_title_signin);
                mPrefAccountAction.setSummary(R.string.pref_summary_signin);

                Picasso.with(getActivity().getApplicationContext())
                        .load(R.drawable.ic_person_female)
                        .transform(new CircleTransformation())
                        .into(targetImage);

                PreferenceCategory prefCategoryAccountSettings = (PreferenceCategory) findPreference("prefCategoryAccountSettings");
                // Signed out: the profile row is removed and only the action row, now labelled
                // sign in, is put back.
                prefCategoryAccountSettings.removePreference(mPrefUserProfile);
                prefCategoryAccountSettings.removePreference(mPrefAccountAction);
                prefCategoryAccountSettings.addPreference(mPrefAccountAction);

                mPrefDeleteAccount.setEnabled(false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Held in a static field because Picasso keeps only a weak reference to a Target; a loaded
     * bitmap becomes the profile row's icon, and a failure leaves the current icon in place.
     */
    private static Target targetImage = new Target() {
        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Drawable drawable = new BitmapDrawable(bitmap);
            ((IconPreference)mPrefUserProfile).setIcon(drawable);
        }
        @Override public void onBitmapFailed(Drawable errorDrawable) {}
        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    /**
     * Sends the language choice to the user-account service; it returns without a request when
     * there is no access token or the service cannot be built, and it only logs the outcome.
     */
    private void saveUserCustomLanguage(long userId, String deviceId, String language) {
        // Call retrofit service
        String apiSvcUrl = AndroidUtil.getServiceUrl(getActivity().getApplication());
        Log.d(TAG, "*** apiSvcUrl == " + apiSvcUrl);
        AccessToken accessToken = mUserSession.getAccessToken(getActivity().getApplication());
        if (accessToken == null) return;

        UserAccountSvcApi mUserAccountSvc = UserAccountSvc.init(getActivity().getApplication(), apiSvcUrl, true);
        if (mUserAccountSvc == null) return;

        // The request is queued and runs asynchronously; the callbacks only write to the log and
        // change no UI.
        mUserAccountSvc.updateUserLanguage(userId, deviceId, language).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();
                    Log.d(TAG, "*** Saved the user custom language!");

                } else {
                    String errMsgWithCode = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        // The error body is read as text for the log; an IOException while reading
                        // it is ignored.
                        Log.e(TAG, "*** RetrofitError: " + errMsgWithCode + ": " + errorBody.string());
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
     * Returns null when no user is signed in; otherwise builds the service from the secured
     * service URL.
     */
    private static UserAccountSvcApi getServiceEndpoint(Context context) {
        String apiSvcUrl = AndroidUtil.getSecuredServiceUrl(context);
        boolean isSignedIn = UserSessionManager.getInstance(context).getSession().isSignedIn();
        if (!isSignedIn) return null;

        return UserAccountSvc.init(context, apiSvcUrl, true);
    }

    /**
     * Checks sign-in and the endpoint, sends the user's id, device id and username, then on
     * success signs out locally and shows a toast; on failure it logs the error and shows a toast
     * with the error code or message.
     */
    private void deleteUserAccount() {
        UserAccountSvcApi mUserAccountSvc = getServiceEndpoint(getActivity().getApplicationContext());
        UserSessionManager session = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = session.getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        if (!userSession.isSignedIn()) return;

        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        String username = user.getUsername();

        if (mUserAccountSvc == null) return;

        // The Application is captured before the call so that signOut can still run after the
        // fragment detaches and getActivity returns null.
        final Application application = getActivity().getApplication();
        mUserAccountSvc.deleteUserAccount(userId, deviceId, username).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();
                    // Local sign-out happens only after the server confirms the deletion; false is
                    // the second argument here, unlike the true passed from the logout dialog.
                    mUserSessionManager.signOut(application, false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_success_delete_account, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Combines the HTTP status code and message, for example "404 - Not Found",
                    // and puts them into the failure toast below.
                    String errMsgWithCode = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errMsgWithCode + ": " + errorBody.string());
                    } catch (IOException e) {
                    }

                    // getActivity and getString both need an attached fragment, so the toast is
                    // skipped when the response arrives after the fragment detaches.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.msg_fail_delete_account, errMsgWithCode), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A transport failure, such as having no connection, ends up here instead of in
                // onResponse, and its message is shown in the same failure toast.
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.msg_fail_delete_account, t.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
