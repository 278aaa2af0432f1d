/*
 * Shows a dialog for creating or renaming a bookmark folder, saves it through the folder web
 * service, and reports the outcome to a registered listener. onCreateDialog reads the mode, group
 * id and folder from the fragment arguments and builds the form. The OK handler checks the name
 * and calls checkFolderNameDuplication, and the server's reply leads to addFolder, updateFolder,
 * an error toast, or closing without saving. Each network step runs asynchronously and checks the
 * user session again before it starts. setCallbackContainer must be called before the buttons are
 * used, because every path that closes the dialog dereferences the listener reference.
 */
package com.torvodor.reader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.FolderSvc;
import com.torvodor.reader.endpoint.FolderSvcApi;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Folder;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FolderDetailDialogFragment extends DialogFragment {
	
	private static final String TAG = FolderDetailDialogFragment.class.getSimpleName();
	
	public static final int CREATE_MODE = 1;
	public static final int MODIFY_MODE = 2;
	
	public static final String ARG_KEY_MODE = "mode";
	public static final String ARG_KEY_GROUP = "groupd";
	public static final String ARG_KEY_FOLDER = "folder";
	
	// Activity-Fragment communication
	private WeakReference<FolderDetailDialogListener> mListenerRef;
	/**
	 * Holds CREATE_MODE or MODIFY_MODE, read from ARG_KEY_MODE, and defaults to CREATE_MODE when
	 * that argument is absent.
	 */
	private int mMode;
	
	private EditText mEditTextFolderName;
	private Spinner mSpinnerParentFolder;
	
	private Folder mFolder;
	/**
	 * Group id written onto the folder before each save; it is -1 when ARG_KEY_GROUP was not
	 * supplied.
	 */
	private int mGroupId;
	
    public FolderDetailDialogFragment() {
		
	}
	
	/**
	 * Stores the listener weakly so the dialog does not keep its container alive; a container that
	 * does not implement FolderDetailDialogListener fails here with a ClassCastException that
	 * names it.
	 */
	public void setCallbackContainer(Object callbackContainer) {
		// Initialize Callback Listener
    	try {
    		mListenerRef = new WeakReference<FolderDetailDialogListener>( (FolderDetailDialogListener) callbackContainer );
    	} catch (ClassCastException e) {
    		// The callback container must implement the FolderDetailDialogListener interface
            throw new ClassCastException(callbackContainer.toString()
                    + " must implement FolderDetailDialogListener");
        }
	}
	
    // Container Activity must implement this interface
    public interface FolderDetailDialogListener {
        public void onDialogPositiveClick(FolderDetailDialogFragment dialog, Folder folder, int mode);
        public void onDialogNegativeClick(FolderDetailDialogFragment dialog, Folder folder, int mode);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	// These reads assume an arguments bundle was set on the fragment; in MODIFY_MODE,
    	// ARG_KEY_FOLDER must hold the folder being edited.
    	mMode = getArguments().getInt(ARG_KEY_MODE, CREATE_MODE);
    	mGroupId = getArguments().getInt(ARG_KEY_GROUP, -1);
    	mFolder = (Folder) getArguments().getSerializable(ARG_KEY_FOLDER);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.fragment_folder_detail, null);
        
        mEditTextFolderName = (EditText) v.findViewById(R.id.editTextFolderName);
        mSpinnerParentFolder = (Spinner) v.findViewById(R.id.spinnerParentFolder);
    	
    	String dialog_title = getString(R.string.dialog_title_folder_new);
    	// In create mode any folder passed in the arguments is replaced by a fresh one, so the
    	// name field is filled in only in MODIFY_MODE.
    	if( mMode == CREATE_MODE ) {
    		dialog_title = getString(R.string.dialog_title_folder_new);
    		mFolder = new Folder();
    	} else if( mMode == MODIFY_MODE ) {
    		dialog_title = getString(R.string.dialog_title_folder_edit);
    		mEditTextFolderName.setText(mFolder.getName());
    	}
    	
    	// A folder with no parent id, or a parent id of 0, gets a one-entry spinner showing the
    	// root label, disabled so the parent cannot be changed; any other folder leaves the
    	// spinner without an adapter here.
    	if( mFolder.getParentId() == null || (mFolder.getParentId() != null && mFolder.getParentId().longValue() == 0) ) {
    		
    		String[] parentFolderArray = new String[1];
    		parentFolderArray[0] = this.getString(R.string.text_bookmark_folder_root);
    		
    		ArrayAdapter<String> _adapter = new ArrayAdapter<String>(
    				getActivity().getApplicationContext(), 
    				R.layout.spinner_item, 
    				parentFolderArray);
    		_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    		mSpinnerParentFolder.setAdapter(_adapter);
    		mSpinnerParentFolder.setSelection(0);
    		_adapter.notifyDataSetChanged();
    		
    		// Disable spinner on click event
    		mSpinnerParentFolder.setEnabled(false);
    		
    	}
    	
        // Both buttons get null listeners at build time; their real handlers are attached in
        // onShow.
        builder.setView(v)
        	   .setTitle(dialog_title)
               .setPositiveButton(R.string.button_ok, null)
               .setNegativeButton(R.string.button_cancel, null);
        
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        
        // Button views exist only once the dialog is shown, and setting a click listener on them
        // directly replaces the default handler that would dismiss the dialog, so the dialog stays
        // open until a save succeeds or cancel is pressed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialogInterface) {
		    	AlertDialog d = (AlertDialog) dialogInterface;
		        Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
		        Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
		        positiveButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	
		            	// Whitespace-only input trims to empty and is rejected with a toast,
		            	// leaving the dialog open with focus on the name field.
		            	String tempFolderName = mEditTextFolderName.getText().toString().trim();
		            	if( tempFolderName.equals("") ) {
		            		Toast.makeText(
							    	getActivity(), 
							    	R.string.msg_enter_folder_name, 
							    	Toast.LENGTH_SHORT).show();
		            		mEditTextFolderName.requestFocus();
		            		return;
		            	}
		            	// The name is set on mFolder before the server check, so a rejected
		            	// duplicate still leaves the new name on the object.
		            	mFolder.setName(tempFolderName);
		            	
		            	checkFolderNameDuplication(mFolder);
		            }
		        });
		        negativeButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// Cancels the dialog first, then passes mFolder and the mode to the
		            	// listener; in create mode this is the fresh folder built in
		            	// onCreateDialog.
		            	getDialog().cancel();
		            	mListenerRef.get().onDialogNegativeClick(FolderDetailDialogFragment.this, mFolder, mMode);
		            }
		        });
		    }
		});
        
        return dialog;
        
    }
    
    /**
     * Returns null when the session is signed out, which the callers treat as a reason to stop
     * without any message.
     */
    private static FolderSvcApi getFolderServiceEndpoint(Context context) {
		
		String apiHost = AndroidUtil.getSecuredServiceUrl(context);
		
		UserSession session = UserSessionManager.getInstance(context).getSession();
		if( session.isSignedIn() ) {
			return FolderSvc.init(context, apiHost);
		} else {
			return null;
		}
	}
    
    /**
     * Asks the server whether this user already has a folder with this name, passing null as the
     * second argument, and routes the reply by mode. A signed-out session or a missing endpoint
     * returns without any message.
     */
    public void checkFolderNameDuplication(final Folder folder) {
		
		Context context = getActivity().getApplicationContext();
		UserSession session = UserSessionManager.getInstance(context).getSession();
		if( !session.isSignedIn() ) {
			Log.d(TAG, "*** loadList: isSignedIn? = " + session.isSignedIn());
			return;
		}
		
		FolderSvcApi api = getFolderServiceEndpoint(getActivity().getApplicationContext());
		if( api == null ) {
			return;
		}
		
		long userId = session.getUser(getActivity().getApplicationContext()).getId().longValue();
		
		Call<Long> call = api.existsFolder(userId, null, folder.getName());
		call.enqueue(new Callback<Long>() {

			@Override
			public void onResponse(Response<Long> response) {
				// The dialog may have been closed or recreated before the reply arrived.
				if( getActivity() == null ) return;
				if( response.isSuccess() ) {
					
					Long existsFolderId = response.body();
					// A null, zero or negative id means the name is free, and the folder is then
					// inserted or updated according to the mode.
					if( existsFolderId == null || existsFolderId.longValue() == 0 || existsFolderId.longValue() < 0 ) {
						// Save the folder
						if( mMode == CREATE_MODE ) {
							addFolder(folder);
						} else if( mMode == MODIFY_MODE ) {
							updateFolder(folder);
						}
					} else {
						// In MODIFY_MODE, a match on the folder's own id means the name did not
						// change. Editing folder 7 with a reply of 7 closes the dialog through the
						// negative callback without saving. A reply of 9 shows the duplicate-name
						// toast and keeps the dialog open.
						if( !(mMode == MODIFY_MODE && existsFolderId.equals(mFolder.getId())) ) {
							Toast.makeText(
									getActivity(), 
								    R.string.msg_exist_folder_name, 
								    Toast.LENGTH_SHORT).show();
							mEditTextFolderName.requestFocus();
						} else {
							// Modify Mode and The same Name
							
							getDialog().cancel();
			    			mListenerRef.get().onDialogNegativeClick(FolderDetailDialogFragment.this, mFolder, mMode);
						}
					}
					
				} else {
		    		
		    		// HTTP status code and reason, for example "409 - Conflict", which is logged
		    		// with the error body and inserted into the failure toast.
		    		String msg = response.code() + " - " + response.message();
		    		
		    		try {
						ResponseBody errorBody = response.errorBody();
						Log.e(TAG, "*** RetrofitError: "+ msg + ": " + errorBody.string());
					} catch (IOException e) {
						// Ignored: the error body could not be read
					}
		    		
		    		Toast.makeText(getActivity(), getString(R.string.msg_fail_save, msg), Toast.LENGTH_SHORT).show();
					
		    	}
				
			}

			@Override
			public void onFailure(Throwable t) {
				Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
				// Logging happens before the detach check, so failures are recorded even after the
				// dialog is gone.
				if( getActivity() == null ) return;
				Toast.makeText(getActivity(), getString(R.string.msg_fail_save, t.getMessage()), Toast.LENGTH_SHORT).show();
			}
			
		});
    }
    
    /**
     * Inserts the folder as a new entry and closes the dialog on success; on failure the dialog
     * stays open for another try.
     */
    public void addFolder(final Folder folder) {
    	
    	Context context = getActivity().getApplicationContext();
		UserSession session = UserSessionManager.getInstance(context).getSession();
		if( !session.isSignedIn() ) {
			Log.d(TAG, "*** loadList: isSignedIn? = " + session.isSignedIn());
			return;
		}
		
		FolderSvcApi api = getFolderServiceEndpoint(getActivity().getApplicationContext());
		if( api == null ) {
			return;
		}
		
		User user = session.getUser(getActivity().getApplicationContext());
		long userId = user.getId();
		String deviceId = user.getUserDevice().getDeviceId();
		
		// Group, owner and username are set on every save, and depth is fixed at 1 in both add and
		// update.
		folder.setGroupId(mGroupId);
		folder.setUserId(userId);
		folder.setUsername(user.getUsername());
		folder.setDepth(1);
		
		// The reply body is the id of the new folder.
		Call<Long> call = api.insertFolder(userId, deviceId, folder);
    	call.enqueue(new Callback<Long>() {

			@Override
			public void onResponse(Response<Long> response) {
				if( getActivity() == null ) return;
				if( response.isSuccess() ) {
					
					Long result = response.body();
		    		Log.d(TAG, "*** added folder id = " + result);
		    		
		    		// The server id is copied onto the folder before the listener receives it, so
		    		// the caller gets the saved folder with its id.
		    		folder.setId(result);
		    		Toast.makeText(
					    	getActivity(), 
					    	R.string.msg_success_add_folder, 
					    	Toast.LENGTH_SHORT).show();
		    		
		    		// The dialog is closed with cancel, not dismiss, and the positive callback
		    		// follows.
		    		getDialog().cancel();
	    			mListenerRef.get().onDialogPositiveClick(FolderDetailDialogFragment.this, folder, mMode);
		    		
		    	} else {
		    		
		    		String msg = response.code() + " - " + response.message();
		    		
		    		try {
						ResponseBody errorBody = response.errorBody();
						Log.e(TAG, "*** RetrofitError: "+ msg + ": " + errorBody.string());
					} catch (IOException e) {
						// Ignored: the error body could not be read
					}
		    		
		    		Toast.makeText(getActivity(), R.string.msg_fail_add_folder, Toast.LENGTH_SHORT).show();
					
		    	}
				
			}

			@Override
			public void onFailure(Throwable t) {
				Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
				if( getActivity() == null ) return;
				Toast.makeText(getActivity(), R.string.msg_fail_add_folder, Toast.LENGTH_SHORT).show();
			}
			
		});
		
    }
    
    /**
     * Prepares the folder the same way as addFolder, but the server returns a string body that is
     * not used; on success the dialog closes and the folder is reported through the positive
     * callback.
     */
    public void updateFolder(final Folder folder) {
    	
    	Context context = getActivity().getApplicationContext();
		UserSession session = UserSessionManager.getInstance(context).getSession();
		if( !session.isSignedIn() ) {
			Log.d(TAG, "*** loadList: isSignedIn? = " + session.isSignedIn());
			return;
		}
		
		FolderSvcApi api = getFolderServiceEndpoint(getActivity().getApplicationContext());
		if( api == null ) {
			return;
		}
		
		User user = session.getUser(getActivity().getApplicationContext());
		long userId = user.getId();
		String deviceId = user.getUserDevice().getDeviceId();
		
		folder.setGroupId(mGroupId);
		folder.setUserId(userId);
		folder.setUsername(user.getUsername());
		folder.setDepth(1);
		
		Call<String> call = api.updateFolder(userId, deviceId, folder);
		call.enqueue(new Callback<String>() {

			@Override
			public void onResponse(Response<String> response) {
				if( getActivity() == null ) return;
				if( response.isSuccess() ) {
					
					String result = response.body();
		    		Toast.makeText(
					    	getActivity(), 
					    	R.string.msg_success_save, 
					    	Toast.LENGTH_SHORT).show();
		    		
		    		getDialog().cancel();
	    			mListenerRef.get().onDialogPositiveClick(FolderDetailDialogFragment.this, folder, mMode);
		    		
		    	} else {
		    		
		    		String msg = response.code() + " - " + response.message();
		    		
		    		try {
						ResponseBody errorBody = response.errorBody();
						Log.e(TAG, "*** RetrofitError: "+ msg + ": " + errorBody.string());
					} catch (IOException e) {
						// Ignored: the error body could not be read
					}
		    		
		    		Toast.makeText(getActivity(), getString(R.string.msg_fail_save, msg), Toast.LENGTH_SHORT).show();
					
		    	}
				
			}

			@Override
			public void onFailure(Throwable t) {
				Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
				if( getActivity() == null ) return;
				Toast.makeText(getActivity(), getString(R.string.msg_fail_save, t.getMessage()), Toast.LENGTH_SHORT).show();
			}
			
		});
    	
    }
    
}
