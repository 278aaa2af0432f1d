/*
 * Shows the signed-in user's audio playlist as a list that loads more pages as the user scrolls.
 * onCreateView wraps a MyAudioListAdapter in an EndlessRecyclerViewAdapter and starts the first
 * load, and each later onLoadMoreRequested call fetches the next page. loadVideoList asks the
 * server for PAGE_LIMIT items, using the count already held by mAdapter as the offset, and tells
 * the endless adapter whether another page may follow. Tapping an audio item opens
 * AudioPlayerActivity, and the popup menu opens an item or deletes it on the server after a
 * confirm dialog. A failed load may go through showRetryDialog, whose positive click runs
 * loadVideoList again.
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
import com.torvodor.reader.adapter.MyAudioListAdapter;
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

import retrofit2.Callback;
import retrofit2.Response;

public class MyAudioListFragment extends BaseFragment
	implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

	private static final String TAG = MyAudioListFragment.class.getSimpleName();
	/**
	 * Screen name reported to the tracker in onResume.
	 */
	private static final String SCREEN_NAME = "MyAudioList";

	private ProgressBar mProgressBar;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private MyAudioListAdapter mAdapter;
	private EndlessRecyclerViewAdapter mEndlessAdapter;

	// popup window for selecting folder.
	private FolderListPopupWindow mPopupWindowFolders;
	private boolean mIsShowingPopupWindowFolders = false;
	/**
	 * Folder selection read only by loadListOnAdd: a negative position blocks reloads there, and a
	 * null folder lets every folder id match.
	 */
	private int mSelectedFolderPosition = 0;
	private Folder mSelectedFolder = null;

	private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");
	/**
	 * Page size for each request; a page shorter than this is taken as the last one.
	 */
	private static final int PAGE_LIMIT = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_my_video_list, parent, false);
		mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		// Keeps the progress bar drawn above the list, which shares its layout.
		mProgressBar.bringToFront();

		mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
		mRecyclerView.addItemDecoration(
			new SimpleDividerItemDecoration(getResources().getDrawable(R.drawable.line_divider)));
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new MyAudioListAdapter(getActivity().getApplicationContext());
		mAdapter.setOnItemClickListener(mItemClickListener);
		// The endless adapter wraps mAdapter, shows the item_loading row, and calls back this
		// fragment's onLoadMoreRequested.
		mEndlessAdapter = new EndlessRecyclerViewAdapter(
			getActivity().getApplicationContext(),
			mAdapter, this, R.layout.item_loading, true);
		mRecyclerView.setAdapter(mEndlessAdapter);
		// Starts with appending off; loadVideoList passes true here only after a full page
		// arrives.
		mEndlessAdapter.onDataReady(false);

        // First load; mAdapter is still empty, so the offset is 0.
        loadVideoList();

		return view;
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

		// Hides the progress bar when the fragment leaves the screen.
		mProgressBar.setVisibility(View.GONE);
	}


	/**
	 * Taps on a null item are ignored, and only items with channel type 4 open the player, with
	 * the Video passed as the "data" extra.
	 */
	MyAudioListAdapter.OnItemClickListener mItemClickListener = new MyAudioListAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Video video = mAdapter.getItem(position);
			if(video == null) {
				return;
			}
			// Channel type 4 is an audio channel.
            if (video.getChannelType() == 4) {
                Intent intent = new Intent(getActivity(), AudioPlayerActivity.class);
                intent.putExtra("data", video);
                startActivity(intent);
            }
		}

		@Override
		public void onPopupMenuClick(View view, int position) {
			// A null item fails instanceof, so it gets no menu.
			if(mAdapter.getItem(position) instanceof Video) {
				showPopupMenu(view, position);
			}
		}
	};


	// load more listener.
	@Override
	public void onLoadMoreRequested() {
		// Each call fetches the next page, starting after the items already loaded.
		loadVideoList();
	}


	private void showPopupMenu(View view, final int position) {
		final Video video = mAdapter.getItem(position);

		// Show the popup menu.
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.popup_menu_list_item_user_video, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The session is read on each menu click, so sign-in changes made after the menu
				// opened still count.
				UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
				switch (item.getItemId()) {
					case R.id.action_open:
						// A null session skips the sign-in redirect and goes to the open branch.
						if(session != null && (! session.isSignedIn()) ) {
							// redirect to AuthActivity.
							Intent intent = new Intent(getActivity(), AuthActivity.class);
							startActivity(intent);

						} else {
                            if (video.getChannelType() == 4) {
                                Intent intent = new Intent(getActivity(), AudioPlayerActivity.class);
                                intent.putExtra("data", video);
                                startActivity(intent);
                            }
                        }
						// Open and delete consume the click; any other id returns false.
						return true;
					case R.id.action_delete_from_my_playlist:
						// Deletion waits for the user's confirmation in a dialog.
						showDeleteVideoConfirmDialog(video);
						return true;
					default:
						break;
				}
				return false;
			}
		});
		popupMenu.show();
	}

	private void showDeleteVideoConfirmDialog(final Video video) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_message_confirm_delete);
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelled.
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Remove the specified video.
				deleteVideoFromMyPlaylist(video);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Builds the client against the secured service URL; when the session is signed in it passes
	 * the extra true argument to VideoSvc.init.
	 */
	private static VideoSvcApi getVideoServiceEndpoint(Context context) {
		String endpointUrl = AndroidUtil.getSecuredServiceUrl(context);
		VideoSvcApi videoSvc = null;

		UserSession session = UserSessionManager.getInstance(context).getSession();
		if (session.isSignedIn()) {
			videoSvc = VideoSvc.init(context, endpointUrl, true);
		} else {
			videoSvc = VideoSvc.init(context, endpointUrl);
		}
		return videoSvc;
	}


	private void loadVideoList() {
		final VideoSvcApi videoSvc = getVideoServiceEndpoint(getActivity().getApplicationContext());
		if(videoSvc == null) {
			return;
		}

		UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
		// Signed-out users get no request, and appending is turned off so the loading row stops
		// asking for more.
		if (!session.isSignedIn()) {
			Log.d(TAG, "*** loadVideoList: isSignedIn? = " + session.isSignedIn());
			// The update is posted to the current thread's message queue, so it runs after this
			// call returns instead of inline.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					mEndlessAdapter.onDataReady(false);
				}
			});
			return;
		} else {
			User user = session.getUser(getActivity().getApplicationContext());
			// With no user it returns without touching the endless adapter, so appending stays in
			// whatever state it had.
			if (user == null) {
				return;
			}
			final Long userId = user.getId();
			final String deviceId = user.getUserDevice().getDeviceId();

			Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

			// The offset is the number of items already held; after two full pages it is 40, and
			// this call asks for items 40 to 59.
			int offset = mAdapter.getBasicItemCount();
            String channelType = "audio";
			Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);

			// The call runs asynchronously, and its callbacks add items and set the endless state.
			videoSvc.getUserVideoList(userId, deviceId, channelType, null, "default", PAGE_LIMIT, offset).enqueue(new Callback<List<Video>>() {
				@Override
				public void onResponse(Response<List<Video>> response) {
					if (response.isSuccess()) {
						List<Video> videos = response.body();
						mAdapter.addItems(videos);
						int size = videos.size();
						Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + size);
						// A page of 20 keeps appending on; a page of 7 means the list has ended.
						if(size < PAGE_LIMIT) {
							mEndlessAdapter.onDataReady(false);
						} else {
							mEndlessAdapter.onDataReady(true);
						}

					} else {
						int statusCode = response.code();
						String errorMessage = statusCode + " - " + response.message();
						String errorBody = null;
						// The error body is read only for logging; if reading fails it stays null
						// and still goes to showRetryDialog.
						try {
							errorBody = response.errorBody().string();
							Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody);
						} catch (IOException ex) {
						}

						// If a retry dialog is shown, the toast is skipped.
						if (showRetryDialog(statusCode, response.message(), errorBody, "loadVideoList")) {
							return;
						}

						// getActivity is null once the fragment is detached, so the toast is shown
						// only while it is attached.
						if(getActivity() != null) {
							Toast.makeText(getActivity(),
									"Unable to fetch the video list: " + errorMessage, Toast.LENGTH_SHORT).show();
						}
					}
				}
				@Override
				public void onFailure(Throwable t) {
					Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

					if (showRetryDialog(t, "loadVideoList")) {
						return;
					}

					// On a network failure appending is turned off only when the list is empty; a
					// partly loaded list keeps its state.
					if(mAdapter.getItemCount() == 0) {
						mEndlessAdapter.onDataReady(false);
					}
					if(getActivity() != null) {
						Toast.makeText(getActivity(), "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}


	/**
	 * Unlike loadVideoList, this reads the user before the endpoint check, and does nothing when
	 * the session has no user.
	 */
	private void deleteVideoFromMyPlaylist(final Video video) {
		final VideoSvcApi videoSvc = getVideoServiceEndpoint(getActivity().getApplicationContext());
		UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
		User user = session.getUser(getActivity().getApplicationContext());
		if (user == null) return;
		long userId = user.getId();
		String deviceId = user.getUserDevice().getDeviceId();

		if(videoSvc == null) {
			return;
		}

		// Deletes by video id; on success the same Video object is removed from the adapter.
		videoSvc.deleteUserVideo(userId, deviceId, video.getId()).enqueue(new Callback<String>() {
			@Override
			public void onResponse(Response<String> response) {
				if (response.isSuccess()) {
					String res = response.body();
					// Remove the item from the adapter.
					mAdapter.remove(video);
					mAdapter.notifyDataSetChanged();
					if(getActivity() != null) {
						Toast.makeText(getActivity(),
								R.string.msg_success_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
					}
				} else {
					String errorMsg = response.code() + " - " + response.message();
					try {
						ResponseBody errorBody = response.errorBody();
						Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
					} catch (IOException ex) {
					}
					if(getActivity() != null) {
						Toast.makeText(getActivity(),
								R.string.msg_fail_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
					}
					// On failure the list is redrawn with no change to its items.
					mAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onFailure(Throwable t) {
				Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
				if(getActivity() != null) {
					Toast.makeText(getActivity(),
							R.string.msg_fail_delete_video_from_playlist, Toast.LENGTH_SHORT).show();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}


	// Reloads the list when items were added to the selected folder (or no folder is selected).
	public void loadListOnAdd(Long folderId) {
		// A selected id of 5 reloads for folderId 5 but not for 6; a null selected folder or
		// folder id reloads for any folderId.
		if(mSelectedFolderPosition < 0) {
			return;
		} else if(mSelectedFolder == null
				|| mSelectedFolder.getId() == null
				|| mSelectedFolder.getId().equals(folderId)
				|| mSelectedFolder.getId() == folderId) {
			loadList();
		} else {
			// do nothing.
		}
	}

	// Clears the list and starts loading it again.
	public void loadList() {
		// Clearing first resets the offset to 0, since loadVideoList takes its offset from the
		// adapter's item count.
		mAdapter.clearAll();
		mEndlessAdapter.restartAppending();
	}


	@Override
	public void onRetryDialogPositiveClick(String tag, Serializable... args) {
		// The tag matches the one loadVideoList passes to showRetryDialog, compared without regard
		// to case.
		if(tag.equalsIgnoreCase("loadVideoList")) {
			loadVideoList();
		}
	}

	/**
	 * Declining a retry does nothing.
	 */
	@Override
	public void onRetryDialogNegativeClick(String tag, Serializable... args) {
	}


}
