package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StubServer;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.BookmarkSvc;
import com.torvodor.reader.endpoint.FolderSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Folder;
import com.torvodor.reader.model.Site;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J21: My page, tab "my bookmarks": bookmarks by folder; open, edit, delete; manage folders. */
@RunWith(RobolectricTestRunner.class)
public class MyBookmarkFragmentTest {

    private Context ctx;
    private User user;

    @Before
    public void signIn() throws Exception {
        StubServer.ensureStarted();
        ctx = RuntimeEnvironment.getApplication();
        user = Users.signIn(ctx);
    }

    @Test
    public void tappingABookmarkOpensItsPageInTheReader() throws Exception {
        MyPage.bookmark(ctx, user, "Front page", "http://assets.example/world/front", 1001L, null);
        MainActivity activity = MyPage.open(1);
        waitForBookmarks(activity, "Front page");

        bookmarks(activity).getChildAt(0).performClick();

        Calls.until("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://assets.example/world/front", next.getStringExtra("url"));
        assertEquals(Long.valueOf(1001L), ((Site) next.getSerializableExtra("site")).getId());
    }

    @Test
    public void anEditedBookmarkShowsItsNewTitle() throws Exception {
        long id = MyPage.bookmark(ctx, user, "Old title", "http://assets.example/a", null, null);
        MainActivity activity = MyPage.open(1);
        waitForBookmarks(activity, "Old title");

        MyPage.tapRowMenu(bookmarks(activity).getChildAt(0));
        MyPage.choose(R.id.action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<BookmarkDetailActivity> detail =
                Robolectric.buildActivity(BookmarkDetailActivity.class, edit.intent).setup();
        ((EditText) detail.get().findViewById(R.id.editTextCustomTitle)).setText("New title");
        detail.get().findViewById(R.id.buttonOk).performClick();
        Calls.until("the bookmark saved", () -> detail.get().isFinishing());
        shadowOf(activity).receiveResult(edit.intent, shadowOf(detail.get()).getResultCode(),
                shadowOf(detail.get()).getResultIntent());

        waitForBookmarks(activity, "New title");
        Bookmark saved = serverBookmarks().get(0);
        assertEquals(Long.valueOf(id), saved.getId());
        assertEquals("New title", saved.getCustomTitle());
    }

    @Test
    public void aDeletedBookmarkLeavesTheList() throws Exception {
        MyPage.bookmark(ctx, user, "Keep", "http://assets.example/keep", null, null);
        MyPage.bookmark(ctx, user, "Drop", "http://assets.example/drop", null, null);
        MainActivity activity = MyPage.open(1);
        waitForBookmarks(activity, "Drop", "Keep");

        MyPage.tapRowMenu(bookmarks(activity).getChildAt(0));
        MyPage.choose(R.id.action_delete);
        MyPage.confirm();

        waitForBookmarks(activity, "Keep");
        assertEquals(1, serverBookmarks().size());
    }

    @Test
    public void aFolderIsCreatedRenamedAndDeleted() throws Exception {
        MainActivity activity = MyPage.open(1);
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root),
                ctx.getString(R.string.text_bookmark_folder_all_list));

        MyPage.touch(paths(activity), paths(activity).getChildAt(0), true);
        MyPage.choose(R.id.action_add_sub_folder);
        saveFolderDialog(activity, "Travel");
        Calls.until("the new folder", () -> Arrays.asList("Travel").equals(serverFolderNames()));

