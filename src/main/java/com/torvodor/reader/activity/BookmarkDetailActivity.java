/*
 * Edits one bookmark on a form with a title, a URL and a folder spinner, then saves it to the
 * server. Launch extras set the mode, the list position and the bookmark. loadBookmark fills the
 * form, either straight from that bookmark in modify mode or after a server lookup by URL that can
 * switch the screen to modify mode, and each path that fills the form then calls loadFolderList.
 * Each loadFolderList call rebuilds the spinner with a placeholder first and appends the server
 * folders when the asynchronous fetch answers. OK runs saveBookmark, which inserts or updates by
 * mode and then reports through an activity result, a broadcast or both before finishing.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.BookmarkSvc;
import com.torvodor.reader.endpoint.BookmarkSvcApi;
import com.torvodor.reader.endpoint.FolderSvc;
import com.torvodor.reader.endpoint.FolderSvcApi;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Folder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A screen that lets a user create or modify the information of a bookmark.
 * 
 */
public class BookmarkDetailActivity extends BaseActivity {

	private static final String TAG = BookmarkDetailActivity.class.getSimpleName();
	
	/**
	 * Request code for callers that start this screen for a result; nothing in this class reads
	 * it.
	 */
	public final static int REQUEST_CODE_BOOKMARK_MODIFY = 0x46;
	/**
	 * Result code set only on a successful save in modify mode, with the position and the updated
	 * bookmark put on the returned intent.
	 */
	public final static int RESULT_SAVED = 100;
	// argument keys
	public final static String ARG_KEY_MODE = "mode";
	public final static String ARG_KEY_POSITION = "position";
	public final static String ARG_KEY_BOOKMARK = "bookmark";
	/**
	 * Extra key for the folder id carried by the add-bookmark broadcast; it is not read from the
	 * launch intent.
	 */
	public final static String ARG_KEY_FOLDER_ID = "bookmark.folder.id";
	
	public final static int CREATE_MODE = 1;
	public final static int MODIFY_MODE = 2;

	/**
	 * Starts from the launch extra, but loadBookmark can change it from create to modify when the
	 * server already has the URL, and saveBookmark and its callback branch on the value at that
	 * moment.
	 */
	private int mMode;
	/**
	 * -1 means the screen was not opened from a list position, in which case a successful save
	 * also sends the broadcast.
	 */
	private int mPosition = -1;
	
	private EditText mEditTextCustomTitle;
	private EditText mEditTextUrl;
	
	private Spinner mSpinnerFolder;
	/**
	 * Index 0 holds the placeholder added by loadFolderList, and server folders follow it.
	 */
	private ArrayAdapter<Folder> mAdapter;
	
	/**
	 * Starts as the launch bookmark and is replaced by the server copy when the URL lookup finds
	 * one; saveBookmark writes the form values into this same object.
	 */
	private Bookmark mBookmark;

	private Button mButtonOk;
	private Button mButtonCancel;

