/*
 * Shows a full-screen drop-down list of folders and passes the chosen folder, and each close, to a
 * registered PopupWindowListener. The constructor inflates the layout, makes the background close
 * the popup when touched, and fills a single-choice ListView through FolderPopupListAdapter. A tap
 * marks the item as selected, closes the popup, then reports the folder. setCallbackContainer must
 * be called before the popup is shown, because every selection and close dereferences the weak
 * listener reference.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.FolderPopupListAdapter;
import com.torvodor.reader.lib.widget.PopupWindows;
import com.torvodor.reader.model.Folder;

import java.lang.ref.WeakReference;
import java.util.List;

public class FolderListPopupWindow extends PopupWindows 
	implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	
	private LayoutInflater mInflater;
	private View mRootView;
	private FolderPopupListAdapter mAdapter;
	
	private WeakReference<PopupWindowListener> mCallbackRef;
	
	// Activity-Popup communication
	public interface PopupWindowListener {
		public void onFolderItemSelected(int position, Folder folder);
		public void onFolderPopupWindowClosed();
	}
	
	/**
	 * The order of these steps matters: setRootViewId needs mInflater, and initializeViews needs
	 * the mRootView that setRootViewId creates.
	 */
	public FolderListPopupWindow(Context context, List<Folder> aFolderList) {
		super(context);
		
		mWindow.setFocusable(false);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Layout init
		int mLayoutId = R.layout.popup_window_list;
		setRootViewId(mLayoutId);
		
		initializeViews(aFolderList);
	}
	
	/**
	 * Replaces the popup content with a newly inflated layout, which must contain
	 * layoutPopupBackground.
	 */
	public void setRootViewId(int id) {
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Setup content view
		setContentView(mRootView);
		
		RelativeLayout layoutPopupBackground = (RelativeLayout) mRootView.findViewById(R.id.layoutPopupBackground);
		// Any touch on the background closes the popup; returning false leaves the event
		// unconsumed, so other handlers still receive it.
		layoutPopupBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
	}
	
	private void initializeViews(List<Folder> aFolderList) {
		
		ListView listView = (ListView) mRootView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapter = new FolderPopupListAdapter(mContext, aFolderList, listView);
		listView.setAdapter(mAdapter);
		
		// Setup listeners
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Holds the listener weakly; a container that does not implement PopupWindowListener fails
	 * here with a ClassCastException.
	 */
	public void setCallbackContainer(Object callbackContainer) {
		// Initialize Callback Listener
    	try {
    		mCallbackRef = new WeakReference<PopupWindowListener>( (PopupWindowListener) callbackContainer );
    	} catch (ClassCastException e) {
    		// The callback container must implement the PopupWindowListener interface
            throw new ClassCastException(callbackContainer.toString()
                    + " must implement PopupWindowListener");
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is marked as selected before dismiss, so the listener receives the folder
		// already selected; a null item is passed on as null.
		Folder selectedTitle = selectItem(position);
		dismiss();
		mCallbackRef.get().onFolderItemSelected(position, selectedTitle);
	}
	
	/**
	 * position is a list position. A null item leaves the selection unchanged and null is
	 * returned.
	 */
	public Folder selectItem(final int position) {
		Folder result = (Folder) mAdapter.getItem(position);
		if( result != null ) {
			result.setSelected(true);
			mAdapter.selectItem(position);
		}
		return result;
	}
	
	/**
	 * Show popup mWindow
	 * 
	 * @param anchor the view on which to pin the popup window
	 */
	public void show (View anchor) {
		// preShow from PopupWindows runs before the size and position are set.
		preShow();
		
		mWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		mWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		mWindow.setAnimationStyle(-1);
		
		mWindow.showAsDropDown(anchor, 0, 0);
	}
	
	/**
	 * Closing through this method notifies the listener directly, and onDismiss also notifies it
	 * when the window reports its own dismissal.
	 */
	@Override
	public void dismiss() {
		mWindow.dismiss();
		mCallbackRef.get().onFolderPopupWindowClosed();
	}
	
	public boolean isShowing() {
		return mWindow.isShowing();
	}
	
	@Override
	public void onDismiss() {
		mCallbackRef.get().onFolderPopupWindowClosed();
	}
	
}
