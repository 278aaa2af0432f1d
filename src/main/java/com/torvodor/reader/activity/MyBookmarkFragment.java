/*
 * Shows the signed-in user's bookmarks as a paged list filtered by a chosen folder, under a
 * horizontal path bar that holds a root entry at index 0 and the current folder at index 1.
 * Building the view calls loadDefaultFolderPaths, which fetches the folder list, fills the path
 * bar and then calls loadList. loadList clears the list and restarts the endless adapter, whose
 * load-more requests reach loadListFromServer with the current item count as offset. Tapping root
 * opens a folder popup; a choice lands in onFolderItemSelected, which stores it in
 * mSelectedFolder, replaces path entry 1 and reloads. Opening, editing and deleting bookmarks or
 * folders go through Retrofit calls whose callbacks update the adapters, show toasts, and report
 * to the host through the weak callback reference.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.FolderPathAdapter;
import com.torvodor.reader.adapter.MyBookmarkListAdapter;
import com.torvodor.reader.endpoint.BookmarkSvc;
import com.torvodor.reader.endpoint.BookmarkSvcApi;
import com.torvodor.reader.endpoint.FolderSvc;
import com.torvodor.reader.endpoint.FolderSvcApi;
import com.torvodor.reader.endpoint.SiteSvc;
import com.torvodor.reader.endpoint.SiteSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.RecyclerItemClickListener;
import com.torvodor.reader.lib.widget.SimpleDividerItemDecoration;
import com.torvodor.reader.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Folder;
import com.torvodor.reader.model.Site;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives folder choices and popup-close events from FolderListPopupWindow, and load-more
 * requests from the endless adapter; showRetryDialog and the retry callbacks at the end are
 * inherited from BaseFragment's hierarchy.
 */
