/*
 * Drives the profile editor along two paths and checks both the server's record and what the app
 * shows. In the first, an email sign-up goes from EmailAuthActivity to MyProfileEditActivity, and
 * the editor's result is fed back into the sign-up screen by hand. The sign-up screen must then
 * report RESULT_SIGNED_IN and leave a session for the new username. In the second, a signed-in
 * user opens the editor from My profile, picks a magenta photo and saves. The restarted profile
 * must then show the new name and a magenta pixel at the centre of its image.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

// Native graphics, so that the circle Picasso draws my photo into holds its pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MyProfileEditActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    @Test
    public void anEmailSignUpCompletesTheProfileThenSignsIn() throws Exception {
        // A random username keeps each sign-up apart from any account already held at the server.
        String username = "u-" + UUID.randomUUID() + "@test.example";
        EmailAuthActivity email = Robolectric.setupActivity(EmailAuthActivity.class);
        ((EditText) email.findViewById(R.id.editTextEmail)).setText(username);
        ((EditText) email.findViewById(R.id.editTextPassword)).setText("secret-3");
        email.findViewById(R.id.buttonAction).performClick();
        // The sign-up screen starts the editor, and Robolectric does not launch started activities
        // itself, so the editor is built from that intent.
        Intent profileIntent = waitForNextActivity(email);
        MyProfileEditActivity edit = Robolectric.buildActivity(MyProfileEditActivity.class, profileIntent).setup().get();

        ((EditText) edit.findViewById(R.id.editTextFullName)).setText("Cho Han");
        ((EditText) edit.findViewById(R.id.editTextNickname)).setText("cho");
        edit.findViewById(R.id.female).performClick();
        edit.findViewById(R.id.buttonSave).performClick();
        EmailAuthActivityTest.waitUntilFinishing(edit);
        // Robolectric does not route a finished activity's result back, so the editor's result
        // code and data are handed to the sign-up screen here, under the intent that started the
        // editor.
        shadowOf(email).receiveResult(profileIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        assertEquals(AuthActivity.RESULT_SIGNED_IN, shadowOf(email).getResultCode());
        final Context ctx = RuntimeEnvironment.getApplication();
        // The session is polled rather than read once, so the checks below run only after it holds
        // an access token.
        Calls.until("the signed-in session", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return UserSessionManager.getInstance(ctx).getSession().getAccessToken(ctx) != null;
            }
        });
        User me = UserSessionManager.getInstance(ctx).getSession().getUser(ctx);
        assertEquals(username, me.getUsername());
        User atServer = Calls.await(UserAccountSvc.init(ctx, AndroidUtil.getSecuredServiceUrl(ctx), true)
                .findByUsername(username, me.getUserDevice().getDeviceId())).response.body();
        assertEquals("Cho Han", atServer.getFullName());
        // The female option chosen above is stored at the server as F.
        assertEquals("F", atServer.getGender());
    }

    @Test
    public void editingMyProfileUploadsMyPhotoAndMyProfileShowsItFromItsUrl() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        Users.signIn(ctx);
        User me = UserSessionManager.getInstance(ctx).getSession().getUser(ctx);
        ActivityController<MainActivity> app = MyProfileFragmentTest.openMyProfile();
        MainActivity main = app.get();
        MyProfileFragmentTest.profileView(main).findViewById(R.id.buttonEditProfile).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        // My profile is paused and stopped while the editor is in front, then restarted below
        // before its name and photo are checked.
        app.pause().stop();
        MyProfileEditActivity edit = Robolectric.buildActivity(MyProfileEditActivity.class, editIntent).setup().get();

        edit.findViewById(R.id.imageViewProfile).performClick();
        // Tapping the photo starts a picker for a result; the test answers it itself, with a
        // bitmap in the data extra.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A 400 by 400 fill of one colour means the centre of the shown, circle-drawn image must
        // be that colour.
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ((EditText) edit.findViewById(R.id.editTextFullName)).setText("New Name");
        edit.findViewById(R.id.buttonSave).performClick();
        EmailAuthActivityTest.waitUntilFinishing(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        User atServer = Calls.await(UserAccountSvc.init(ctx, AndroidUtil.getSecuredServiceUrl(ctx), true)
                .findByUsername(me.getUsername(), me.getUserDevice().getDeviceId())).response.body();
        assertEquals("New Name", atServer.getFullName());

        app.restart().resume();
        final View profile = MyProfileFragmentTest.profileView(main);
        assertEquals("New Name", MyProfileFragmentTest.text(profile, R.id.textViewName));
        Calls.until("the uploaded photo on my profile", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Picasso hands its results over after a delay, on the clock that Robolectric runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                ImageView image = (ImageView) profile.findViewById(R.id.imageViewProfile);
                if (!(image.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
                int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
                // Magenta is full red and blue with no green. The loose bounds allow for small
                // shifts from scaling: (255, 0, 255) passes, while a white image fails the green
                // test.
                return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) > 200;
            }
        });
    }

    /**
     * Polls until the activity has started another screen, then takes that intent off the queue,
     * so a later call sees the screen after it.
     */
    static Intent waitForNextActivity(final Activity activity) throws InterruptedException {
        Calls.until("the next screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }
}