	/**
	 * Reloads folders after a new folder is created so its id can be preselected; loading is
	 * asynchronous, so the selection happens only when the fetch answers, against the rebuilt
	 * list.
	 */
	FolderDetailDialogFragment.FolderDetailDialogListener mFolderDetailDialogListener = new FolderDetailDialogFragment.FolderDetailDialogListener() {
		@Override
		public void onDialogPositiveClick(
				FolderDetailDialogFragment dialog, Folder folder, int position) {
			// you have to load data first, then select a new one
			loadFolderList(folder.getId());
		}
		
		@Override
		public void onDialogNegativeClick(
				FolderDetailDialogFragment dialog, Folder folder, int position) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_detail);
		// A folder dialog restored after the screen turns gets its listener back.
		FolderDetailDialogFragment folderDialog = (FolderDetailDialogFragment) getSupportFragmentManager()
				.findFragmentByTag("FolderDetailDialogFragment");
		if (folderDialog != null) folderDialog.setCallbackContainer(mFolderDetailDialogListener);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
		}
		
		Intent intent = getIntent();
		// Missing extras default to create mode and position -1.
		this.mMode = intent.getIntExtra(ARG_KEY_MODE, CREATE_MODE);
		this.mPosition = intent.getIntExtra(ARG_KEY_POSITION, -1);
		this.mBookmark = (Bookmark) intent.getSerializableExtra(ARG_KEY_BOOKMARK);
		
		this.mEditTextCustomTitle = (EditText) findViewById(R.id.editTextCustomTitle);
		this.mEditTextUrl = (EditText) findViewById(R.id.editTextUrl);
		
		this.mSpinnerFolder = (Spinner) findViewById(R.id.spinnerFolder);
		
		this.mButtonOk = (Button) findViewById(R.id.buttonOk);
		this.mButtonCancel = (Button) findViewById(R.id.buttonCancel);
		
		this.mButtonOk.setOnClickListener(mOkButtonClickListener);
		this.mButtonCancel.setOnClickListener(mCancelButtonClickListener);
		
		// The adapter starts empty; folders arrive through loadFolderList, which loadBookmark
		// triggers.
		this.mAdapter = new ArrayAdapter<Folder>(getApplicationContext(),
				R.layout.spinner_item, new ArrayList<Folder>());
		this.mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		
		mSpinnerFolder.setAdapter(mAdapter);
		mSpinnerFolder.setSelection(0);
		mAdapter.notifyDataSetChanged();
		
		loadBookmark();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bookmark_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

	    switch (id) {
    	case android.R.id.home:
    		// Up navigation finishes without setting a result, so nothing is reported as saved.
    		finish();
			return true;
    	case R.id.action_new_folder:
    		FragmentManager fm = getSupportFragmentManager();
			FolderDetailDialogFragment newFolderDialog = new FolderDetailDialogFragment();
			newFolderDialog.setCallbackContainer(mFolderDetailDialogListener);
			Bundle args = new Bundle();
			args.putInt("mode", FolderDetailDialogFragment.CREATE_MODE);		
			args.putInt("groupd", 10);
			newFolderDialog.setArguments(args);
			// The tag must match the one onCreate looks up to reattach the listener after the
			// activity is recreated.
			newFolderDialog.show(fm, "FolderDetailDialogFragment");
			return true;
    	}

        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Returns null when the session is not signed in, so callers check both the session and the
	 * returned service.
	 */
	private static BookmarkSvcApi getBookmarkServiceEndpoint(Context context) {
		String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
		
		BookmarkSvcApi service = null;
		UserSession session = UserSessionManager.getInstance(context).getSession();
		if (session.isSignedIn()) {
			service = BookmarkSvc.init(context, serviceUrl);
		}
		
		return service;
	}

	private static FolderSvcApi getFolderServiceEndpoint(Context context) {
		String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
		
		FolderSvcApi service = null;
		UserSession session = UserSessionManager.getInstance(context).getSession();
		if (session.isSignedIn()) {
			service = FolderSvc.init(context, serviceUrl);
		}
		
		return service;
	}
	
	/**
	 * Get a list of bookmark folders.
	 */
	public void loadFolderList(final Long selectedFolderId) {
		// The list is rebuilt on each call: the adapter is cleared and refilled with one
		// placeholder, so position 0 means no folder even when the user is not signed in or the
		// fetch fails.
		List<Folder> folders = new ArrayList<Folder>();
		Folder newFolder = null;

		// Add a dummy folder
		newFolder = new Folder();
		newFolder.setName(getString(R.string.text_bookmark_folder_not_selected));
		newFolder.setDepth(1);
		newFolder.setPredefinedType("dummy");
		folders.add(newFolder);

		mAdapter.clear();
		mAdapter.addAll(folders);
		mAdapter.notifyDataSetChanged();
		
		// retrieve bookmark-folder list from a server
		UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
		if (!userSession.isSignedIn()) {
			Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
			return;
		}
		
		FolderSvcApi service = getFolderServiceEndpoint(getApplicationContext());
		if (service == null) {
			return;
		}
		
		User user = userSession.getUser(getApplicationContext());
		long userId = user.getId();
		String deviceId = user.getUserDevice().getDeviceId();
    	// The request is asynchronous; only the placeholder is shown until the callback appends
    	// the server folders.
    	service.getFolderList(userId, deviceId, 10, null).enqueue(
    			new retrofit2.Callback<List<Folder>>() {
        		@Override
            	public void onResponse(Response<List<Folder>> response) {
    				if (response.isSuccess()) {
	    				List<Folder> folders = response.body();
	    				// update the folder list
	    				if (folders != null && folders.size() > 0) {
	    					// Appending after the placeholder shifts indices by one, so the third
	    					// folder in the response sits at adapter position 3.
	    					mAdapter.addAll(folders);
	    					mAdapter.notifyDataSetChanged();
	
	            			// preselect the given folder
	            			selectFolder(selectedFolderId);
	    				}
    				} else {
						String errorMessage = response.code() + " - " + response.message();
						
						try {
		        			ResponseBody errorBody = response.errorBody();
		    				// The error body is read only for the log; an IOException while
		    				// reading it is ignored so the toast still shows.
		    				Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody.string());
						} catch (IOException ioe) {
						}

						Toast.makeText(BookmarkDetailActivity.this, "Unable to fetch the folder list.",
								Toast.LENGTH_SHORT).show();
    				}
            	}
            	
                @Override
                public void onFailure(Throwable t) {
                	Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
        			Toast.makeText(BookmarkDetailActivity.this, "Unable to fetch the folder list.",
        					Toast.LENGTH_SHORT).show();
                }
            });
	}
	
	private void selectFolder(Long folderId) {
		// Null or zero keeps the current selection, which after a reload is the placeholder at
		// index 0.
		if (folderId == null || folderId.longValue() == 0) {
			return;
		}
		
		// Linear search in which the first folder whose id equals the given one wins; if none
		// matches, the selection stays unchanged.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Folder folder = (Folder) mAdapter.getItem(i);
			if (folderId.equals(folder.getId())) {
				mSpinnerFolder.setSelection(i);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Get the bookmark information.
	 */
	public void loadBookmark() {
		// Modify mode trusts the bookmark passed in. Other modes look it up by URL, adopt the
		// server copy in modify mode when one exists, and otherwise fall back to the passed bookmark.
		if (this.mMode == MODIFY_MODE) {
			// Modify mode reads the launch bookmark directly, so callers must pass one under
			// ARG_KEY_BOOKMARK.
			mEditTextCustomTitle.setText(mBookmark.getCustomTitle());
			mEditTextUrl.setText(mBookmark.getUrl());
			loadFolderList(mBookmark.getFolderId());
		} else {
			// retrieve the bookmark from a server
			UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
			if (!userSession.isSignedIn()) {
				Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
				return;
			}
			
			BookmarkSvcApi service = getBookmarkServiceEndpoint(getApplicationContext());
			if (service == null) {
				return;
			}
			
			User user = userSession.getUser(getApplicationContext());
			long userId = user.getId();
			String deviceId = user.getUserDevice().getDeviceId();
			
			// Outside modify mode the launch bookmark is still needed, because its URL is the
			// lookup key.
			service.findBookmarkByUrl(userId, mBookmark.getUrl()).enqueue(
	        	new retrofit2.Callback<Bookmark>() {
	    			@Override
	    			public void onResponse(Response<Bookmark> response) {
	    				if (response.isSuccess()) {
							Bookmark bookmark = response.body();
							
							if (bookmark != null) {
								mBookmark = bookmark;
								// Switching mode here makes saveBookmark update instead of insert,
								// for example when create mode is opened for a URL that is already
								// saved.
								mMode = MODIFY_MODE;
							}
	    					// A success with an empty body keeps the launch bookmark and create
	    					// mode.
	    					mEditTextCustomTitle.setText(mBookmark.getCustomTitle());
	    					mEditTextUrl.setText(mBookmark.getUrl());
							loadFolderList(mBookmark.getFolderId());
	    				} else {
	    					String errorMessage = response.code() + " - " + response.message();
	    					
	    					try {
			        			ResponseBody errorBody = response.errorBody();
			    				Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody.string());
	    					} catch (IOException ioe) {
	    					}

	    					// On an error response, and likewise on failure below, the form falls
	    					// back to the launch bookmark when there is one.
	    					if (mBookmark != null) {
		    					mEditTextCustomTitle.setText(mBookmark.getCustomTitle());
		    					mEditTextUrl.setText(mBookmark.getUrl());
								loadFolderList(mBookmark.getFolderId());
	    					}
	    				}
	    			}

	    			@Override
	    			public void onFailure(Throwable t) {
	    				Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
	
	    				if (mBookmark != null) {
	    					mEditTextCustomTitle.setText(mBookmark.getCustomTitle());
	    					mEditTextUrl.setText(mBookmark.getUrl());
							loadFolderList(mBookmark.getFolderId());
	    				}
	    			}
	        	});			
		}
	}

	/**
	 * Checks the form, copies its values into aBookmark and sends an insert or an update by the
	 * current mode; each early return leaves the screen open with nothing sent.
	 */
	public void saveBookmark(final Bookmark aBookmark) {
		UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
		if (!userSession.isSignedIn()) {
			Log.d(TAG, "*** loadList: isSignedIn? = " + userSession.isSignedIn());
			return;
		}
		
		BookmarkSvcApi service = getBookmarkServiceEndpoint(getApplicationContext());
		if (service == null) {
			return;
		}
		
		User user = userSession.getUser(getApplicationContext());
		long userId = user.getId();
		String deviceId = user.getUserDevice().getDeviceId();
		
		Call<String> call = null;
		
		// retrieve values from the screen
		String customTitle = this.mEditTextCustomTitle.getText().toString().trim();
		// A title that is empty or only whitespace stops the save and moves focus to the title
		// field.
		if (customTitle.equals("")) {
			this.mEditTextCustomTitle.requestFocus();
			return;
		}
		
		aBookmark.setCustomTitle(customTitle);
		
		Folder selectedFolder = (Folder) this.mSpinnerFolder.getSelectedItem();
		// Only a positive folder id is copied, so choosing the placeholder leaves the bookmark's
		// existing folder id as it was.
		if (selectedFolder != null && 
				(selectedFolder.getId() != null && 
					selectedFolder.getId() > 0L)) {
			aBookmark.setFolderId(selectedFolder.getId());
		}
		
		switch (this.mMode) {
		case CREATE_MODE:
			// insert a new bookmark
			call = service.insertBookmark(userId, deviceId, aBookmark);
			break;
		case MODIFY_MODE:
			// modify the bookmark
			call = service.updateBookmark(userId, deviceId, aBookmark);
			break;
		default:
			return;
		}
		
    	call.enqueue(new retrofit2.Callback<String>() {
    			@Override
    			public void onResponse(Response<String> response) {
    				if (response.isSuccess()) {
						// In create mode the body is the new bookmark id as text, parsed into
						// aBookmark before it is broadcast.
						String bookmarkId = response.body();

						// bookmark information has been saved or added. notify the update...
						if (mMode == CREATE_MODE) {
							// create mode; inserted the row and got its id
							aBookmark.setId(Long.valueOf(bookmarkId));
							Toast.makeText(BookmarkDetailActivity.this, R.string.msg_success_add_bookmark, Toast.LENGTH_SHORT).show();
						} else if (mMode == MODIFY_MODE) {
							// modify mode
							Toast.makeText(BookmarkDetailActivity.this, R.string.msg_success_save, Toast.LENGTH_SHORT).show();
						}

						// specify the position of a list item being modified, as well as the updated data
						if (mMode == MODIFY_MODE) {
					        // The launching intent is reused as the result data, so its original
					        // extras go back along with the position and the updated bookmark.
					        Intent data = getIntent();
					        data.putExtra(ARG_KEY_POSITION, mPosition);
					        data.putExtra(ARG_KEY_BOOKMARK, aBookmark);
					        setResult(RESULT_SAVED, data);
						}
						// Both branches can fire: a screen opened in create mode that the URL
						// lookup switched to modify mode keeps position -1, so it sets
						// RESULT_SAVED and also broadcasts.
						if (mMode == CREATE_MODE || mPosition < 0) {
							// A screen opened to create (no list position) reports by broadcast,
							// with the folder id, which may be null if no folder was chosen.
							Intent intent = new Intent("com.torvodor.reader.ACTION_ADD_BOOKMARK");
							intent.putExtra(BookmarkDetailActivity.ARG_KEY_FOLDER_ID, aBookmark.getFolderId());
							sendBroadcast(intent);
						}
						
			            // Finishing only on success keeps the form open after an error so the user
			            // can retry.
			            finish();
    				} else {
						String errorMessage = response.code() + " - " + response.message();
						
						try {
		        			ResponseBody errorBody = response.errorBody();
		    				Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody.string());
						} catch (IOException ioe) {
						}

						if (mMode == CREATE_MODE) {
							Toast.makeText(BookmarkDetailActivity.this, R.string.msg_fail_add_bookmark, Toast.LENGTH_SHORT).show();
						} else if (mMode == MODIFY_MODE) {
							// Only the modify-mode message includes the status code and text.
							Toast.makeText(BookmarkDetailActivity.this, 
									BookmarkDetailActivity.this.getString(R.string.msg_fail_save, errorMessage),
									Toast.LENGTH_SHORT).show();
						}
    				}
    			}

    			@Override
    			public void onFailure(Throwable t) {
    				Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

					if (mMode == CREATE_MODE) {
						Toast.makeText(BookmarkDetailActivity.this, R.string.msg_fail_add_bookmark, Toast.LENGTH_SHORT).show();
					} else if (mMode == MODIFY_MODE) {
						Toast.makeText(BookmarkDetailActivity.this, 
								BookmarkDetailActivity.this.getString(R.string.msg_fail_save, t.getMessage()),
								Toast.LENGTH_SHORT).show();
					}
    			}
        	});			
	}

	View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {
		// Saves into mBookmark itself, so once the title check passes, the form values stay on
		// that object even if the request then fails.
		public void onClick(View view) {
			// save the new data
			saveBookmark(mBookmark);
		}
	};

	View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Closes without saving or setting a result.
			finish();
		}
	};

}
