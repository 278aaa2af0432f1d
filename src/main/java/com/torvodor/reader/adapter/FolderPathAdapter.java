/*
 * Shows a path of folders, one row per Folder with its name and a forward button that is hidden
 * for folders at depth 1. The list given to the constructor becomes the live dataset, so add,
 * remove, setDataset and clearAll change the caller's list as well. Row clicks go to a listener
 * held through a static weak reference that every instance shares.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.model.Folder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderPathAdapter extends RecyclerView.Adapter<FolderPathAdapter.ViewHolder> {
    private static final String TAG = "FolderPathAdapter";

    private static WeakReference<OnItemClickListener> mOnItemClickListenerRef;
    private Context mContext;
    private List<Folder> mDataset;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListenerRef = new WeakReference<>(onItemClickListener);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public FolderPathAdapter(Context context) {
        this(context, new ArrayList<Folder>());
    }

    public FolderPathAdapter(Context context, List<Folder> folderList) {
        mContext = context;
        mDataset = folderList;
    }

    /**
     * Simple view holder for a folder in the path.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewFolderName;
        ImageButton mButtonForward;

        public ViewHolder(View itemView) {
            super(itemView);

            mTextViewFolderName = (TextView) itemView.findViewById(R.id.textViewFolderName);
            mButtonForward = (ImageButton) itemView.findViewById(R.id.imageButtonForward);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION during updates; it is passed to the listener
                    // unchanged.
                    int position = ViewHolder.super.getAdapterPosition();
                    if (mOnItemClickListenerRef != null && mOnItemClickListenerRef.get() != null) {
                        mOnItemClickListenerRef.get().onItemClick(view, position);
                    }
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_folder_path, parent, false);
        // Create a ViewHolder which simply record references to the view.
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Folder folder = getItem(position);

        holder.mTextViewFolderName.setText(folder.getName());

        // The button id records the row position; no click listener is attached to the button
        // here.
        holder.mButtonForward.setId(position);

        // INVISIBLE rather than GONE keeps the button's space in the layout for depth-1 folders.
        if (folder.getDepth() == 1) {
            holder.mButtonForward.setVisibility(View.INVISIBLE);
        } else {
            holder.mButtonForward.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Folder getItem(int position) {
        return mDataset.get(position);
    }

    public void add(int position, Folder item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Removes the first entry equal to item. The item must be present, since indexOf returns -1
     * for a missing one.
     */
    public void remove(Folder item) {
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    // Set a new data set.
    public void setDataset(List<Folder> list) {
        // Copies first so that passing the current dataset, or a list backed by it, is not emptied
        // by the clear below.
        List<Folder> items = new ArrayList<>(list);
        mDataset.clear();
        mDataset.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows and refreshes the whole list.
     */
    public void addDataset(List<Folder> list) {
        mDataset.addAll(list);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

}