        pickFolder(activity, 2);
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root), "Travel");
        MyPage.touch(paths(activity), paths(activity).getChildAt(1), true);
        MyPage.choose(R.id.action_edit_folder);
        saveFolderDialog(activity, "Trips");
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root), "Trips");
        assertEquals(Arrays.asList("Trips"), serverFolderNames());

        MyPage.touch(paths(activity), paths(activity).getChildAt(1), true);
        MyPage.choose(R.id.action_delete_folder);
        MyPage.confirm();
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root),
                ctx.getString(R.string.text_bookmark_folder_not_selected));
        assertEquals(Collections.emptyList(), serverFolderNames());
    }

    @Test
    public void aFolderThatHoldsBookmarksIsNotDeleted() throws Exception {
        long folderId = MyPage.folder(ctx, user, "Full");
        MyPage.bookmark(ctx, user, "Inside", "http://assets.example/inside", null, folderId);
        MainActivity activity = MyPage.open(1);
        waitForBookmarks(activity, "Inside");
        pickFolder(activity, 2);
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root), "Full");

        MyPage.touch(paths(activity), paths(activity).getChildAt(1), true);
        MyPage.choose(R.id.action_delete_folder);
        MyPage.confirm();

        String refused = ctx.getString(R.string.msg_cannot_delete_folder_not_empty);
        Calls.until("the refusal", () -> ShadowToast.showedToast(refused));
        assertEquals(Arrays.asList("Full"), serverFolderNames());
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root), "Full");
    }

    @Test
    public void savingAFolderUnrenamedClosesTheEditDialog() throws Exception {
        // Long ids above 127 are not cached: the last folder's id is a new Long in each answer.
        String name = null;
        for (long folderId = 0; folderId <= 127; ) {
            name = "Folder " + folderId;
            folderId = MyPage.folder(ctx, user, name);
        }
        MainActivity activity = MyPage.open(1);
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root),
                ctx.getString(R.string.text_bookmark_folder_all_list));
        pickFolder(activity, serverFolders().size() + 1);
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root), name);

        MyPage.touch(paths(activity), paths(activity).getChildAt(1), true);
        MyPage.choose(R.id.action_edit_folder);
        saveFolderDialog(activity, name);

        Calls.until("the dialog closed", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("FolderDetailDialogFragment") == null);
        assertFalse(ShadowToast.showedToast(ctx.getString(R.string.msg_exist_folder_name)));
    }

    @Test
    public void aBookmarkAddedInTheReaderShowsOnMyPage() throws Exception {
        MainActivity activity = MyPage.open(1);
        waitForPath(activity, ctx.getString(R.string.text_bookmark_folder_root),
                ctx.getString(R.string.text_bookmark_folder_all_list));

        Bookmark page = new Bookmark();
        page.setUrl("http://assets.example/new");
        page.setTitle("New page");
        page.setCustomTitle("New page");
        Intent add = new Intent(ctx, BookmarkDetailActivity.class).putExtra("mode", 1).putExtra("bookmark", page);
        ActivityController<BookmarkDetailActivity> detail =
                Robolectric.buildActivity(BookmarkDetailActivity.class, add).setup();
        Calls.until("the form", () -> "New page".equals(((EditText) detail.get()
                .findViewById(R.id.editTextCustomTitle)).getText().toString()));
        detail.get().findViewById(R.id.buttonOk).performClick();
        Calls.until("the bookmark saved", () -> detail.get().isFinishing());

        waitForBookmarks(activity, "New page");
    }

    private void saveFolderDialog(MainActivity activity, String name) throws Exception {
        Calls.until("the folder dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("FolderDetailDialogFragment") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FolderDetailDialogFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the root of the folder path and picks a row of the folder list that opens. */
    private void pickFolder(MainActivity activity, int position) throws Exception {
        MyPage.touch(paths(activity), paths(activity).getChildAt(0), false);
        Calls.until("the folder list", () -> {
            PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return window != null && window.isShowing() && window.getContentView().findViewById(android.R.id.list) != null;
        });
        MyPage.chooseInPopupList(position);
    }

    private void waitForBookmarks(MainActivity activity, String... titles) throws Exception {
        MyPage.waitForTexts(activity, MyBookmarkFragment.class, R.id.textViewTitle, Arrays.asList(titles));
    }

    private void waitForPath(MainActivity activity, String... names) throws Exception {
        MyPage.waitForTexts(activity, MyBookmarkFragment.class, R.id.textViewFolderName, Arrays.asList(names));
    }

    private static RecyclerView bookmarks(MainActivity activity) {
        return (RecyclerView) MyPage.fragment(activity, MyBookmarkFragment.class).getView()
                .findViewById(R.id.recyclerViewBookmarkList);
    }

    private static RecyclerView paths(MainActivity activity) {
        return (RecyclerView) MyPage.fragment(activity, MyBookmarkFragment.class).getView()
                .findViewById(R.id.recyclerViewFolderPaths);
    }

    private List<Bookmark> serverBookmarks() throws Exception {
        return await(BookmarkSvc.init(ctx, MyPage.url(ctx)).getBookmarkList(user.getId(), "device", null,
                "default", 20, 0)).response.body();
    }

    private List<Folder> serverFolders() throws Exception {
        return await(FolderSvc.init(ctx, MyPage.url(ctx)).getFolderList(user.getId(), "device", 10, null))
                .response.body();
    }

    private List<String> serverFolderNames() {
        List<String> names = new ArrayList<String>();
        try {
            for (Folder folder : serverFolders()) {
                names.add(folder.getName());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
