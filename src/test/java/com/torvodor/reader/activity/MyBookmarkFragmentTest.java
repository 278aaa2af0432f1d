/*
 * Tests for the "my bookmarks" tab (index 1 of MyPageTest's page): opening, editing and deleting
 * bookmarks, and creating, renaming and deleting folders. Data is seeded through bookmark and
 * folder, then the screen is driven by touches and menu choices. Each result is checked twice: on
 * screen through waitForBookmarks and waitForPath, and at the server through serverBookmarks and
 * serverFolderNames. Activities started for a result are built with Robolectric, and their results
 * are handed back with receiveResult.
 */
package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.BookmarkSvc;
import com.torvodor.reader.endpoint.FolderSvc;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Folder;
import com.torvodor.reader.model.Site;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** My page, tab "my bookmarks": bookmarks by folder; open, edit, delete; manage folders. */
public class MyBookmarkFragmentTest extends MyPageTest {

    @Test
    public void tappingABookmarkOpensItsPageInTheReader() throws Exception {
        // Seeds a bookmark tied to site 1001 and to no folder.
        bookmark("Front page", "http://assets.example/world/front", 1001L, null);
        open(1);
        waitForBookmarks("Front page");
        showReaderHome();

        Intent next = tap(bookmarks().getChildAt(0));

        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://assets.example/world/front", next.getStringExtra("url"));
        // The reader receives both the bookmark's url and its site.
        assertEquals(Long.valueOf(1001L), ((Site) next.getSerializableExtra("site")).getId());
    }

    @Test
    public void anEditedBookmarkShowsItsNewTitle() throws Exception {
        // The returned id is kept to prove the edit updated this bookmark rather than adding a new
        // one.
        long id = bookmark("Old title", "http://assets.example/a", null, null);
        open(1);
        waitForBookmarks("Old title");

        tapRowMenu(bookmarks().getChildAt(0));
        choose(R.id.action_edit);
        // The edit choice starts BookmarkDetailActivity for a result. It is built from that
        // intent, saved, and its result is passed back to the page.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<BookmarkDetailActivity> detail =
                Robolectric.buildActivity(BookmarkDetailActivity.class, edit.intent).setup();
        ((EditText) detail.get().findViewById(R.id.editTextCustomTitle)).setText("New title");
        detail.get().findViewById(R.id.buttonOk).performClick();
        Calls.until("the bookmark saved", () -> detail.get().isFinishing());
        shadowOf(activity).receiveResult(edit.intent, shadowOf(detail.get()).getResultCode(),
                shadowOf(detail.get()).getResultIntent());

        waitForBookmarks("New title");
        Bookmark saved = serverBookmarks().get(0);
        // The same id on the server shows an update in place.
        assertEquals(Long.valueOf(id), saved.getId());
        assertEquals("New title", saved.getCustomTitle());
    }

    @Test
    public void aDeletedBookmarkLeavesTheList() throws Exception {
        bookmark("Keep", "http://assets.example/keep", null, null);
        bookmark("Drop", "http://assets.example/drop", null, null);
        open(1);
        // The bookmark added later is listed first, so the first row removed below is "Drop".
        waitForBookmarks("Drop", "Keep");

        removeRow(bookmarks().getChildAt(0), R.id.action_delete);

        waitForBookmarks("Keep");
        // The server keeps only the bookmark still shown.
        assertEquals(1, serverBookmarks().size());
    }

    @Test
    public void aFolderIsCreatedRenamedAndDeleted() throws Exception {
        open(1);
        waitForPath(ctx.getString(R.string.text_bookmark_folder_all_list));

        // Touching the first path entry opens the folder menu, whose add-sub-folder entry starts
        // the dialog.
        touch(paths(), paths().getChildAt(0), true);
        choose(R.id.action_add_sub_folder);
        saveFolderDialog("Travel");
        // The server list is compared through its toString, so "[Travel]" means exactly one folder
        // with that name.
        Calls.until("the new folder", () -> "[Travel]".equals(serverFolderNames().toString()));

        // With one folder, position 2 in the popup list opens it, after which the path shows root
        // and "Travel".
        pickFolder(2);
        waitForPath("Travel");
        // The second path entry is the open folder, whose menu holds edit and delete.
        touch(paths(), paths().getChildAt(1), true);
        choose(R.id.action_edit_folder);
        saveFolderDialog("Trips");
        waitForPath("Trips");
        assertEquals("[Trips]", serverFolderNames().toString());

        touch(paths(), paths().getChildAt(1), true);
        choose(R.id.action_delete_folder);
        confirm();
        // After deletion the path falls back to the not-selected label, and the server has no
        // folders.
        waitForPath(ctx.getString(R.string.text_bookmark_folder_not_selected));
        assertEquals("[]", serverFolderNames().toString());
    }

