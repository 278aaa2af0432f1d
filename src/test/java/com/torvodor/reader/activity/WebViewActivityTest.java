/*
 * Exercises the web reader under Robolectric. Each test reaches WebViewActivity from the app's
 * start, either by tapping a listed site (openFirstSite) or through Browse's web-search menu item
 * (openWebSearch). The private helpers stand in for the page engine. pageStarted loads a URL and
 * reports its start to the WebViewClient. select feeds text to the "TextSelection" bridge.
 * dictionaryPageLoaded feeds HTML to the "AndroidDic" bridge under the dictionary's last loaded
 * URL. Outcomes are read from the WebViews' last loaded URLs, the dictionary panel's fields,
 * shared preferences, VocabularyManager, the server endpoints, and shadow dialogs, toasts and
 * popups.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.dao.VocabularyManager;
import com.torvodor.reader.endpoint.BookmarkSvc;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.VocabularySvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Folder;
import com.torvodor.reader.model.UserChannel;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.webview.SmartWebView;
import com.torvodor.reader.webview.TextSelectionJavascriptInterface;
import com.torvodor.reader.webview.dictionary.DictionaryJavascriptInterface;

import org.joda.time.DateTimeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The web reader (WebViewActivity) and its dictionary, reached from the app's start. WebView runs
 * no script here: where a page's script would call the app, the test makes that call (the
 * selection bridge, the dictionary's processHtml) and, where the engine would report a page start
 * or end, the test reports it to the page's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Tests that need a user, such as those that sync or bookmark, call Users.signIn themselves.
     */
    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    /**
     * A 50 by 20 rectangle at (10,20)–(60,40). select passes it as both of the bridge's box
     * arguments.
     */
    private static final String BOX = "{\"left\":10,\"top\":20,\"right\":60,\"bottom\":40}";

    /** A wordreference definition page (en-en, the dictionary of an English page for an English user). */
    private static final String APPLE_PAGE = "<div id=\"centercolumn\"><div id=\"article\"><div class=\"superentry\">"
            + "<div class=\"entry\"><span class=\"hwblk\"><strong class=\"hw\">apple</strong><span class=\"prongrp\">"
            + "<span class=\"pron\">/ˈæpəl/</span></span></span><span class=\"gramcat\"><span class=\"subjarea\">n</span>"
            + "<ol class=\"senses\"><li class=\"sense\"><span class=\"definition\">a round fruit</span></li>"
            + "<li class=\"sense\"><span class=\"definition\">the tree</span></li></ol></span></div></div></div></div>";

    /**
     * Used for shared preferences, signing in and building the service clients.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aWordSelectedOnASitesPageIsLookedUp() throws Exception {
        WebViewActivity activity = openFirstSite();
        // Opening the first listed site loads its mobile address straight away.
        assertEquals("http://m.world-daily.example/", shadowOf(page(activity)).getLastLoadedUrl());

        EditText address = (EditText) activity.findViewById(R.id.editTextSearch);
        address.setText("http://news.test.example/today");
        activity.findViewById(R.id.buttonReload).performClick();
        // Text that parses as an address is loaded as typed when the reload button is pressed.
        assertEquals("http://news.test.example/today", shadowOf(page(activity)).getLastLoadedUrl());

        // Looking up "Apples" is expected to load "apple", lowercased and without the plural s, in
        // the dictionary WebView. The same word is placed in its search field.
        select(activity, "Apples");

        assertEquals("https://www.wordreference.com/definition/apple", shadowOf(dictionary(activity)).getLastLoadedUrl());
        assertEquals("apple", dictionaryText(activity, R.id.editTextSearch));
    }

    @Test
    public void textThatIsNoAddressIsSearchedForOnTheWeb() throws Exception {
        WebViewActivity activity = openFirstSite();

        EditText address = (EditText) activity.findViewById(R.id.editTextSearch);
        address.setText("red & green");
        activity.findViewById(R.id.buttonReload).performClick();

        // Text that is not an address becomes a web search. The space is encoded as + and & as
        // %26, so "red & green" becomes q=red+%26+green.
        assertEquals("https://www.google.com/search?q=red+%26+green", shadowOf(page(activity)).getLastLoadedUrl());
    }

    @Test
    public void aLookedUpWordsPageIsParsedAndItsDefinitionShown() throws Exception {
        WebViewActivity activity = openFirstSite();

        ((EditText) activity.findViewById(R.id.viewDicSearch).findViewById(R.id.editTextSearch)).setText("apple");
        // The search button loads the definition URL for the typed word, the same URL that a
        // selection produces.
        activity.findViewById(R.id.buttonSearch).performClick();
        assertEquals("https://www.wordreference.com/definition/apple", shadowOf(dictionary(activity)).getLastLoadedUrl());
        dictionaryPageLoaded(activity, APPLE_PAGE);

        // The parsed page gives the category in brackets, then the senses numbered from 1 and
        // joined by a space.
        assertEquals("[n]1. a round fruit 2. the tree", dictionaryText(activity, R.id.editTextDefinition));
    }

    @Test
    public void theIdiomOptionJoinsTheSelectedWordsAndTheSentenceOptionTranslates() throws Exception {
        WebViewActivity activity = openFirstSite();
        View dic = activity.findViewById(R.id.viewDicSearch);

        // With the idiom option, consecutive selections are joined with a space in the search
        // field instead of replacing one another.
        dic.findViewById(R.id.radioButtonIdiom).performClick();
        select(activity, "look");
        select(activity, "up");
        assertEquals("look up", dictionaryText(activity, R.id.editTextSearch));

        dic.findViewById(R.id.radioButtonSentence).performClick();
        select(activity, "Apples are red.");
        // With the sentence option, the selected text goes to the translation site with source and
        // target both en, and spaces encoded as +.
        assertEquals("https://translate.google.com/m/translate#en/en/Apples+are+red.",
                shadowOf(dictionary(activity)).getLastLoadedUrl());
    }

    @Test
    public void aSelectedWordIsSavedToMyVocabulary() throws Exception {
        WebViewActivity activity = openFirstSite();
        // A fresh address per run, so the saved word becomes a new row that can be found by this
        // URL.
        String story = newStory(activity);
        // Counting from the current size keeps the test independent of words saved earlier.
        int before = VocabularyManager.getInstance().getVocabularySize();

        select(activity, "Apples");
        dictionaryPageLoaded(activity, APPLE_PAGE);
        activity.findViewById(R.id.buttonSave).performClick();

        assertEquals("Saved \"apple\".", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, VocabularyManager.getInstance().getVocabularySize());
        // The row is looked up by source and target language, word and the page URL it came from.
        Vocabulary saved = VocabularyManager.getInstance().findByWordAndSourceContentUrl("en", "en", "apple", story);
        assertEquals("[n]1. a round fruit 2. the tree", saved.getDefinition());
        // The linguistic context is the JSON that select passes with every selection, stored
        // unchanged.
        assertEquals("{\"sentence\":\"Apples are red.\"}", saved.getLinguisticContext());
    }

    @Test
    public void aSavePastMaxVocabularySizeIsRefused() throws Exception {
        WebViewActivity activity = openFirstSite();
        newStory(activity);
        int before = VocabularyManager.getInstance().getVocabularySize();
        // A cap of one more than the current size lets exactly one save through. The first save
        // reaches the cap and the second is refused.
        AndroidUtil.putSharedPreferenceInt(ctx, "conf", "maxVocabularySize", before + 1);

        select(activity, "apple");
        dictionaryPageLoaded(activity, APPLE_PAGE);
        activity.findViewById(R.id.buttonSave).performClick();
        select(activity, "pear");
        dictionaryPageLoaded(activity, "<html><body>pear</body></html>");
        activity.findViewById(R.id.buttonSave).performClick();

        // The size is still the cap, and no entry for pear exists in any form.
        assertEquals(before + 1, VocabularyManager.getInstance().getVocabularySize());
        assertEquals(null, VocabularyManager.getInstance().getVocabularyEntry("en", "en", "pear"));
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        // The refusal message is formatted with the cap value, before + 1.
        assertEquals(activity.getString(R.string.dialog_message_vocab_size_exceed, before + 1),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theSpeakButtonOpensSpeakingPracticeForTheSearchedWord() throws Exception {
        WebViewActivity activity = openFirstSite();
        select(activity, "apple");

        activity.findViewById(R.id.buttonSpeak).performClick();

        Intent speaking = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpeakingActivity.class.getName(), speaking.getComponent().getClassName());
        // The speaking screen is told that the text is a single word, and it shows the searched
        // word itself.
        assertEquals("word", speaking.getStringExtra("textType"));
        SpeakingActivity practice = Robolectric.buildActivity(SpeakingActivity.class, speaking).setup().get();
        assertEquals("apple", ((TextView) practice.findViewById(R.id.textViewContent)).getText().toString());
    }

    @Test
    public void aSavedWordIsListedInMyVocabularyAndSyncedWithoutLosingAWord() throws Exception {
        // Signing in is needed so that the vocabulary can be synced to the server later in this
        // test.
        Users.signIn(ctx);
        WebViewActivity activity = openFirstSite();
        select(activity, "apple");
        dictionaryPageLoaded(activity, APPLE_PAGE);
        activity.findViewById(R.id.buttonSave).performClick();
        select(activity, "plum");
        dictionaryPageLoaded(activity, "<html><body>plum</body></html>");
        // plum is saved as if 20 days ago
        DateTimeUtils.setCurrentMillisOffset(-TimeUnit.DAYS.toMillis(20));
        // The finally block restores the real clock even if the click throws. Without it, the
        // 20-day offset would carry over into later tests.
        try {
            activity.findViewById(R.id.buttonSave).performClick();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }

        // The menu item starts MyVocabularyActivity, which is built from the Intent that was
        // actually started.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_my_vocabulary));
        MyVocabularyActivity vocabulary = Robolectric.buildActivity(MyVocabularyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        RecyclerView list = (RecyclerView) vocabulary.findViewById(R.id.recyclerView);
        assertTrue(StartApp.texts(list, R.id.textViewWord).contains("apple"));
        assertTrue(StartApp.texts(list, R.id.textViewDefinition).contains("[n]1. a round fruit 2. the tree"));
        // a word older than 15 days has the oldest words' colour
        int plum = StartApp.texts(list, R.id.textViewWord).indexOf("plum");
        // Plum is 20 days old, which is over the 15-day limit, so its label takes the purple
        // colour. The index from the texts list is used as a child index, so the two must line up.
        assertEquals(vocabulary.getResources().getColor(R.color.yg__voca_purple),
                ((TextView) list.getChildAt(plum).findViewById(R.id.textViewLabel)).getCurrentTextColor());

        vocabulary.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync_vocabulary));
        // Syncing uploads both words, and the server's ids for them are then read through
        // serverWords.
        Calls.until("the words at the server", () -> serverWords().keySet().containsAll(Arrays.asList("apple", "plum")));
        // Two words from my other device, whose row ids are the ids that the server gave apple and plum.
        User me = UserSessionManager.getInstance(ctx).getSession().getUser(ctx);
        // The two words from the other device reuse the server ids of apple and plum as their row
        // ids. This sets up a clash of ids between the two devices.
        List<Vocabulary> more = Arrays.asList(word("ferry", serverWords().get("apple")), word("gull", serverWords().get("plum")));
        assertTrue(Calls.await(VocabularySvc.init(ctx, AndroidUtil.getSecuredServiceUrl(ctx))
                .uploadVocabularyEntries(me.getId(), me.getUsername(), "my-tablet", more)).response.isSuccess());
        // All four words are present, so an upload whose ids clash does not replace the words
        // already at the server.
        assertTrue(serverWords().keySet().containsAll(Arrays.asList("apple", "plum", "ferry", "gull")));
    }

    @Test
    public void aPageLanguageChosenWithoutASiteIsKeptForTheDomain() throws Exception {
        WebViewActivity activity = openWebSearch();
        // Gives the page a domain before the language is chosen, because the choice is stored per
        // domain.
        pageStarted(activity, "http://nikki.test.example/a");

        String[] codes = activity.getResources().getStringArray(R.array.pref_languages_values);
        // The position of "ja" is looked up in the values array rather than fixed, so reordering
        // the languages does not break the test.
        int ja = Arrays.asList(codes).indexOf("ja");
        AlertDialog chooser = languageChooser(activity);
        chooser.getListView().setItemChecked(ja, true);
        ok(chooser);

        // A tap on the page: its selection script cuts words by Japanese rules. The chooser shows the choice.
        long now = SystemClock.uptimeMillis();
        page(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // A tap makes the page run the selection script's long-touch call in word mode with the
        // chosen language.
        assertEquals("javascript:android.selection.longTouch('word','ja');", shadowOf(page(activity)).getLastLoadedUrl());
        // Reopening the chooser shows the stored choice checked.
        assertEquals(ja, languageChooser(activity).getListView().getCheckedItemPosition());

        pageStarted(activity, "http://nikki.test.example/b");
        select(activity, "林檎");
        // A new page on the same domain keeps "ja", so the lookup goes to translation from ja to
        // en with the selection URL-encoded.
        assertEquals("https://translate.google.com/m/translate#ja/en/%E6%9E%97%E6%AA%8E",
                shadowOf(dictionary(activity)).getLastLoadedUrl());
        // The choice is stored under the bare domain, without the path.
        assertEquals("ja", AndroidUtil.getSharedPreferenceString(ctx, "site.webview.page.language",
                "nikki.test.example", null));
    }

    @Test
    public void aTextSizeIsKeptForThePagesDomain() throws Exception {
        WebViewActivity activity = openWebSearch();
        // Gives the page a domain, because the text size is stored per domain.
        pageStarted(activity, "http://big.test.example/a");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_font_size));
        Calls.until("the text size dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog sizes = ShadowDialog.getLatestDialog();
        sizes.findViewById(R.id.buttonFontSizeLarger).performClick();
        sizes.findViewById(R.id.buttonFontSizeLarger).performClick();
        ok(sizes);

        pageStarted(activity, "http://other.test.example/");
        // Another domain keeps the default zoom of 100.
        assertEquals(100, page(activity).getSettings().getTextZoom());
        pageStarted(activity, "http://big.test.example/b");
        // Two taps on "larger" take the zoom for this domain from 100 to 110, and it is applied
        // when a page on the domain starts.
        assertEquals(110, page(activity).getSettings().getTextZoom());
    }

    @Test
    public void clearingTheSettingsForgetsTextSizesAndPageLanguages() throws Exception {
        WebViewActivity activity = openWebSearch();
        // Stores a size and a language for the domain directly, so clearing has something to
        // remove.
        AndroidUtil.putSharedPreferenceInt(ctx, "site.webview.font.size", "big.test.example", 150);
        AndroidUtil.putSharedPreferenceString(ctx, "site.webview.page.language", "big.test.example", "fr");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_settings));
        ok(ShadowDialog.getLatestDialog());

        pageStarted(activity, "http://big.test.example/b");
        // After clearing, the stored 150 is no longer applied, and the zoom is back to 100.
        assertEquals(100, page(activity).getSettings().getTextZoom());
        assertEquals(null, AndroidUtil.getSharedPreferenceString(ctx, "site.webview.page.language",
                "big.test.example", null));
    }

    @Test
    public void aBookmarkSavedIntoANewFolderIsListedInThatFolder() throws Exception {
        User user = Users.signIn(ctx);
        Bookmark elsewhere = new Bookmark();
        elsewhere.setUrl("http://other.test.example/");
        elsewhere.setCustomTitle("Not in a folder");
        // A bookmark outside any folder, so that filtering by folder has something to leave out.
        // The list shows two bookmarks, and the folder shows only one.
        assertTrue(Calls.await(BookmarkSvc.init(ctx, AndroidUtil.getSecuredServiceUrl(ctx)).insertBookmark(user.getId(),
                "test-device", elsewhere)).response.isSuccess());
        final WebViewActivity activity = openFirstSite();
        pageStarted(activity, "http://m.world-daily.example/story");
        // The title reported by the WebChromeClient becomes the bookmark's title, "Apple story".
        shadowOf(page(activity)).getWebChromeClient().onReceivedTitle(page(activity), "Apple story");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        ActivityController<BookmarkDetailActivity> form = Robolectric.buildActivity(BookmarkDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        form.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_new_folder));
        Calls.until("the folder dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog beforeTurning = ShadowDialog.getLatestDialog();
        // the screen turns with the folder dialog open
        form.recreate();
        final BookmarkDetailActivity detail = form.get();
        final Spinner folders = (Spinner) detail.findViewById(R.id.spinnerFolder);
        // The restored form must show the page URL, and the spinner must hold one entry before the
        // new folder is added.
        Calls.until("the bookmark form", () -> "http://m.world-daily.example/story".equals(
                ((EditText) detail.findViewById(R.id.editTextUrl)).getText().toString()) && folders.getCount() == 1);
        // The dialog shown after the turn must be a new instance, not the one opened before
        // recreate.
        Calls.until("the folder dialog again", () -> ShadowDialog.getLatestDialog() != beforeTurning);
        AlertDialog folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) folderDialog.findViewById(R.id.editTextFolderName)).setText("Fruit");
        ok(folderDialog);
        // Saving the folder selects it in the spinner.
        Calls.until("the new folder chosen", () -> folders.getSelectedItem() != null
                && "Fruit".equals(((Folder) folders.getSelectedItem()).getName()));

        // A folder dialog closed before the server answers: the form stays as it was.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_folder));
        Calls.until("a second folder dialog", () -> ShadowDialog.getLatestDialog() != folderDialog);
        AlertDialog closedDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) closedDialog.findViewById(R.id.editTextFolderName)).setText("Vegetables");
        // The name is confirmed and then the dialog is cancelled at once. Calls.settle lets
        // pending work finish before the spinner is checked.
        closedDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        closedDialog.cancel();
        Calls.settle();
        assertEquals("Fruit", ((Folder) folders.getSelectedItem()).getName());

        detail.findViewById(R.id.buttonOk).performClick();
        // Saving finishes the form. The wait ends when isFinishing turns true.
        Calls.until("the bookmark saved", detail::isFinishing);

        // Bookmarking the page again opens the bookmark it has and saves that one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        final BookmarkDetailActivity again = Robolectric.buildActivity(BookmarkDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final Spinner againFolders = (Spinner) again.findViewById(R.id.spinnerFolder);
        // Reopening the form for the same page preselects the folder the bookmark was saved into.
        Calls.until("the saved bookmark", () -> againFolders.getSelectedItem() != null
                && "Fruit".equals(((Folder) againFolders.getSelectedItem()).getName()));
        again.findViewById(R.id.buttonOk).performClick();
        Calls.until("the bookmark saved again", again::isFinishing);

        activity.findViewById(R.id.buttonHome).performClick();
        // The home page's bookmarks radio button appears only after the home button is pressed, so
        // the test waits for it before tapping.
        Calls.until("the home page", () -> activity.findViewById(R.id.radioButtonMyBookmarks) != null);
        activity.findViewById(R.id.radioButtonMyBookmarks).performClick();
        Calls.until("my bookmarks", () -> favorites(activity).getChildFragmentManager()
                .findFragmentByTag(MyWebFavoritesFragment.FRAGMENT_TAG_MY_BOOKMARK) != null);
        final MyBookmarkFragment bookmarks = (MyBookmarkFragment) favorites(activity)
                .getChildFragmentManager().findFragmentByTag(MyWebFavoritesFragment.FRAGMENT_TAG_MY_BOOKMARK);
        // Both bookmarks, the one at the server and the one saved here, are listed before any
        // filtering.
        Calls.until("all my bookmarks", () -> StartApp.texts(bookmarks.getView(), R.id.textViewTitle).size() == 2);
        bookmarks.showFolderListPopupWindow(bookmarks.getView(), 0);
        Calls.until("the folder popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView folderList = (ListView) popup.getContentView().findViewById(android.R.id.list);
        int fruit = 2; // after "all" and "no folder"
        assertEquals("Fruit", ((Folder) folderList.getItemAtPosition(fruit)).getName());
        // Choosing the folder narrows the list to the single bookmark saved into it.
        folderList.performItemClick(null, fruit, fruit);

        Calls.until("the folder's bookmarks", () -> StartApp.texts(bookmarks.getView(), R.id.textViewTitle)
                .equals(Collections.singletonList("Apple story")));
    }

    @Test
    public void theHomePageListsMySitesAndOpensOne() throws Exception {
        User user = Users.signIn(ctx);
        UserChannel subscription = new UserChannel();
        subscription.setUserId(user.getId());
        // Subscribes to channel 1002 of type 1 directly at the server, so that the home page has a
        // site to list.
        subscription.setChannelId(1002L);
        subscription.setChannelType(1);
        subscription.setUsername(user.getUsername());
        assertTrue(Calls.await(UserChannelSvc.init(ctx, AndroidUtil.getSecuredServiceUrl(ctx))
                .subscribeChannel(user.getId(), subscription)).response.isSuccess());

        final WebViewActivity activity = openWebSearch();
        Calls.until("my sites", () -> StartApp.texts(favorites(activity).getView(), R.id.textViewName).contains("Market Weekly"));
        RecyclerView sites = (RecyclerView) favorites(activity).getView().findViewById(R.id.recyclerView);
        // The first row is the subscribed site, which is shown as "Market Weekly".
        sites.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals("http://market-weekly.example/", shadowOf(page(activity)).getLastLoadedUrl());
        // Opening a site hides the favorites fragment, and the page is shown in its place.
        Calls.until("the page shown instead of the home page", () -> !favorites(activity).isVisible());
    }

    /** From the app's start: Browse lists the sites, and a tap on the first opens it. */
    private WebViewActivity openFirstSite() throws Exception {
        Activity main = StartApp.launch();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listView);
        // The adapter position tapped is 1, not 0. The started Intent is then used to build the
        // reader.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** From the app's start: Browse's "Search the web" opens the reader on its home page. */
    private WebViewActivity openWebSearch() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        // Browse is found by the fragment tag "ChannelTabbedFragment", and its web-search menu
        // item is sent to it.
        Fragment browse = main.getSupportFragmentManager().findFragmentByTag("ChannelTabbedFragment");
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_webview));
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static MyWebFavoritesFragment favorites(WebViewActivity activity) {
        // The fragment that holds the home page's sites and bookmarks, found under the reader's
        // tag.
        return (MyWebFavoritesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(WebViewActivity.TAG_FRAGMENT_MY_FAVORITES);
    }

    private static SmartWebView page(Activity activity) {
        // The page view is cast to SmartWebView, whose shadow gives the last loaded URL, the
        // page's clients and its JavaScript interfaces.
        return (SmartWebView) activity.findViewById(R.id.webView);
    }

    private static WebView dictionary(Activity activity) {
        return (WebView) activity.findViewById(R.id.webViewDictionary);
    }

    private static String dictionaryText(Activity activity, int id) {
        // Reads a field of the dictionary panel, such as its search text or its definition.
        return ((TextView) activity.findViewById(R.id.viewDicSearch).findViewById(id)).getText().toString();
    }

    /** A page of the site with an address of its own, so the words saved from it are new rows. */
    private static String newStory(Activity activity) throws Exception {
        // System.nanoTime makes each call's address distinct.
        String url = "http://m.world-daily.example/story/" + System.nanoTime();
        pageStarted(activity, url);
        return url;
    }

    /** The signed-in user's English words at the server, with their ids. */
    private Map<String, Long> serverWords() {
        User me = UserSessionManager.getInstance(ctx).getSession().getUser(ctx);
        Map<String, Long> words = new HashMap<String, Long>();
        try {
            for (Vocabulary word : Calls.await(VocabularySvc.init(ctx, AndroidUtil.getSecuredServiceUrl(ctx))
                    .getVocabularyEntryList(me.getId(), me.getUserDevice().getDeviceId(), "en", "en", 100, 0)).response.body()) {
                words.put(word.getWord(), word.getId());
            }
        } catch (InterruptedException e) {
            // InterruptedException is rethrown unchecked, so serverWords can be called from
            // conditions and expressions that declare no checked exceptions.
            throw new IllegalStateException(e);
        }
        return words;
    }

    /** An English word as a device's row with this id holds it. */
    private static Vocabulary word(String text, long rowId) {
        Vocabulary word = new Vocabulary();
        // The same value serves as both the server id and the device's local id.
        word.setId(rowId);
        word.setLocalId(rowId);
        word.setWord(text);
        word.setSourceLanguage("en");
        word.setTargetLanguage("en");
        return word;
    }

    private static AlertDialog languageChooser(WebViewActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_page_language));
        Calls.until("the language dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The dialog is returned as an AlertDialog so the caller can reach its list view and
        // checked position.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Calls.until("the dialog's answer", () -> true);
    }

    /** The engine starts loading a page. */
    private static void pageStarted(Activity activity, String url) throws Exception {
        SmartWebView page = page(activity);
        // loadUrl comes first so that the view's last loaded URL is the page that started when
        // onPageStarted is reported next.
        page.loadUrl(url);
        page.getWebViewClient().onPageStarted(page, url, null);
        Calls.until("the page start", () -> true);
    }

    /** The page's selection script reports a selected word, as after a tap on it. */
    private static void select(Activity activity, String text) throws Exception {
        TextSelectionJavascriptInterface bridge = (TextSelectionJavascriptInterface)
                shadowOf(page(activity)).getJavascriptInterface("TextSelection");
        // The range string is passed as-is, and the same context JSON goes with every selection.
        // That JSON is what a saved word's linguistic context records.
        bridge.tsjiSelectionChanged("0/1:0,0/1:5", text, "{\"sentence\":\"Apples are red.\"}", BOX, BOX);
        Calls.until("the lookup", () -> true);
    }

    /** The dictionary page has loaded: its script hands the page's HTML to the app. */
    private static void dictionaryPageLoaded(Activity activity, String html) throws Exception {
        WebView dic = dictionary(activity);
        DictionaryJavascriptInterface bridge = (DictionaryJavascriptInterface) shadowOf(dic).getJavascriptInterface("AndroidDic");
        // The HTML is reported under the dictionary's last loaded URL, so a lookup must have
        // loaded one before this is called.
        bridge.processHtml(shadowOf(dic).getLastLoadedUrl(), html);
        Calls.until("the definition", () -> true);
    }
}
