/*
 * Drives sign-in and sign-out through the OAuthLogin singleton, which onCreate sets up with this
 * app's client values before any click can reach it. onClick reads the library's login state. OK
 * leads to signOut, which logs out, resets the button label and tells the listener at once. Any
 * other state opens the library's login activity, whose result comes back to mOAuthLoginHandler.
 * On success GetUserDataTask fetches the profile XML off the main thread, and onPostExecute turns
 * it into a User with parseUserXml before calling the listener. signOut uses mCallbackRef without
 * a check, so setCallbackContainer has to run before the first click.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;

import java.io.StringReader;
import java.lang.ref.WeakReference;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Naver login button. A click signs in when Naver holds no valid token and signs out otherwise.
 * After a sign-in the Naver profile is fetched and handed to the container as a User.
 */
public class NaverAuthFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = NaverAuthFragment.class.getSimpleName();

    /**
     * These four values go to OAuthLogin.init in onCreate, in this order.
     */
    public static final String OAUTH_CLIENT_ID = "YOUR_NAVER_CLIENT_ID";
    public static final String OAUTH_CLIENT_SECRET = "YOUR_NAVER_CLIENT_SECRET";
    public static final String OAUTH_CLIENT_NAME = "Torvodor Reader";
    public static final String OAUTH_CALLBACK_INTENT = "com.torvodor.reader.ACTION_NAVER_LOGIN_CALLBACK";

    /**
     * Called with the stored access token. parseUserXml expects the answer as XML with the profile
     * fields under a response element.
     */
    private static final String PROFILE_URL = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";

    /**
     * Set in onCreateView and written by updateUI, which the sign-out and failed sign-in paths
     * call.
     */
    private Button mButtonAuth;

    //container Activity must implement this interface
    public interface NaverSessionChangedListener {
        /**
         * signedIn false always comes with a null user; signedIn true comes with the parsed
         * profile.
         */
        void onNaverSessionChanged(boolean signedIn, User user);
    }

    /**
     * A weak reference does not keep the container reachable, and get() returns null once the
     * container is collected.
     */
    private WeakReference<NaverSessionChangedListener> mCallbackRef;

    /**
     * A container that doesn't implement the listener gets a ClassCastException naming it. A null
     * container passes the cast and leaves a reference whose get() is null.
     */
    public void setCallbackContainer(Object container) {
        try {
            mCallbackRef = new WeakReference<>((NaverSessionChangedListener) container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString()
                    + " must implement NaverSessionChangedListener");
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public NaverAuthFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the library holds no reference to the activity.
        OAuthLogin.getInstance().init(getActivity().getApplicationContext(),
                OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, OAUTH_CLIENT_NAME, OAUTH_CALLBACK_INTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        View view = inflater.inflate(R.layout.fragment_naver_login, container, false);

        mButtonAuth = (Button) view.findViewById(R.id.buttonNaverAuth);
        mButtonAuth.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        Context context = getActivity().getApplicationContext();
        // Only the OK state counts as signed in; every other state starts a fresh login.
        if (OAuthLoginState.OK.equals(OAuthLogin.getInstance().getState(context))) {
            signOut();
        } else {
            signIn();
        }
    }

    private void signIn() {
        Log.d(TAG, "*** signInWithNaver");
        // The result is not returned here but delivered later to mOAuthLoginHandler.run.
        OAuthLogin.getInstance().startOauthLoginActivity(getActivity(), mOAuthLoginHandler);
    }

    private void signOut() {
        Log.d(TAG, "*** Signed out from Naver");
        // Logs out first, then resets the label, then tells the listener with a null user.
        OAuthLogin.getInstance().logout(getActivity().getApplicationContext());
        updateUI(false);
        mCallbackRef.get().onNaverSessionChanged(false, null);
    }

    /**
     * Receives the outcome of startOauthLoginActivity.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                // Passes the application context rather than the activity, and the task keeps it
                // for the whole request.
                new GetUserDataTask(getActivity().getApplicationContext()).execute();
            } else {
                Context context = getActivity().getApplicationContext();
                // On failure only the library's last error code and description are logged and the
                // label is reset; the listener is not called.
                Log.d(TAG, "errorCode:" + OAuthLogin.getInstance().getLastErrorCode(context));
                Log.d(TAG, "errorDesc:" + OAuthLogin.getInstance().getLastErrorDesc(context));
                updateUI(false);
            }
        }
    };

    /**
     * The profile request does network I/O, so it runs in doInBackground. A profile that can't be
     * read is only logged, and the listener is then not told about the sign-in.
     */
    private class GetUserDataTask extends AsyncTask<Void, Void, String> {
        private Context mContext;

        GetUserDataTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            OAuthLogin oauthLogin = OAuthLogin.getInstance();
            // Reads the stored token and calls PROFILE_URL with it. The body string returned here
            // reaches onPostExecute on the main thread.
            return oauthLogin.requestApi(mContext, oauthLogin.getAccessToken(mContext), PROFILE_URL);
        }

        @Override
        protected void onPostExecute(String content) {
            try {
                // Parsing and the listener call share one try block, so an exception thrown by the
                // listener is also only logged.
                User user = parseUserXml(content);
                mCallbackRef.get().onNaverSessionChanged(true, user);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Same fields as UserSessionManager reads: the username is "n_" plus the Naver id, so id 123
     * gives "n_123"; missing elements leave their fields null.
     */
    private static User parseUserXml(String xmlString) throws Exception {
        // The whole body is parsed into a DOM before any lookup. A body that isn't well-formed XML
        // throws from here.
        Document resxml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xmlString)));
        XPath xpath = XPathFactory.newInstance().newXPath();

        // nickname is read once and fills both fullName and nickname.
        String id = text(xpath, resxml, "id");
        String nickname = text(xpath, resxml, "nickname");

        Log.e(TAG, "*** Naver user [id: " + id + ", nickname: " + nickname + "]");

        User user = new User();
        user.setSignUpType("naver");
        // A missing id gives "n_null", because string concatenation turns null into "null".
        user.setUsername("n_" + id);
        user.setFullName(nickname);
        user.setNickname(nickname);
        user.setEmail(text(xpath, resxml, "email"));
        user.setProfileImageUrl(text(xpath, resxml, "profile_image"));
        user.setGender(text(xpath, resxml, "gender"));
        user.setAgeRange(text(xpath, resxml, "age"));
        return user;
    }

    private static String text(XPath xpath, Document doc, String element) throws Exception {
        // The XPath finds the element as a child of a response element at any depth, and NODE
        // returns the first match in document order. For example, "email" evaluates
        // //response/email.
        Node node = (Node) xpath.evaluate("//response/" + element, doc, XPathConstants.NODE);
        // getTextContent joins the text of all descendants. An absent element gives null, not an
        // empty string.
        return node != null ? node.getTextContent() : null;
    }

    /**
     * Only sign-out resets the label. Signing in leaves the button text unchanged.
     */
    private void updateUI(boolean isSignedIn) {
        if (!isSignedIn) {
            mButtonAuth.setText(R.string.button_auth_naver);
        }
    }
}
