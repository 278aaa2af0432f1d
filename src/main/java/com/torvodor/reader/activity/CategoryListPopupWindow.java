package com.torvodor.reader.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.CategoryPopupListAdapter;
import com.torvodor.reader.lib.widget.PopupWindows;
import com.torvodor.reader.model.Category;

import java.lang.ref.WeakReference;
import java.util.List;

public class CategoryListPopupWindow extends PopupWindows 
	implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener
{
	private View mRootView;
	private LayoutInflater mInflater;
	private CategoryPopupListAdapter mAdapter;

	private WeakReference<PopupWindowListener> mCallbackRef;

	/**
	 * Listener for item click
	 * 
	 */
	public interface PopupWindowListener {
		void onCategoryItemSelected(int position, Category category);
		void onCategoryPopupWindowClosed();
	}
	
	/**
	 * 
	 * @param context
	 * @param categories
	 */
	public CategoryListPopupWindow(Context context, List<Category> categories) {
		super(context);

		// Not focusable, so the window does not take input focus from the activity.
		mWindow.setFocusable(false);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setRootViewId(R.layout.popup_window_list);

		initializeViews(categories);
	}

	public void setRootViewId(int id)
	{
		// Inflated without a parent, so layout params are set explicitly afterwards.
		mRootView	= (ViewGroup) mInflater.inflate(id, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(mRootView);
		
		RelativeLayout relativeLayout = 
        	(RelativeLayout) mRootView.findViewById(R.id.layoutPopupBackground);
		
		// Any touch on the background closes the popup. Returning false leaves the event
		// unconsumed.
		relativeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				CategoryListPopupWindow.this.dismiss();
				return false;
			}
		});
	}
	
	/**
	 * Initialize items
	 */
	private void initializeViews(List<Category> categories) {
		ListView listView = 
				(ListView) mRootView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapter = new CategoryPopupListAdapter(mContext, categories, listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Held weakly so the popup does not keep its container alive. The cast fails here, at
	 * registration, rather than at the first callback.
	 */
	public void setCallbackContainer(Object containerObject) {
		// Verify that the host activity or parent fragment implements the callback interface
		try {
			// Instantiate the callback interface to make sure the container Activity or 
			// Fragment implements the callbacks. If not, it throws a ClassCastException.
			mCallbackRef = new WeakReference<PopupWindowListener>(
					(PopupWindowListener) containerObject);
		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(containerObject.toString()
					+ " must implement PopupWindowListener");
		}
	}
	
	/**
	 * On item click listener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View drawerItemView, int position, long id) {
		Category category = selectItem(position);
		
		// Dismissing first means the container hears that the popup closed before it hears which
		// item was chosen.
		dismiss();
		
		// notify the option list being selected
		mCallbackRef.get().onCategoryItemSelected(position, category);
	}

	public Category selectItem(int position) {			
		// mark the item as selected in the adapter
		Category category = (Category) mAdapter.getItem(position);
		// Only the chosen category is flagged here; flags on earlier choices are not cleared in
		// this method.
		category.setSelected(true);
		mAdapter.selectItem(position);
		
		return category;
	}

	/**
	 * Show the popup below the anchor view, filling the screen.
	 * 
	 */
	public void show (View anchor) {
		preShow();

		mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// -1 asks the platform for its default animation.
		mWindow.setAnimationStyle(-1);

		mWindow.showAsDropDown (anchor, 0, 0);
	}
	
	@Override
	public void dismiss() {
		// The container is told about the close directly, in addition to any onDismiss callback.
		mWindow.dismiss();
		
		// notify that the popup window has been closed
		mCallbackRef.get().onCategoryPopupWindowClosed();
	}
	
	public boolean isShowing() {
		return mWindow.isShowing();
	}
	
	@Override
	public void onDismiss() {
		// notify that the popup window has been closed
		mCallbackRef.get().onCategoryPopupWindowClosed();
	}
}
