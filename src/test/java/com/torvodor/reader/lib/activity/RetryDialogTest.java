/*
 * Gets real failed responses from the stub server through the app's Svc clients, then hands their
 * code, message and error body to BaseActivity.showRetryDialog. Each test checks the return value
 * and whether a fragment tagged "dialog" appears. A 403 from a call the client's token may not
 * make produces no dialog. A 500, caused by switching off the stub server's database, produces a
 * retry dialog with the database-failure message.
 */
package com.torvodor.reader.lib.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.StubServer;
import com.torvodor.reader.endpoint.SiteSvc;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.lib.util.AndroidUtil;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

/** A failed API answer picks the retry dialog's message (BaseActivity.showRetryDialog). */
@RunWith(RobolectricTestRunner.class)
public class RetryDialogTest {

  private BaseActivity activity;
  private String url;

  @Before
  public void setUp() throws Exception {
    StubServer.ensureStarted();
    activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    // The secured service URL is the base for the Svc clients and for the stub server's switch.
    url = AndroidUtil.getSecuredServiceUrl(activity);
  }

  @Test
  public void accessDeniedShowsNoRetryDialog() throws Exception {
    // the normal client's token is not a user's, so changing a user's language is denied
    Response<?> response = await(UserAccountSvc.init(activity, url)
        .updateUserLanguage(1L, "device-1", "en")).response;
    assertEquals(403, response.code());

    // A false return and a missing "dialog" fragment together show that access denial is not
    // offered as a retry.
    assertFalse(activity.showRetryDialog(response.code(), response.message(),
        response.errorBody().string(), "updateUserLanguage"));
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
  }

  @Test
  public void databaseFailureOffersARetry() throws Exception {
    // The finally block turns the database back on even if the call throws, so later tests find it
    // working.
    setDatabaseAvailable(false);
    Response<?> response;
    try {
      response = await(SiteSvc.init(activity, url).getSiteList(null, null, "US", "en", 20, 0)).response;
    } finally {
      setDatabaseAvailable(true);
    }
    assertEquals(500, response.code());

    // The error body is read as a string here, and the body can be read only once.
    assertTrue(activity.showRetryDialog(response.code(), response.message(),
        response.errorBody().string(), "getSiteList"));
    // Idling lets the dialog's fragment transaction commit before the fragment manager is
    // searched.
    shadowOf(Looper.getMainLooper()).idle();
    Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
    TextView message = (TextView) ((RetryDialogFragment) dialog).getDialog().findViewById(android.R.id.message);
    assertEquals(activity.getString(R.string.dialog_message_db_connection_fail_retry), message.getText().toString());
  }

  /** The stub server's switch that makes its database unreachable. */
  private void setDatabaseAvailable(boolean available) throws Exception {
    // Posts the form field available=true or false to /stub/database, then closes the response
    // body so the connection is released.
    new OkHttpClient().newCall(new Request.Builder().url(url + "/stub/database")
        .post(new FormBody.Builder().add("available", String.valueOf(available)).build())
        .build()).execute().body().close();
  }
}