    @Test
    public void aFolderThatHoldsBookmarksIsNotDeleted() throws Exception {
        // The folder id is reused so the bookmark is stored inside it.
        long folderId = folder("Full");
        bookmark("Inside", "http://assets.example/inside", null, folderId);
        open(1);
        waitForBookmarks("Inside");
        pickFolder(2);
        waitForPath("Full");

        touch(paths(), paths().getChildAt(1), true);
        choose(R.id.action_delete_folder);
        confirm();

        String refused = ctx.getString(R.string.msg_cannot_delete_folder_not_empty);
        // Deleting a non-empty folder is refused with a toast, and the folder stays both at the
        // server and in the path.
        Calls.until("the refusal", () -> ShadowToast.showedToast(refused));
        assertEquals("[Full]", serverFolderNames().toString());
        waitForPath("Full");
    }

    @Test
    public void savingAFolderUnrenamedClosesTheEditDialog() throws Exception {
        // Long ids above 127 are not cached: the last folder's id is a new Long in each answer.
        String name = null;
        // Each new name carries the id of the folder made before it, and the loop stops once a
        // returned id passes 127. For example, with ids counting from 1, "Folder 127" gets id 128
        // and becomes the folder edited below.
        for (long folderId = 0; folderId <= 127; ) {
            name = "Folder " + folderId;
            folderId = folder(name);
        }
        open(1);
        waitForPath(ctx.getString(R.string.text_bookmark_folder_all_list));
        // The last folder's position is computed in the same way as the 2 used when a single
        // folder exists.
        pickFolder(serverFolderNames().size() + 1);
        waitForPath(name);

        touch(paths(), paths().getChildAt(1), true);
        choose(R.id.action_edit_folder);
        // Saving the same name must close the dialog and not count the folder as its own
        // duplicate.
        saveFolderDialog(name);

        Calls.until("the dialog closed", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("FolderDetailDialogFragment") == null);
        // No "folder name exists" toast may have been shown.
        assertFalse(ShadowToast.showedToast(ctx.getString(R.string.msg_exist_folder_name)));
    }

    @Test
    public void aBookmarkAddedInTheReaderShowsOnMyPage() throws Exception {
        open(1);
        waitForPath(ctx.getString(R.string.text_bookmark_folder_all_list));

        Bookmark page = new Bookmark();
        page.setUrl("http://assets.example/new");
        page.setTitle("New page");
        page.setCustomTitle("New page");
        // A create-mode intent carries a prefilled bookmark, as a save from the reader would.
        Intent add = new Intent(ctx, BookmarkDetailActivity.class).putExtra(BookmarkDetailActivity.ARG_KEY_MODE, BookmarkDetailActivity.CREATE_MODE).putExtra("bookmark", page);
        ActivityController<BookmarkDetailActivity> detail =
                Robolectric.buildActivity(BookmarkDetailActivity.class, add).setup();
        // The form is waited on until it shows the prefilled title, so Ok is not pressed before it
        // is filled.
        Calls.until("the form", () -> "New page".equals(((EditText) detail.get()
                .findViewById(R.id.editTextCustomTitle)).getText().toString()));
        detail.get().findViewById(R.id.buttonOk).performClick();
        Calls.until("the bookmark saved", () -> detail.get().isFinishing());

        // The new bookmark must reach the already open page without reopening it.
        waitForBookmarks("New page");
    }

    private void saveFolderDialog(String name) throws Exception {
        // The dialog fragment is looked up by its tag only after it exists; its AlertDialog holds
        // the name field and the positive button.
        Calls.until("the folder dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("FolderDetailDialogFragment") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FolderDetailDialogFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the root of the folder path and picks a row of the folder list that opens. */
    private void pickFolder(int position) throws Exception {
        // Here the root is touched with false, while the folder-menu touches pass true.
        touch(paths(), paths().getChildAt(0), false);
        chooseInPopupList(position);
    }

    private void waitForBookmarks(String... titles) throws Exception {
        waitForTexts(MyBookmarkFragment.class, R.id.textViewTitle, titles);
    }

    /** Waits for the folder path: the root, then this folder. */
    private void waitForPath(String folder) throws Exception {
        waitForTexts(MyBookmarkFragment.class, R.id.textViewFolderName,
                ctx.getString(R.string.text_bookmark_folder_root), folder);
    }

    /**
     * The RecyclerView of bookmark rows inside MyBookmarkFragment.
     */
    private RecyclerView bookmarks() {
        return list(MyBookmarkFragment.class, R.id.recyclerViewBookmarkList);
    }

    /**
     * The row of path entries: root first, then the open folder.
     */
    private RecyclerView paths() {
        return list(MyBookmarkFragment.class, R.id.recyclerViewFolderPaths);
    }

    private List<Bookmark> serverBookmarks() throws Exception {
        return await(BookmarkSvc.init(ctx, url()).getBookmarkList(user.getId(), "device", null,
                "default", 20, 0)).response.body();
    }

    /**
     * The InterruptedException is rethrown unchecked, so this can be called inside the Calls.until
     * conditions, which declare no checked exceptions.
     */
    private List<String> serverFolderNames() {
        List<String> names = new ArrayList<String>();
        try {
            for (Folder folder : await(FolderSvc.init(ctx, url()).getFolderList(user.getId(), "device", 10, null))
                    .response.body()) {
                names.add(folder.getName());
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
