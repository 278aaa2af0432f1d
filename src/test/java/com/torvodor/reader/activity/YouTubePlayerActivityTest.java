/*
 * Opens the video player screen as a tap in Browse would, with one seeded transcript line, and
 * checks one behaviour of that screen in each test: the transcript lines, the web transcript
 * toggle, marking the line at the player's time, dictionary lookups and saves, and adding the
 * video to the playlist. Setup signs a user in after the signed-out rule has run, then builds the
 * player from the intent the Browse tap produces. PlayerScreens reads and drives the screen for
 * every test, and Calls.until waits on results that arrive asynchronously.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.dao.VocabularyManager;
import com.torvodor.reader.view.TranscriptWebView;
import com.torvodor.reader.webview.dictionary.DictionaryJavascriptInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A YouTube video with its transcript, opened from Browse's video list, on the YouTube
 * stand-in. Native graphics lays the transcript's text out as a device does, so a tap lands on a word.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YouTubePlayerActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private Context context;
    private Activity player;

    /**
     * Every test starts here, so each one sees a signed-in user and a player whose transcript has
     * finished loading.
     */
    @Before
    public void openTheVideoFromBrowse() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Users.signIn(context);
        // tapRowFromStart returns the intent that tapping "A Day in Lisbon" in the first channels
        // tab would start, so the player gets the same extras Browse sends.
        player = Robolectric.buildActivity(YouTubePlayerActivity.class, PlayerScreens.tapRowFromStart(
                R.string.tab_title_channels_1, ChannelVideoListFragment.class, "A Day in Lisbon",
                YouTubePlayerActivity.class)).setup().get();
        // Waiting for the single line keeps assertions from racing the transcript load.
        PlayerScreens.awaitLines(player, 1);
    }

    @Test
    public void theTranscriptShowsTheSeededSubtitleLines() {
        // A singleton list also asserts that there is exactly one line, not just that this one is
        // present.
        assertEquals(Collections.singletonList("We start our trip on an old tram."), PlayerScreens.lines(player));
    }

    @Test
    public void theTranscriptLinkLoadsInItsOwnViewWhenItsToggleIsChecked() {
        ViewGroup transcripts = (ViewGroup) player.findViewById(R.id.layoutTranscript);
        // The loop keeps the last TranscriptWebView child of the layout, and the test needs at
        // least one to exist.
        TranscriptWebView page = null;
        for (int i = 0; i < transcripts.getChildCount(); i++) {
            if (transcripts.getChildAt(i) instanceof TranscriptWebView) {
                page = (TranscriptWebView) transcripts.getChildAt(i);
            }
        }
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.layoutWebViewContainer)).getChildAt(0);
        // Before the toggle the page is hidden and nothing has been loaded, so the URL is loaded
        // only once the toggle is checked.
        assertFalse(page.isShown());
        assertNull(shadowOf(web).getLastLoadedUrl());

        player.findViewById(R.id.toggleButtonTranscriptWebView).performClick();

        assertTrue(page.isShown());
        // The web page takes the place of the native transcript list rather than appearing beside
        // it.
        assertFalse(player.findViewById(R.id.recyclerViewTranscript).isShown());
        // The loaded URL ends with the video's id, v3201, the same id the playlist test expects.
        assertEquals("http://assets.example/europa/transcripts/v3201.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void playingMarksTheLineOfThePlayersTime() {
        // -1 means no line is marked before playback starts.
        assertEquals(-1, PlayerScreens.markedLine(player));

        // a tap on the player's view plays, as its play control does
        player.findViewById(R.id.fragmentYouTube).performClick();
        // Half a second of main-looper time lets the player's time updates run, so the marked line
        // can follow them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(0, PlayerScreens.markedLine(player));
    }

    @Test
    public void aTappedWordOpensTheDictionary() throws Exception {
        PlayerScreens.tapWord(player, "trip");

        final TextView entry = (TextView) player.findViewById(R.id.textViewWord);
        // The lookup finishes asynchronously, so the test waits until the entry is visible and
        // holds the expected translation text.
        Calls.until("the dictionary entry", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return entry.isShown() && entry.getText().toString().contains("여행");
            }
        });
        // The entry begins with the tapped headword itself.
        assertTrue(entry.getText().toString().startsWith("trip"));
    }

    @Test
    public void aTappedWordIsSavedAsTheDictionaryShowsIt() throws Exception {
        int before = VocabularyManager.getInstance().getVocabularySize();
        // "We" is no tagged word: the web dictionary looks it up lowercased
        PlayerScreens.tapWord(player, "We");
        // The test hands the page HTML back through the "AndroidDic" JavaScript interface,
        // together with the URL the dictionary last loaded, as the loaded page would.
        WebView dictionary = (WebView) player.findViewById(R.id.webViewDictionary);
        ((DictionaryJavascriptInterface) shadowOf(dictionary).getJavascriptInterface("AndroidDic"))
                .processHtml(shadowOf(dictionary).getLastLoadedUrl(), "<html><body>we</body></html>");
        // Idling the looper applies anything posted to the main thread before Save is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        player.findViewById(R.id.buttonSave).performClick();

        // The toast and the count together show that the lowercased word was saved exactly once.
        assertEquals("Saved \"we\".", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, VocabularyManager.getInstance().getVocabularySize());
    }

    @Test
    public void theMenuAddsTheVideoToMyPlaylist() throws Exception {
        // The helper returns the message the menu action shows, which must be the success text.
        assertEquals(context.getString(R.string.msg_success_add_video_to_playlist),
                PlayerScreens.addToMyPlaylistFromMenu(player));

        // The "video" playlist then holds only this video's id.
        assertEquals(Collections.singletonList("v3201"), PlayerScreens.playlist("video"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, so earlier broadcasts don't affect the test.
        assertEquals("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
