/*
 * Shows the signed-in user's saved videos as a paged list, plays one on tap and lets the user
 * remove one from the playlist through a popup menu. onCreateView wraps MyVideoListAdapter in an
 * EndlessRecyclerViewAdapter and fetches the first page itself. Each later page is requested
 * through onLoadMoreRequested, which reuses loadVideoList. Every response appends to mAdapter and
 * tells the endless adapter whether another page may exist. Failed loads can go through
 * BaseFragment's retry dialog under the tag "loadVideoList", which brings control back to
 * onRetryDialogPositiveClick.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.MyVideoListAdapter;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.endpoint.VideoSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.SimpleDividerItemDecoration;
import com.torvodor.reader.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.reader.model.Folder;
import com.torvodor.reader.model.Video;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyVideoListFragment extends BaseFragment
    implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {
  private final static String TAG = MyVideoListFragment.class.getSimpleName();

  /**
   * Page size sent with every request, and also the end test: a reply shorter than this is treated
   * as the last page.
   */
  private static final int PAGE_LIMIT = 20;

  private static final String SCREEN_NAME = "MyVideoList";

  private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");

  private ProgressBar mProgressBar;

  private RecyclerView mRecyclerView;

  private RecyclerView.LayoutManager mLayoutManager;

  private MyVideoListAdapter mAdapter;

  private EndlessRecyclerViewAdapter mEndlessAdapter;

  private FolderListPopupWindow mPopupWindowFolders;
  private boolean mIsShowingPopupWindowFolders = false;
  private int mSelectedFolderPosition = 0;
  private Folder mSelectedFolder = null;

  /**
   * Dispatches list taps. A tap plays the video, and the overflow button opens the per-item popup
   * menu.
   */
  MyVideoListAdapter.OnItemClickListener mItemClickListener = new MyVideoListAdapter.OnItemClickListener() {
    @Override
    public void onItemClick(View view, int position) {
      Video video = mAdapter.getItem(position);
      // A position with no item, such as the loading footer row, is ignored.
      if (video == null) return;
      // channel type 2: YouTube player, 3: generic video player
      if (video.getChannelType() == 2) {
        Intent intent = new Intent(MyVideoListFragment.this.getActivity(), YouTubePlayerActivity.class);
        intent.putExtra("data", video);
        startActivity(intent);
      } else if (video.getChannelType() == 3) {
        Intent intent = new Intent(MyVideoListFragment.this.getActivity(), VideoPlayerActivity.class);
        intent.putExtra("data", video);
        startActivity(intent);
      }
    }

    @Override
    public void onPopupMenuClick(View view, int position) {
      Object obj = mAdapter.getItem(position);
      // instanceof is also false for a null item, so the menu opens only on a real video.
      if (obj instanceof Video) {
        showPopupMenu(view, position);
      }
    }
  };

  /**
   * The Open action needs a signed-in session. A session that exists but is not signed in sends
   * the user to AuthActivity instead. A null session falls through and plays the video. Channel
   * types other than 2 and 3 consume the click without doing anything.
   */
  private void showPopupMenu(View view, int position) {
    final Video video = mAdapter.getItem(position);
    PopupMenu popupMenu = new PopupMenu(getActivity(), view);
    MenuInflater inflater = popupMenu.getMenuInflater();
    inflater.inflate(R.menu.popup_menu_list_item_user_video, popupMenu.getMenu());
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Context context = MyVideoListFragment.this.getActivity().getApplicationContext();
        UserSession session = UserSessionManager.getInstance(context).getSession();
        switch (item.getItemId()) {
          case R.id.action_open:
            if (session != null && !session.isSignedIn()) {
              Intent intent = new Intent(MyVideoListFragment.this.getActivity(), AuthActivity.class);
              startActivity(intent);
              return true;
            }
            if (video.getChannelType() == 2) {
              Intent intent = new Intent(MyVideoListFragment.this.getActivity(), YouTubePlayerActivity.class);
              intent.putExtra("data", video);
              startActivity(intent);
            } else if (video.getChannelType() == 3) {
              Intent intent = new Intent(MyVideoListFragment.this.getActivity(), VideoPlayerActivity.class);
              intent.putExtra("data", video);
              startActivity(intent);
            }
            return true;
          case R.id.action_delete_from_my_playlist:
            showDeleteVideoConfirmDialog(video);
            return true;
          default:
            return false;
        }
      }
    });
    popupMenu.show();
  }

  /**
   * Only the OK button reaches the network delete. Cancel just dismisses the dialog, and the list
   * stays untouched.
   */
  private void showDeleteVideoConfirmDialog(Video data) {
    final Video video = data;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.dialog_message_confirm_delete);
    builder.setNegativeButton(R.string.button_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    builder.setPositiveButton(R.string.button_ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            deleteVideoFromMyPlaylist(video);
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Builds the client for the secured base URL, passing the extra true argument only when the
   * session is signed in. Both callers return early when this yields null.
   */
  private static VideoSvcApi getVideoServiceEndpoint(Context context) {
    String baseUrl = AndroidUtil.getSecuredServiceUrl(context);
    final UserSessionManager sessionManager = UserSessionManager.getInstance(context);
    UserSession session = sessionManager.getSession();
    boolean isAuthorized = session.isSignedIn();

    if (isAuthorized) {
      return VideoSvc.init(context, baseUrl, true);
    } else {
      return VideoSvc.init(context, baseUrl);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_my_video_list, container, false);
    mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    // Keeps the spinner drawn above the RecyclerView that shares its parent.
    mProgressBar.bringToFront();
    mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getResources().getDrawable(R.drawable.line_divider)));
    mRecyclerView.setHasFixedSize(true);

    mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
    mRecyclerView.setLayoutManager(mLayoutManager);

    mAdapter = new MyVideoListAdapter(getActivity().getApplicationContext());
    mAdapter.setOnItemClickListener(mItemClickListener);

    // The loading row R.layout.item_loading is shown by the wrapper as a footer, and this fragment
    // is its load-more listener.
    mEndlessAdapter = new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(), mAdapter, this, R.layout.item_loading, true);
    mRecyclerView.setAdapter(mEndlessAdapter);
    // Starts with appending off so the wrapper does not ask for a page on its own. The explicit
    // loadVideoList call below fetches the first page, and its response switches appending back on
    // when a full page arrives.
    mEndlessAdapter.onDataReady(false);

    loadVideoList();

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "*** onResume()");
    getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null);
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "*** onPause()");
    // Hides the spinner so it isn't left visible when the fragment returns.
    mProgressBar.setVisibility(View.GONE);
  }

  @Override
  public void onLoadMoreRequested() {
    loadVideoList();
  }

  /**
   * Reloads only when no folder is selected, the selected folder has no id, or its id matches
   * folderId. For example, a selected folder with id 5 and an added folderId of 7 leaves the list
   * as is. With the initial null selection, every add triggers a reload.
   */
  public void loadListOnAdd(Long folderId) {
    if (mSelectedFolderPosition < 0) return;
    if ((mSelectedFolder == null) ||
        (mSelectedFolder.getId() == null) ||
        (mSelectedFolder.getId().equals(folderId)) ||
        (mSelectedFolder.getId() == folderId)) {
      loadList();
    }
  }

  /**
   * Clearing first matters because the next request takes its offset from the adapter's item
   * count. After clearAll that offset is 0, and restartAppending lets the wrapper request that
   * first page again.
   */
  public void loadList() {
    mAdapter.clearAll();
    mEndlessAdapter.restartAppending();
  }

  private void loadVideoList() {
    final VideoSvcApi videoService = getVideoServiceEndpoint(getActivity().getApplicationContext());
    if (videoService == null) return;

    UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
    // Posting to a Handler runs onDataReady(false) on a later main-loop pass rather than inside
    // the current call. That current call may be the wrapper's own load request.
    if (!session.isSignedIn()) {
      Log.d(TAG, "*** loadVideoList: isSignedIn? = " + session.isSignedIn());
      Handler handler = new Handler();
      handler.post(new Runnable() {
          @Override
          public void run() {
            mEndlessAdapter.onDataReady(false);
          }
        });
      return;
    }
    User user = session.getUser(getActivity().getApplicationContext());
    if (user == null) return;

    Long userId = user.getId();
    String deviceId = user.getUserDevice().getDeviceId();
    Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));
    // The offset is the number of videos already held. After two full pages it is 40, so this
    // request asks for the next 20 starting at 40.
    int offset = mAdapter.getBasicItemCount();
    Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);
    Call<List<Video>> call = videoService.getUserVideoList(userId, deviceId, "video",
        null, "default", PAGE_LIMIT, offset);
    call.enqueue(new Callback<List<Video>>() {
      @Override
      public void onResponse(Response<List<Video>> response) {
        if (response.isSuccess()) {
          List<Video> videoList = response.body();
          mAdapter.addItems(videoList);
          int size = videoList.size();
          Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + size);
          // A full page of 20 keeps appending on, while 13 turns it off. When the total is an
          // exact multiple of 20, one extra request returns fewer items and ends the list.
          if (size < PAGE_LIMIT) {
            mEndlessAdapter.onDataReady(false);
          } else {
            mEndlessAdapter.onDataReady(true);
          }

        } else {
          int statusCode  = response.code();
          String errMsg = statusCode + " - " + response.message();
          String errDetails = null;
          try {
            // The error body is read once. An IOException leaves errDetails null and skips the log
            // line.
            errDetails = response.errorBody().string();
            Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + errDetails);
          } catch (IOException ioe) {
            // do nothing here
          }
          // When the retry dialog takes over, the toast is skipped. The tag must match the one
          // checked in onRetryDialogPositiveClick.
          if (showRetryDialog(statusCode, response.message(), errDetails, "loadVideoList")) {
            return;
          }
          // The callback is asynchronous, so the fragment may already be detached and getActivity
          // may be null.
          if (getActivity() != null) {
            Toast.makeText(getActivity(),
                "Unable to fetch the video list: " + errMsg, Toast.LENGTH_SHORT)
                .show();
          }
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
        if (showRetryDialog(t, "loadVideoList")) {
          return;
        }
        // Appending is switched off only for an empty list. With items already shown, the
        // wrapper's state is left as it was.
        if (mAdapter.getItemCount() == 0) {
          mEndlessAdapter.onDataReady(false);
        }
        if (getActivity() != null) {
          Toast.makeText(getActivity(),
              "Unable to fetch the video list.", Toast.LENGTH_SHORT)
              .show();
        }
      }
    });
  }

  /**
   * Looks up the user before checking the endpoint, and returns early if either is missing. On
   * success the video is removed locally without reloading the list. Both failure paths still call
   * notifyDataSetChanged so the rows are redrawn.
   */
  private void deleteVideoFromMyPlaylist(Video data) {
    final VideoSvcApi videoService = getVideoServiceEndpoint(getActivity().getApplicationContext());
    User user = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession().getUser(getActivity().getApplicationContext());
    if (user == null) return;
    long userId = user.getId();
    String deviceId = user.getUserDevice().getDeviceId();
    if (videoService == null) return;

    final Video video = data;
    Call<String> call = videoService.deleteUserVideo(userId, deviceId, video.getId());
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(Response<String> response) {
        if (response.isSuccess()) {
          String feedId = response.body();
          mAdapter.remove(video);
          mAdapter.notifyDataSetChanged();
          if (getActivity() != null) Toast.makeText(getActivity(), R.string.msg_success_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
        } else {
          String errMsg = response.code() + " - " + response.message();
          String errDetails = null;
          try {
            ResponseBody resBody = response.errorBody();
            errDetails = resBody.string();
            Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + errDetails);
          } catch (IOException ioe) {
            // do nothing here
          }
          if (getActivity() != null) Toast.makeText(getActivity(), R.string.msg_fail_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
          mAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
        if (getActivity() != null) Toast.makeText(getActivity(), R.string.msg_fail_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
        mAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public void onRetryDialogPositiveClick(String tag, Serializable... args) {
    if (tag.equalsIgnoreCase("loadVideoList")) {
      loadVideoList();
    }
  }

  @Override
  public void onRetryDialogNegativeClick(String tag, Serializable... args) {
    // do nothing
  }
}