public class MyBookmarkFragment extends BaseFragment implements FolderListPopupWindow.PopupWindowListener, EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    private static final String TAG = MyBookmarkFragment.class.getSimpleName();
    /**
     * Reported to the tracker on every onResume.
     */
    public static final String SCREEN_NAME = "MyBookmark";

    /**
     * Page size sent to the server and the end-of-data test: a page of 20 leaves appending on,
     * while a page of 7 turns it off.
     */
    private static final int PAGE_LIMIT = 20;

    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarFolder;
    private RecyclerView mRecyclerViewBookmarkList;
    private RecyclerView.LayoutManager mLayoutManagerBookmarkList;
    /**
     * Wraps mAdapterBookmarkList and adds the item_loading row; it decides when
     * onLoadMoreRequested fires.
     */
    private EndlessRecyclerViewAdapter mEndlessAdapterBookmarkList;
    /**
     * Holds only real bookmarks, so its item count is the offset for the next page request.
     */
    private MyBookmarkListAdapter mAdapterBookmarkList;
    private RecyclerView mRecyclerViewFolderPaths;
    private RecyclerView.LayoutManager mLayoutManagerFolderPaths;
    /**
     * Index 0 is the root entry and index 1 is the current folder; deleteFolder,
     * onFolderItemSelected and the folder dialog listener all rely on index 1.
     */
    private FolderPathAdapter mAdapterFolderPaths;

    /**
     * Set when the folder popup is shown and cleared when it closes, so a tap on root either opens
     * a new popup or dismisses the open one.
     */
    private boolean mIsShowingPopupWindowFolders = false;
    private FolderListPopupWindow mPopupWindowFolders;
    /**
     * Index into the popup's combined list, passed to selectItem so the current choice is
     * highlighted; it becomes -1 after a folder is deleted, and then loadListOnAdd does nothing.
     */
    private int mSelectedFolderPosition = 0;
    /**
     * Null means no folder was chosen, and loadListFromServer then sends a null folder id with
     * list type "default".
     */
    private Folder mSelectedFolder = null;

    /**
     * Held weakly so the fragment does not keep the host alive; openBookmark and deleteBookmark
     * report their results through it.
     */
    private WeakReference<MyBookmarkCallbacks> mCallbackRef;

    /**
     * The cast fails fast, and the ClassCastException is rethrown with the object's description.
     * When the view already exists, the bookmark click listener is set on the adapter again;
     * before onCreateView the adapter is null and onCreateView attaches the listener itself.
     */
    public void setCallbackContainer(Object activityCallback) {
        try {
            mCallbackRef = new WeakReference<MyBookmarkCallbacks>((MyBookmarkCallbacks) activityCallback);
            if (mAdapterBookmarkList != null && mBookmarkItemClickListener != null) {
                mAdapterBookmarkList.setOnItemClickListener(mBookmarkItemClickListener);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activityCallback.toString()
                    + " must implement MyBookmarkCallbacks");
        }
    }

    /**
     * Contract for the host: a click may carry a null site when the bookmark has no site id, and a
     * remove reports the row index the bookmark had before removal.
     */
    public interface MyBookmarkCallbacks {
        public void onMyBookmarkItemClick(Bookmark bookmark, Site site, int position);

        public void onMyBookmarkItemRemove(Bookmark bookmarkRemoved, int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(TAG, "*** onAttach()");
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds both lists, then starts the folder fetch; the bookmark list is first requested
        // only after that fetch ends.
        View view = inflater.inflate(R.layout.fragment_my_bookmark_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Raising the progress bars and the shadow view keeps them drawn above the lists in the
        // layout.
        mProgressBar.bringToFront();
        mProgressBarFolder = (ProgressBar) view.findViewById(R.id.progressBarFolder);
        mProgressBarFolder.bringToFront();

        View shadowBox = view.findViewById(R.id.shadowBox);
        shadowBox.bringToFront();

        mRecyclerViewBookmarkList = (RecyclerView) view.findViewById(R.id.recyclerViewBookmarkList);
        mRecyclerViewBookmarkList.addItemDecoration(new SimpleDividerItemDecoration(
                getResources().getDrawable(R.drawable.line_divider)));
        mRecyclerViewBookmarkList.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManagerBookmarkList = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerViewBookmarkList.setLayoutManager(mLayoutManagerBookmarkList);

        // specify an adapter
        mAdapterBookmarkList = new MyBookmarkListAdapter(getActivity().getApplicationContext());
        // The wrapper gets this fragment as its load-more listener, so scrolling to the loading
        // row calls onLoadMoreRequested.
        mEndlessAdapterBookmarkList = new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(),
                mAdapterBookmarkList, this, R.layout.item_loading, true);
        mRecyclerViewBookmarkList.setAdapter(mEndlessAdapterBookmarkList);

        mAdapterBookmarkList.setOnItemClickListener(mBookmarkItemClickListener);

        // Appending starts off, so nothing loads until loadList calls restartAppending after the
        // folder path is ready.
        mEndlessAdapterBookmarkList.onDataReady(false);

        mRecyclerViewFolderPaths = (RecyclerView) view.findViewById(R.id.recyclerViewFolderPaths);
        // use a linear layout manager
        mLayoutManagerFolderPaths = new LinearLayoutManager(getActivity().getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false);
        mRecyclerViewFolderPaths.setLayoutManager(mLayoutManagerFolderPaths);

        // specify an adapter
        mAdapterFolderPaths = new FolderPathAdapter(getActivity());
        mRecyclerViewFolderPaths.setAdapter(mAdapterFolderPaths);

        mAdapterFolderPaths.setOnItemClickListener(mFolderPathItemClickListener);

        // Taps on the path bar are handled here; the adapter's own item listener only logs.
        mRecyclerViewFolderPaths.addOnItemTouchListener(new RecyclerItemClickListener(
                getActivity(), mRecyclerViewFolderPaths ,
                new RecyclerItemClickListener.OnItemClickListener() {

                    @Override public void onItemClick(View view, int position) {
                        Log.d(TAG, "RecyclerViewFolderPaths.OnItemTouchListener: onItemClick");

                        Folder folder = mAdapterFolderPaths.getItem(position);
                        // Only the root entry responds to a tap; a tap on the current-folder entry
                        // is ignored.
                        if (!"root".equalsIgnoreCase(folder.getPredefinedType())) {
                            return;
                        }
                        if (!mIsShowingPopupWindowFolders) {
                            // Passes the last chosen index so the popup opens with that folder
                            // highlighted.
                            showFolderListPopupWindow(view, mSelectedFolderPosition);
                        }
                        else {
                            if (mPopupWindowFolders != null) {
                                mPopupWindowFolders.dismiss();
                            }
                        }
                    }

                    @Override public void onItemLongClick(View view, int position) {
                        Log.d(TAG, "RecyclerViewFolderPaths.OnItemTouchListener: onItemLongClick");

                        Folder folder = mAdapterFolderPaths.getItem(position);

                        // A long press opens the folder menu for any entry; showFolderPopupMenu
                        // decides which actions are enabled for that entry's type.
                        showFolderPopupMenu(view, position);
                    }
                })
        );

        // With a null id the second path entry becomes the "all" folder whenever the fetch runs,
        // so the first load shows every bookmark.
        loadDefaultFolderPaths(null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A folder dialog restored after the screen turns gets its listener back.
        FolderDetailDialogFragment folderDialog = (FolderDetailDialogFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag("FolderDetailDialogFragment");
        // The tag matches the one passed to show() in showFolderPopupMenu. The listener field
        // belongs to the new fragment instance, so the restored dialog must be given it again.
        if (folderDialog != null) folderDialog.setCallbackContainer(mFolderDetailDialogListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode
                + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a saved edit from the BookmarkDetailActivity started in
        // showBookmarkPopupMenu; cancelled or other results change nothing.
        if (requestCode == BookmarkDetailActivity.REQUEST_CODE_BOOKMARK_MODIFY && resultCode == BookmarkDetailActivity.RESULT_SAVED) {
            // The position extra is the row index that was sent out; -1 when it is missing skips
            // the update.
            int position = data.getIntExtra("position", -1);
            Bookmark bookmark = (Bookmark) data.getSerializableExtra("bookmark");

            if (position >= 0) {
                Bookmark bookmarkOld = mAdapterBookmarkList.getItem(position);
                // The id check makes sure the row at that index is still the edited bookmark
                // before it is touched. Example: with user folder id 5 selected and the bookmark
                // moved to folder 8, the row is removed; with "no_folder_list" selected and the
                // bookmark given a folder, it is removed; with "all" or nothing selected, it is
                // replaced in place.
                if (bookmark.getId().equals(bookmarkOld.getId())) {
                    if (mSelectedFolder != null
                            && mSelectedFolder.getId() != null
                            && mSelectedFolder.getId() > 0
                            && !mSelectedFolder.getId().equals(bookmark.getFolderId())) {
                        // If the selected folder is a user-defined one,
                        // and the newly selected new folder is not the selected-folder,
                        // then delete it from the current folder.
                        mAdapterBookmarkList.remove(position);
                    }
                    else if (mSelectedFolder != null
                            && mSelectedFolder.getPredefinedType() != null
                            && !"all".equalsIgnoreCase(mSelectedFolder.getPredefinedType())
                            && bookmark.getFolderId() != null) {
                        // If the selected folder is a predefined one other than all (no_fold, etc)
                        // and the newly selected new folder is assigned
                        // then delete it from the current folder.
                        mAdapterBookmarkList.remove(position);
                    }
                    else {
                        // Replace the bookmark with updated info
                        mAdapterBookmarkList.remove(position);
                        // Removing and then inserting at the same index swaps in the updated
                        // bookmark without changing the list order.
                        mAdapterBookmarkList.add(position, bookmark);
                    }
                }
            }
        }
    }

    /**
     * The position is captured when the menu opens, and every action below uses that index, so it
     * must still point at the same row when an action runs.
     */
    private void showBookmarkPopupMenu(View v, final int position) {
        final Bookmark bookmark = mAdapterBookmarkList.getItem(position);

        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_bookmark, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        //This is a modal dialog.
                        showDeleteBookmarkConfirmDialog(bookmark, position);
                        return true;
                    case R.id.action_edit:
                        // Re-reads the row at the captured index so the edit screen gets the
                        // current object.
                        Bookmark bookmark = mAdapterBookmarkList.getItem(position);

                        Intent intent = new Intent(getActivity().getApplicationContext(), BookmarkDetailActivity.class);
                        intent.putExtra("mode", BookmarkDetailActivity.MODIFY_MODE);
                        intent.putExtra("bookmark", bookmark);
                        // Sent so onActivityResult can find and update the same row.
                        intent.putExtra("position", position);

                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult with the same request code.
                        startActivityForResult(intent, BookmarkDetailActivity.REQUEST_CODE_BOOKMARK_MODIFY);
                        return true;
                    case R.id.action_open:
                        openBookmark(position);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();

    }

    /**
     * Of the three folder actions, root allows only adding a sub-folder, "all" and
     * "no_folder_list" allow none, and any other entry allows edit and delete.
     */
    private void showFolderPopupMenu(View v, final int position) {
        final Folder folder = mAdapterFolderPaths.getItem(position);

        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu popupMenu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_folder_path, popupMenu);

        if ("root".equalsIgnoreCase(folder.getPredefinedType())) {
            MenuItem menuItemEdit = popupMenu.findItem(R.id.action_edit_folder);
            menuItemEdit.setEnabled(false);
            MenuItem menuItemDelete = popupMenu.findItem(R.id.action_delete_folder);
            menuItemDelete.setEnabled(false);
        }
        else if ("all".equalsIgnoreCase(folder.getPredefinedType())
                || "no_folder_list".equalsIgnoreCase(folder.getPredefinedType())) {
            MenuItem menuItemEdit = popupMenu.findItem(R.id.action_edit_folder);
            menuItemEdit.setEnabled(false);
            MenuItem menuItemDelete = popupMenu.findItem(R.id.action_delete_folder);
            menuItemDelete.setEnabled(false);
            MenuItem menuItemAddNew = popupMenu.findItem(R.id.action_add_sub_folder);
            menuItemAddNew.setEnabled(false);
        }
        else {
            MenuItem menuItemAddNew = popupMenu.findItem(R.id.action_add_sub_folder);
            menuItemAddNew.setEnabled(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete_folder:
                        //This is a modal dialog.
                        showDeleteFolderConfirmDialog(folder);
                        return true;
                    case R.id.action_edit_folder:
                        // The edit dialog receives the folder and the shared listener; its tag is
                        // the one onActivityCreated looks up to reattach the listener after a
                        // restore.
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FolderDetailDialogFragment folderDetailDialogFragment = new FolderDetailDialogFragment();
                        folderDetailDialogFragment.setCallbackContainer(mFolderDetailDialogListener);

                        Bundle args = new Bundle();
                        args.putInt("mode", FolderDetailDialogFragment.MODIFY_MODE);
                        args.putInt("groupd", 10);
                        args.putSerializable("folder", folder);
                        folderDetailDialogFragment.setArguments(args);

                        folderDetailDialogFragment.show(fm, "FolderDetailDialogFragment");
                        return true;
                    case R.id.action_add_sub_folder:
                        // Create mode sends no folder argument.
                        FragmentManager fmA = getActivity().getSupportFragmentManager();
                        FolderDetailDialogFragment folderDetailDialogFragmentA = new FolderDetailDialogFragment();
                        folderDetailDialogFragmentA.setCallbackContainer(mFolderDetailDialogListener);

                        Bundle argsA = new Bundle();
                        argsA.putInt("mode", FolderDetailDialogFragment.CREATE_MODE);
                        argsA.putInt("groupd", 10);
                        folderDetailDialogFragmentA.setArguments(argsA);

                        folderDetailDialogFragmentA.show(fmA, "FolderDetailDialogFragment");
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Returns null when signed out, and every caller then returns without doing anything or
     * showing a message.
     */
    private static BookmarkSvcApi getBookmarkServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        boolean isSignedIn = session.isSignedIn();

        BookmarkSvcApi bookmarkSvc = null;
        if (isSignedIn) {
            bookmarkSvc = BookmarkSvc.init(context, serviceUrl);
        }
        else {
            return null;
        }

        return bookmarkSvc;
    }

    /**
     * Unlike the bookmark and folder endpoints, this one never returns null: signed-in users get
     * an init call with an extra true argument, and others get the plain init.
     */
    private static SiteSvcApi getSiteServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        boolean isSignedIn = session.isSignedIn();

        SiteSvcApi siteSvc = null;
        if (isSignedIn) {
            siteSvc = SiteSvc.init(context, serviceUrl, true);
        }
        else {
            siteSvc = SiteSvc.init(context, serviceUrl);
        }

        return siteSvc;
    }

    /**
     * Returns null when signed out, so folder fetches and deletes stop before building a call.
     */
    private static FolderSvcApi getFolderServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        boolean isSignedIn = session.isSignedIn();

        FolderSvcApi folderSvc = null;
        if (isSignedIn) {
            folderSvc = FolderSvc.init(context, serviceUrl);
        }
        else {
            return null;
        }

        return folderSvc;
    }

    /**
     * Reloads the list only when a newly added bookmark could appear under the current filter.
     * Example: selected folder id 5 and a bookmark added to 5 gives a reload; added to 8 gives
     * none; a selected entry with a null id, or no selection, always reloads.
     */
    public void loadListOnAdd(Long bookmarkFolderId) {
        // After a folder deletion the index is -1 and no folder is shown, so the reload is
        // skipped.
        if (mSelectedFolderPosition < 0) {
            return;
        }

        if (mSelectedFolder == null
                || mSelectedFolder.getId() == null
                || mSelectedFolder.getId().equals(bookmarkFolderId)
                || mSelectedFolder.getId() == bookmarkFolderId) {
            loadList();
        }
    }

    /**
     * A row tap opens the bookmark, and the row's menu control shows the bookmark popup menu at
     * that row's index.
     */
    MyBookmarkListAdapter.OnItemClickListener mBookmarkItemClickListener = new MyBookmarkListAdapter.OnItemClickListener() {
        @Override public void onItemClick(View view, int position) {
            openBookmark(position);
        }

        @Override
        public void onPopupMenuClick(View v, int position) {
            showBookmarkPopupMenu(v, position);
        }
    };

    /**
     * Only logs; path taps are handled by the RecyclerItemClickListener in onCreateView.
     */
    FolderPathAdapter.OnItemClickListener mFolderPathItemClickListener = new FolderPathAdapter.OnItemClickListener() {
        @Override public void onItemClick(View view, int position) {
            Log.d(TAG, "FolderPathAdapter.OnItemClickListener: onItemClick");
        }
    };

    /**
     * Clearing first makes the next load-more request use offset 0, and restarting appending
     * brings back the loading row that triggers it.
     */
    public void loadList() {
        mAdapterBookmarkList.clearAll();
        mEndlessAdapterBookmarkList.restartAppending();
    }

    /**
     * The path always starts with root. When signed out it becomes root plus "all" without a fetch
     * and without calling loadList, so the bookmark list stays empty. When signed in, the second
     * entry is chosen from the server's folder list.
     */
    private void loadDefaultFolderPaths(final Long folderId) {
        if (getActivity() == null) {
            return;
        }

        final List<Folder> fragmentList = new ArrayList<Folder>();

        Folder root = new Folder();
        root.setName(getString(R.string.text_bookmark_folder_root));
        root.setDepth(0);
        root.setPredefinedType("root");
        fragmentList.add(root);

        final Folder allFolder = new Folder();
        allFolder.setName(getString(R.string.text_bookmark_folder_all_list));
        allFolder.setDepth(1);
        allFolder.setPredefinedType("all");

        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        boolean isSignedIn = session.isSignedIn();
        // Signed-out users see only the local entries; no network call is made.
        if (! isSignedIn) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + isSignedIn);

            // Clears the old path before the new dataset is set.
            mAdapterFolderPaths.clearAll();

            fragmentList.add(allFolder);
            mAdapterFolderPaths.setDataset(fragmentList);

            return;
        }

        // Fetch the folder list from server.
        final FolderSvcApi folderServiceClient = getFolderServiceEndpoint(getActivity().getApplicationContext());
        // A missing client or user ends here, leaving the path and the bookmark list as they were.
        if (folderServiceClient == null) {
            return;
        }
        User user = session.getUser(getActivity().getApplicationContext());
        if (user == null) {
            return;
        }

        Long userId = user.getId();
        // The user id and device id together identify the caller on every folder and bookmark
        // request in this class.
        String deviceId = user.getUserDevice().getDeviceId();

        // This is the same group value passed to getFolderList in showFolderListPopupWindow and in
        // the add-sub-folder and edit-folder dialog arguments. Keep all four in step.
        int groupd = 10;

        Call<List<Folder>> call = folderServiceClient.getFolderList(userId, deviceId, groupd, null);
        call.enqueue(new Callback<List<Folder>>() {
            @Override
            public void onResponse(final Response<List<Folder>> response) {
                if (! response.isSuccess()) {
                    String errorMessage = response.code() + " - " + response.message();
                    String errorResponseBody = null;

                    try {
                        ResponseBody errBody = response.errorBody();
                        errorResponseBody = errBody.string();

                        Log.e(TAG, "*** RetrofitError: " + errorMessage
                                + ": " + errorResponseBody);

                    } catch (IOException e) {
                    }

                    // On an error response the path still falls back to root plus "all", and the
                    // list is loaded so the screen is usable.
                    fragmentList.add(allFolder);
                    mAdapterFolderPaths.setDataset(fragmentList);
                    mProgressBarFolder.setVisibility(View.GONE);

                    loadList();

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the folder list.", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // If the fragment has left its activity, only the spinner is hidden and neither
                // the path nor the list is touched.
                if (getActivity() == null) {
                    mProgressBarFolder.setVisibility(View.GONE);
                    return;
                }

                List<Folder> results = response.body();
                if (results != null && results.size() > 0) {
                    // With a requested folder id, only the matching server folder is added; if
                    // none matches, the path holds just root.
                    if (folderId != null) {
                        Iterator<Folder> it = results.iterator();
                        while (it.hasNext()) {
                            Folder folder = it.next();
                            if (folder.getId() == folderId) {
                                fragmentList.add(folder);
                                break;
                            }
                        }
                    }
                    else {
                        fragmentList.add(allFolder);
                    }
                }
                else {
                    // An empty or null folder list still gives the "all" entry, so the bookmark
                    // list has a filter to show.
                    fragmentList.add(allFolder);
                }

                mAdapterFolderPaths.setDataset(fragmentList);
                mProgressBarFolder.setVisibility(View.GONE);

                // Loading the bookmarks after the path is set makes the first page use the
                // selection state the path shows.
                loadList();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + throwable.getMessage(), throwable);

                // A network failure takes the same fallback as an error response: root plus "all",
                // a list load, and a toast.
                fragmentList.add(allFolder);
                mAdapterFolderPaths.setDataset(fragmentList);
                mProgressBarFolder.setVisibility(View.GONE);

                loadList();

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the folder list.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Three cases. A site id above 0 fetches the site and then calls back with it. A null or 0
     * site id with a null or empty article id calls back at once with a null site. Any other
     * combination, such as site id 0 with a non-empty article id, does nothing.
     */
    private void openBookmark(final int position) {
        final Bookmark bookmark = mAdapterBookmarkList.getItem(position);
        Log.d(TAG, "*** bookmark: siteId = " + bookmark.getSiteId());
        if (bookmark.getSiteId() != null && bookmark.getSiteId() > 0) {
            final SiteSvcApi siteServiceClient = getSiteServiceEndpoint(getActivity().getApplicationContext());
            if (siteServiceClient == null) {
                return;
            }

            // The site is looked up by the bookmark's site id only; no user id or device id is
            // sent.
            Call<Site> call = siteServiceClient.getSite(bookmark.getSiteId());
            call.enqueue(new Callback<Site>() {
                @Override
                public void onResponse(final Response<Site> response) {
                    if (!response.isSuccess()) {
                        String errorMessage = response.code() + " - " + response.message();
                        String errorResponseBody = null;

                        try {
                            ResponseBody errBody = response.errorBody();
                            errorResponseBody = errBody.string();

                            Log.e(TAG, "*** RetrofitError: " + errorMessage
                                    + ": " + errorResponseBody);

                        } catch (IOException e) {
                        }

                        // Errors show a toast with the status code and message, and the host is
                        // not called.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    "Unable to fetch the site information: "
                                            + errorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    Site site = response.body();

                    // The host receives the bookmark, its site and the row index in one call.
                    mCallbackRef.get().onMyBookmarkItemClick(bookmark, site, position);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "*** RetrofitError: onFailure - " + throwable.getMessage(), throwable);

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                "Unable to fetch the site information.",
                                Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }
        else if ((bookmark.getSiteId() == null || bookmark.getSiteId() == 0)
                && (bookmark.getArticleId() == null || bookmark.getArticleId().equals(""))) {
            // Bookmarks without a site or an article id go straight to the host with a null site.
            mCallbackRef.get().onMyBookmarkItemClick(bookmark, null, position);
        }
    }

    /**
     * Deletes on the server first and removes the row only after a successful response, so a
     * failed delete leaves the list unchanged.
     */
    private void deleteBookmark(final Bookmark bookmark, final int position) {
        final BookmarkSvcApi bookmarkServiceClient = getBookmarkServiceEndpoint(getActivity().getApplicationContext());
        if (bookmarkServiceClient == null) {
            return;
        }
        User user = UserSessionManager.getInstance(getActivity().getApplicationContext())
                .getSession().getUser(getActivity().getApplicationContext());
        Long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        Long bookmarkId = bookmark.getId();

        // The bookmark is identified by its own id, together with the user id and device id.
        Call<String> call = bookmarkServiceClient.deleteBookmark(userId, deviceId, bookmarkId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Response<String> response) {
                if (!response.isSuccess()) {
                    String errorMessage = response.code() + " - " + response.message();
                    String errorResponseBody = null;

                    try {
                        ResponseBody errBody = response.errorBody();
                        errorResponseBody = errBody.string();

                        Log.e(TAG, "*** RetrofitError: " + errorMessage
                                + ": " + errorResponseBody);

                    } catch (IOException e) {
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                String result = response.body();
                Log.d(TAG, "*** delete: position = " + position);
                // Removes the row at the index captured when the menu opened.
                mAdapterBookmarkList.remove(position);
                mAdapterBookmarkList.notifyDataSetChanged();

                // Tells the host which bookmark went and the index it had.
                mCallbackRef.get().onMyBookmarkItemRemove(bookmark, position);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_success_delete, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + throwable.getMessage(), throwable);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The popup list is "all" at index 0 and "no_folder_list" at index 1, followed by the server's
     * folders in their returned order; the index passed to selectItem and returned through
     * onFolderItemSelected refers to this combined list. When signed out, no popup is shown.
     */
    public void showFolderListPopupWindow(final View v, final int position) {
        final List<Folder> folders = new ArrayList<Folder>();

        final Folder allFolder = new Folder();
        allFolder.setName(getString(R.string.text_bookmark_folder_all_list));
        allFolder.setDepth(1);
        allFolder.setPredefinedType("all");
        folders.add(allFolder);

        final Folder noFolder = new Folder();
        noFolder.setName(getString(R.string.text_bookmark_folder_no_folder_list));
        noFolder.setDepth(1);
        noFolder.setPredefinedType("no_folder_list");
        folders.add(noFolder);

        final Context context = getActivity().getApplicationContext();
        UserSession session = UserSessionManager.getInstance(context).getSession();
        boolean isSignedIn = session.isSignedIn();
        if (! isSignedIn) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + isSignedIn);

            return;
        }

        // Fetch the folder list from server.
        FolderSvcApi folderSvc = getFolderServiceEndpoint(context);
        if (folderSvc == null) {
            return;
        }
        User user = session.getUser(context);
        Long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        if (folderSvc == null) {
            return;
        }

        // The popup is built only after the fetch succeeds, so each tap on root shows the server's
        // current folders.
        Call<List<Folder>> call = folderSvc.getFolderList(userId, deviceId, 10, null);
        call.enqueue(new Callback<List<Folder>>() {
            @Override
            public void onResponse(final Response<List<Folder>> response) {
                if (! response.isSuccess()) {
                    String errorMessage = response.code() + " - " + response.message();
                    String errorResponseBody = null;

                    try {
                        ResponseBody errBody = response.errorBody();
                        errorResponseBody = errBody.string();

                        Log.e(TAG, "*** RetrofitError: " + errorMessage
                                + ": " + errorResponseBody);

                    } catch (IOException e) {
                    }

                    // On an error or a failure no popup is created, the flag stays false, and the
                    // next tap on root tries again.
                    mProgressBarFolder.setVisibility(View.GONE);

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the folder list.", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                List<Folder> results = response.body();
                if (results != null && results.size() > 0) {
                    // Server folders come after the two predefined entries, so the first server
                    // folder is at index 2.
                    folders.addAll(results);
                }

                // The popup reports back to this fragment, and the flag is set only once it is
                // actually shown.
                mPopupWindowFolders = new FolderListPopupWindow(context, folders);
                mPopupWindowFolders.setCallbackContainer(MyBookmarkFragment.this);
                mPopupWindowFolders.show(v);
                mPopupWindowFolders.selectItem(position);
                mIsShowingPopupWindowFolders = true;
                mProgressBarFolder.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + throwable.getMessage(), throwable);

                mProgressBarFolder.setVisibility(View.GONE);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the folder list.", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * OK starts the server delete for the bookmark and row index; Cancel closes the dialog without
     * any call.
     */
    private void showDeleteBookmarkConfirmDialog(final Bookmark bookmark, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_message_confirm_delete)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel the dialog.
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteBookmark(bookmark, position);
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * OK does not delete directly; it first asks the server whether the folder is empty.
     */
    private void showDeleteFolderConfirmDialog(final Folder folder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_message_confirm_delete)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel the dialog.
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkDeleteFolder(folder);
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * The folder is deleted only when the server's answer is "false", compared case-insensitively.
     * An answer of "true" shows the not-empty message, and any other body does nothing.
     */
    private void checkDeleteFolder(final Folder folder) {
        final FolderSvcApi folderSvc = getFolderServiceEndpoint(getActivity().getApplicationContext());
        if (folderSvc == null) {
            return;
        }

        User user = UserSessionManager.getInstance(getActivity().getApplicationContext())
                .getSession().getUser(getActivity().getApplicationContext());

        Long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // This check sends only the user id and the folder id.
        Call<String> call = folderSvc.hasFolderChildrenBookmarks(userId, folder.getId());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Response<String> response) {
                if (! response.isSuccess()) {
                    String errorMessage = response.code() + " - " + response.message();
                    String errorResponseBody = null;

                    try {
                        ResponseBody errBody = response.errorBody();
                        errorResponseBody = errBody.string();

                        Log.e(TAG, "*** RetrofitError: " + errorMessage
                                + ": " + errorResponseBody);

                    } catch (IOException e) {
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                String result = response.body();

                // The answer is dropped if the fragment has left its activity, so no delete starts
                // from a detached screen.
                if (getActivity() == null) {
                    return;
                }
                if ("true".equalsIgnoreCase(result)) {
                    Toast.makeText(getActivity(),
                            R.string.msg_cannot_delete_folder_not_empty,
                            Toast.LENGTH_SHORT).show();

                }
                else if ("false".equalsIgnoreCase(result)) {
                    deleteFolder(folder);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + throwable.getMessage(), throwable);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            R.string.msg_fail_delete,
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * On success the selection is cleared and path entry 1 is replaced by a "folder_not_selected"
     * placeholder. Delete is enabled only on a non-root entry, and the path holds root at 0 and
     * the current folder at 1, so the deleted folder is at index 1. The bookmark list is not
     * reloaded here.
     */
    private void deleteFolder(final Folder folder) {
        final FolderSvcApi folderSvc = getFolderServiceEndpoint(getActivity().getApplicationContext());
        if (folderSvc == null) {
            return;
        }

        User user = UserSessionManager.getInstance(getActivity().getApplicationContext())
                .getSession().getUser(getActivity().getApplicationContext());

        Long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        Call<String> call = folderSvc.deleteFolder(userId, deviceId, folder.getId());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Response<String> response) {
                if (! response.isSuccess()) {
                    String errorMessage = response.code() + " - " + response.message();
                    String errorResponseBody = null;

                    try {
                        ResponseBody errBody = response.errorBody();
                        errorResponseBody = errBody.string();

                        Log.e(TAG, "*** RetrofitError: " + errorMessage
                                + ": " + errorResponseBody);

                    } catch (IOException e) {
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                R.string.msg_fail_delete,
                                Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                String result = response.body();

                // Selection state is cleared before the activity check, so it is reset even when
                // the view is gone.
                mSelectedFolderPosition = -1;
                mSelectedFolder = null;
                if (getActivity() == null) {
                    return;
                }
                Folder replacement = new Folder();
                replacement.setName(getString(R.string.text_bookmark_folder_not_selected));
                replacement.setDepth(1);
                replacement.setPredefinedType("folder_not_selected");

                // Remove then insert at index 1 swaps the deleted folder for the placeholder and
                // keeps root at 0.
                mAdapterFolderPaths.remove(1);
                mAdapterFolderPaths.add(1, replacement);

                Toast.makeText(getActivity(), R.string.msg_success_delete, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + throwable.getMessage(), throwable);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_fail_delete, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * After an edit, the new name is copied onto path entry 1 in place. After a create nothing
     * here changes, and the new folder appears the next time the popup fetches the list.
     */
    FolderDetailDialogFragment.FolderDetailDialogListener mFolderDetailDialogListener
            = new FolderDetailDialogFragment.FolderDetailDialogListener() {
        @Override
        public void onDialogPositiveClick(FolderDetailDialogFragment dialog, Folder folder, int mode) {
            // mode 2: folder edited
            if (mode == FolderDetailDialogFragment.MODIFY_MODE) {
                // Edit is launched from the path menu on a non-root entry, which is the entry at
                // index 1.
                Folder item = mAdapterFolderPaths.getItem(1);
                item.setName(folder.getName());
                mAdapterFolderPaths.notifyDataSetChanged();
            }
        }

        @Override
        public void onDialogNegativeClick(FolderDetailDialogFragment dialog, Folder folder, int mode) {
        }
    };

    /**
     * Stores both the popup index and the folder, so the next popup highlights it and the next
     * page request filters by it. Example: choosing index 2 selects the first server folder, puts
     * it at path entry 1, and reloads from offset 0.
     */
    @Override
    public void onFolderItemSelected(int position, Folder folder) {
        mSelectedFolderPosition = position;
        mSelectedFolder = folder;
        mAdapterFolderPaths.remove(1);
        mAdapterFolderPaths.add(1, folder);
        loadList();
    }

    @Override
    public void onFolderPopupWindowClosed() {
        // Dropping the reference means a tap on root after a close builds a new popup.
        mIsShowingPopupWindowFolders = false;
        mPopupWindowFolders = null;
    }

    /**
     * When a popup is open, this dismisses it and returns true; otherwise it returns false. The
     * caller learns whether a popup was just closed.
     */
    public boolean isShowingPopupWindow() {
        if (mIsShowingPopupWindowFolders) {
            mPopupWindowFolders.dismiss();
            mIsShowingPopupWindowFolders = false;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Called by the endless adapter when its loading row comes into view; the request is built in
     * loadListFromServer.
     */
    @Override
    public void onLoadMoreRequested() {
        if (mSelectedFolder != null) {
            Log.d(TAG, "*** onLoadMoreRequested: selectedFolderId = "
                    + mSelectedFolder.getId()
                    + ", selectedFolderName = "
                    + mSelectedFolder.getName());
        }
        else {
            Log.d(TAG, "*** onLoadMoreRequested: selectedFolder = " + mSelectedFolder);
        }

        // Fetch the bookmark list from server.

        loadListFromServer();
    }

    /**
     * The offset is the number of bookmarks already held, so pages follow on in order. Example:
     * after two full pages, offset is 40 with limit 20. Choosing "no_folder_list" sends list type
     * "no_fold"; every other choice, or none, sends "default" with the selected folder's id.
     */
    private void loadListFromServer() {
        if (getActivity() == null) {
            return;
        }

        final UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        boolean isSignedIn = session.isSignedIn();
        if (! isSignedIn) {
            Log.d(TAG, "*** loadListFromServer: isSignedIn? = " + isSignedIn);

            // Posting through a Handler runs onDataReady(false) after the current load-more
            // callback returns, not inside it; this removes the loading row for signed-out users.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mEndlessAdapterBookmarkList.onDataReady(false);
                }
            });

            return;
        }

        final BookmarkSvcApi bookmarkServiceClient = getBookmarkServiceEndpoint(getActivity().getApplicationContext());
        if (bookmarkServiceClient == null) {
            return;
        }
        User user = session.getUser(getActivity().getApplicationContext());
        Long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // Counts only real bookmarks, because the loading row belongs to the wrapper adapter.
        int offset = mAdapterBookmarkList.getItemCount();

        Log.d(TAG, "*** onLoadMoreRequested: before offset = " + offset);

        Long folderId = null;
        String folderPredefinedType = null;
        String listType = "default";
        if (mSelectedFolder != null) {
            folderId = mSelectedFolder.getId();
            folderPredefinedType = mSelectedFolder.getPredefinedType();
        }

        if (folderPredefinedType != null && "no_folder_list".equalsIgnoreCase(folderPredefinedType)) {
            listType = "no_fold";
        }
        else {
            listType = "default";
        }

        Call<List<Bookmark>> call = bookmarkServiceClient.getBookmarkList(userId, deviceId,
                folderId, listType, PAGE_LIMIT, offset);

        call.enqueue(new Callback<List<Bookmark>>() {
            @Override
            public void onResponse(final Response<List<Bookmark>> response) {
                if (!response.isSuccess()) {
                    int responseStatus = response.code();
                    String errorMessage = responseStatus + " - " + response.message();
                    String errorResponseBody = null;

                    try {
                        ResponseBody errBody = response.errorBody();
                        errorResponseBody = errBody.string();

                        Log.e(TAG, "*** RetrofitError: " + errorMessage
                                + ": " + errorResponseBody);

                    } catch (IOException e) {
                    }

                    // When showRetryDialog returns true, this callback stops here, and the retry
                    // handlers below receive the same command string to decide what to do.
                    if (showRetryDialog(responseStatus, response.message(), errorResponseBody, "loadListFromServer")) {
                        return;
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the bookmark list.", Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                // A page that arrives after the fragment has left its activity is dropped, and the
                // adapters are left as they were.
                if (getActivity() == null) {
                    return;
                }

                final List<Bookmark> results = response.body();
                // New results are added after the existing rows, matching the offset sent in the
                // request.
                mAdapterBookmarkList.addDataset(results);
                int curIndex = mAdapterBookmarkList.getItemCount();
                Log.d(TAG, "*** onLoadMoreRequested: result size = " + results.size()
                        + ", after item count = " + curIndex);

                // Mark whether or not there are possibly more items.
                if (results.size() < PAGE_LIMIT) {
                    // Example: a last page of 13 items turns appending off, while a page of 20
                    // keeps the loading row so one more request is made.
                    mEndlessAdapterBookmarkList.onDataReady(false);
                }
                else {
                    mEndlessAdapterBookmarkList.onDataReady(true);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + throwable.getMessage(), throwable);

                // A network failure offers the same retry as an error response.
                if (showRetryDialog(throwable, "loadListFromServer")) {
                    return;
                }

                // With nothing loaded, the loading row is removed so an empty list does not show a
                // spinner forever; with rows present, the adapter state is left unchanged.
                if (mAdapterBookmarkList.getItemCount() == 0) {
                    mEndlessAdapterBookmarkList.onDataReady(false);
                }

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the bookmark list.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onRetryDialogPositiveClick(String command, Serializable...data) {
        if (command.equalsIgnoreCase("loadListFromServer")) {
            // The retry uses the current item count as offset, so the same page that failed is
            // requested again.
            loadListFromServer();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String command, Serializable...data) {
        if (command.equalsIgnoreCase("loadListFromServer")) {
            // Declining a retry on an empty list turns appending off; with rows already present,
            // nothing changes.
            if (mAdapterBookmarkList.getItemCount() == 0) {
                mEndlessAdapterBookmarkList.onDataReady(false);
            }
        }
    }

}
