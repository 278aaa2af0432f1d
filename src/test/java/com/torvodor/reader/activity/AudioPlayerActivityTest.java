/*
 * Tests of the audio player screen, driven by the stub server and Robolectric shadows. Setup gives
 * ShadowMediaPlayer fake media for two audio URLs, builds AudioPlayerService itself and registers
 * its binder, so the activity's bindService reaches the same instance the tests inspect; then it
 * signs a user in. A test gets the player's intent by tapping a row in the audio tab, builds the
 * activity from it with start, and moves time only through idle, which advances the main looper's
 * clock. Every timing and position check therefore counts in that virtual clock.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.media.AudioPlayerService;
import com.torvodor.reader.lib.media.AudioPlayerView;
import com.torvodor.reader.lib.util.AndroidUtil;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Audio with its transcript, played by AudioPlayerService, opened from Browse's audio list. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private Application context;
    /**
     * Held so tests can check playback after the activity has stopped.
     */
    private AudioPlayerService service;
    /**
     * Held so tests can take the activity through pause, stop, restart and resume.
     */
    private ActivityController<AudioPlayerActivity> controller;
    private Activity player;
    /**
     * The player view whose play state and position the tests check.
     */
    private AudioPlayerView audio;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // what the device's media player finds at the audio URLs: ready after 100 ms
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://assets.example/europa/media/v3001.mp3"),
                new ShadowMediaPlayer.MediaInfo(95000, 100));
        // "The Lost Key" (v3003) runs 240 s, longer than the first minute a free user gets; "Rain
        // in the City" (v3001) above runs 95 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://assets.example/europa/media/v3003.mp3"),
                new ShadowMediaPlayer.MediaInfo(240000, 100));
        // the system's part of bindService: the service is created and its binder handed over
        Intent bind = new Intent(context, AudioPlayerService.class);
        // create() runs the service's onCreate before its binder is taken from onBind.
        service = Robolectric.buildService(AudioPlayerService.class, bind).create().get();
        // Any bindService call with an intent equal to bind gets this component and binder, so the
        // activity and the test share one service.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, AudioPlayerService.class), service.onBind(bind));
        // Users.signIn waits for the full session and the ACTION_SIGNED_IN broadcast, so every
        // test starts signed in.
        Users.signIn(context);
    }

    /**
     * Waits until the transcript shows this many lines; the 200 ms idle below exceeds the 100 ms
     * preparation delay given in setup.
     */
    private void open(String title, int lines) throws Exception {
        start(tapRow(title));
        PlayerScreens.awaitLines(player, lines);
        // the media player prepares
        idle(200);
    }

    /**
     * Goes from the app's start to the channels tab with ChannelAudioListFragment, taps the row
     * with this title and returns the intent for AudioPlayerActivity without starting it.
     */
    private Intent tapRow(String title) throws Exception {
        return PlayerScreens.tapRowFromStart(R.string.tab_title_channels_2, ChannelAudioListFragment.class, title,
                AudioPlayerActivity.class);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        player = controller.get();
        audio = (AudioPlayerView) player.findViewById(R.id.audioPlayerView);
    }

    @Test
    public void replayingALinePlaysOnlyThatRange() throws Exception {
        open("Rain in the City", 2);
        assertEquals(Arrays.asList("Heavy rain fell on the city last night.", "Take an umbrella if you go out today."),
                PlayerScreens.lines(player));

        // a tap on the second line (3 s to 6.5 s) shows its play button
        ((View) PlayerScreens.lineViews(player).get(1).getParent()).performClick();
        // Lets the click's posted UI work run so the play button is shown.
        idle(500);
        PlayerScreens.shownText(player.findViewById(R.id.recyclerViewTranscript), player.getString(R.string.button_play))
                .performClick();

        idle(500);
        // Half a second after playing from 3 s, the position is expected between 3000 and 4000 ms
        // and the second line (index 1) marked.
        assertTrue(audio.isPlaying());
        assertEquals(1, PlayerScreens.markedLine(player));
        assertTrue(audio.getCurrentPosition() >= 3000 && audio.getCurrentPosition() < 4000);

        // Without a range end, another 5000 ms would reach about 8500 ms; a stop at 6500 ms
        // (within 5 ms) shows only the line's range was played.
        idle(5000);
        assertFalse(audio.isPlaying());
        assertEquals(6500, audio.getCurrentPosition(), 5);
    }

    @Test
    public void leavingTheScreenKeepsTheAudioPlayingWithANotification() throws Exception {
        open("Rain in the City", 2);
        // Starts playing from the beginning.
        player.findViewById(R.id.buttonPlayControl).performClick();
        idle(1000);

        // Sends the screen to the background; the service is expected to keep playing.
        controller.pause().stop();
        idle(2000);

        assertTrue(service.isPlaying());
        // 1000 ms before the stop plus 2000 ms after give at least 3000 ms, so playback went on
        // while the screen was stopped.
        assertTrue(service.getCurrentPosition() >= 3000);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification must be ongoing, so it stays while the audio plays.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Rain in the City", shadowOf(notification).getContentText());
        // it leads back to the player that is still on top
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AudioPlayerActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_SINGLE_TOP makes the tap reuse the player already on top instead of
        // stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // Back in the foreground; idle(0) runs the posted work without moving the clock, after
        // which the notification is gone and playback continues.
        controller.restart().resume();
        idle(0);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void theMenuAddsTheAudioToMyAudioList() throws Exception {
        open("Rain in the City", 2);
        // The helper's answer is compared with the success message string.
        assertEquals(context.getString(R.string.msg_success_add_video_to_playlist),
                PlayerScreens.addToMyPlaylistFromMenu(player));

        assertEquals(Collections.singletonList("v3001"), PlayerScreens.playlist("audio"));
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The add broadcast must be the latest one sent, not just any earlier one.
        assertEquals("com.torvodor.reader.ACTION_ADD_TO_MY_AUDIO", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void aFreeUserGetsTheFirstMinuteAndABuyButtonThatOpensTheStore() throws Exception {
        // the second line starts at 1:05
        open("The Lost Key", 1);
        assertEquals("Anna could not find her key.", PlayerScreens.lines(player).get(0));

        RecyclerView list = (RecyclerView) player.findViewById(R.id.recyclerViewTranscript);
        // The footer is the transcript list's last child; the buy button is looked for inside it.
        ViewGroup footer = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        PlayerScreens.shownText(footer, player.getString(R.string.button_buy)).performClick();

        assertEquals(StoreActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPassBoughtFromTheTranscriptGivesTheWholeTranscriptNextTime() throws Exception {
        open("The Lost Key", 1);
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recyclerViewTranscript);
        // Here the buy button is looked for anywhere under the transcript list.
        PlayerScreens.shownText(list, player.getString(R.string.button_buy)).performClick();
        StoreActivity store = StoreActivityTest.openStore(player);
        // Paid is switched off in finally, so a failed purchase does not leave it on for later
        // tests.
        StoreActivityTest.setPaid(true);
        try {
            StoreActivityTest.buy(store, 0);
        } finally {
            StoreActivityTest.setPaid(false);
        }
        // The store is closed before the audio is opened again, now expecting two lines.
        store.finish();

        open("The Lost Key", 2);

        assertTrue(PlayerScreens.lines(player).get(1).startsWith("It was under the mat"));
        // null means no shown view carries the buy text any more.
        assertEquals(null, PlayerScreens.shownText(player.findViewById(R.id.recyclerViewTranscript),
                player.getString(R.string.button_buy)));
    }

    @Test
    public void aSubtitleTheServerFailsToGiveIsReportedAndTheHelpStays() throws Exception {
        // The row is tapped while the stub database is still up; only the player's own requests
        // meet it switched off.
        Intent intent = tapRow("Rain in the City");
        setDatabaseAvailable(false);
        try {
            start(intent);
            // The toast carries the server's 500 status.
            assertTrue(PlayerScreens.awaitToast().startsWith("Unable to fetch the subtitle: 500"));
        } finally {
            // Restored in finally so later tests reach the database even if the assertion fails.
            setDatabaseAvailable(true);
        }

        assertTrue(PlayerScreens.lines(player).isEmpty());
        // With no lines fetched, the subtitle help view stays on screen.
        assertTrue(player.findViewById(R.id.textViewSubtitle).isShown());
    }

    @Test
    public void anAudioThePlayerCannotOpenGivesBackThePlayButton() throws Exception {
        // no media is given for "New Bridge Opens", so the device's player refuses its URL
        start(tapRow("New Bridge Opens"));
        idle(500);
        // After the refusal the play button is offered again.
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonPlayControl).getVisibility());

        // a press tries again with a new player, which refuses it too
        player.findViewById(R.id.buttonPlayControl).performClick();
        idle(500);
        assertFalse(audio.isPlaying());
        // The loading progress bar is hidden once the second attempt fails too.
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
    }

    /** The stub server's switch that makes its database unreachable. */
    private void setDatabaseAvailable(boolean available) throws Exception {
        // Posts the form field "available" to the stub's /stub/database path with a synchronous
        // call; the body is closed to release the connection.
        new OkHttpClient().newCall(new Request.Builder().url(AndroidUtil.getSecuredServiceUrl(context) + "/stub/database")
                .post(new FormBody.Builder().add("available", String.valueOf(available)).build())
                .build()).execute().body().close();
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs each task that falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
