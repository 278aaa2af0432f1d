/*
 * Binds vocabulary entries to list rows, each showing a first-letter label tinted by the entry's
 * age, the headword and a phonetic symbol. The symbol is parsed from the JSON pronunciation and
 * shown in brackets; the row also shows the update date, an HTML definition and a star toggle.
 * setCheckboxVisible switches the whole list into a selection mode, where each row shows a check
 * toggle instead of the label and star. In that mode, per-item flags on Vocabulary drive what each
 * row shows, while checkedPositions records the checked adapter positions. Row taps, star taps and
 * check taps all go to one OnItemClickListener with the row's current adapter position, which
 * callers resolve with getItem.
 */
package com.torvodor.reader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.model.Vocabulary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class VocabularyAdapter extends RecyclerView.Adapter<VocabularyAdapter.ViewHolder> {

    private static final String TAG = VocabularyAdapter.class.getSimpleName();

    /**
     * Captured by each ViewHolder when it is created, so it must be set before rows are created;
     * star and check clicks read it at click time.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * When passed to the constructor, the caller's list itself is used, so setDataset, add and
     * remove change that list.
     */
    private List<Vocabulary> mDataset;
    Context mContext;

    /**
     * Selection mode for the whole list; while true, star clicks are ignored.
     */
    private boolean mCheckboxVisible = false;

    /**
     * Adapter positions of checked rows, in the order they were checked; the same position added
     * twice is stored twice.
     */
    private List<Integer> checkedPositions = new ArrayList<Integer>();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        OnItemClickListener mListener;

        TextView mLabel;
        TextView mWord;
        TextView mPhoneticSymbol;
        TextView mDate;
        TextView mDefinition;
        ToggleButton mButtonCheck;
        ToggleButton mButtonStarred;

        public ViewHolder(View view, OnItemClickListener listener) {
            super(view);

            this.mListener = listener;

            mButtonCheck = (ToggleButton) view.findViewById(R.id.toggleButtonCheck);
            mLabel = (TextView) view.findViewById(R.id.textViewLabel);
            mWord = (TextView) view.findViewById(R.id.textViewWord);
            mPhoneticSymbol = (TextView) view.findViewById(R.id.textViewPhoneticSymbol);
            // Set font
            Typeface typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Constructium.ttf");
            mPhoneticSymbol.setTypeface(typeface);

            mDate = (TextView) view.findViewById(R.id.textViewDate);
            mDefinition = (TextView) view.findViewById(R.id.textViewDefinition);
            mButtonStarred = (ToggleButton) view.findViewById(R.id.toggleButtonStarred);
            // Tagging both toggles with their holder lets the shared click listeners, which belong
            // to no single row, read the row's current adapter position from the clicked button.
            mButtonCheck.setTag(this);
            mButtonStarred.setTag(this);

            // Set on item click listener
            view.setOnClickListener(new OnVocabularyItemClickListener(this, view, mListener));
        }
    }

    /**
     * The item click listener for user to click on the list item.
     */
    private static class OnVocabularyItemClickListener implements View.OnClickListener {
        private ViewHolder mViewHolder;
        private View mView;
        private OnItemClickListener mListener;

        public OnVocabularyItemClickListener(ViewHolder holder, View view, OnItemClickListener listener) {
            this.mViewHolder = holder;
            this.mView = view;
            this.mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than stored, so it follows the row after
            // items above it are inserted or removed.
            int position = mViewHolder.getAdapterPosition();
            mListener.onItemClick(mView, position);
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(View itemView, int position);

        public void onStarredButtonClick(View button, int position, boolean isChecked);

        public void onCheckboxClick(View button, int position, boolean isChecked);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public VocabularyAdapter(Context context) {
        // Starts with its own empty list.
        this(context, new ArrayList<Vocabulary>());
    }

    public VocabularyAdapter(Context context, List<Vocabulary> data) {
        this.mContext = context;
        this.mDataset = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .list_item_vocabulary, parent, false);
        // The listener current at this moment is stored in the holder; a later
        // setOnItemClickListener does not reach holders already created.
        return new ViewHolder(view, mOnItemClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Set button id as the position in the list for distinguishing the button
        holder.mButtonCheck.setId(position);
        holder.mButtonStarred.setId(position);

        Vocabulary vocabulary = getItem(position);

        String word = vocabulary.getHeadword();
        String pronunciation = vocabulary.getPronunciation();

        // Stays empty when the pronunciation is null or empty, or when it is a JSON object with
        // none of the known keys.
        String phoneticSymbol = "";
        if(pronunciation != null && !pronunciation.equals("")) {
            // Get phonetic symbols
            Gson gson = new Gson();
            // Gson parses into generic types: a JSON object becomes a Map and a JSON string
            // becomes a String, which picks the branch below.
            Object object = gson.fromJson(pronunciation, Object.class);
            if (object instanceof Map) {
                // Only the first key found in the order US-UK, US, UK, ZH-CN, JA is used; e.g. an
                // object with both US and UK keys gives the US value in brackets.
                Map<?, ?> map = (Map<?, ?>) object;
                // Prefer US-UK
                if (map.containsKey("US-UK")) {
                    phoneticSymbol = "[" + (String) map.get("US-UK") + "]";
                }
                // Then US
                else if (map.containsKey("US")) {
                    phoneticSymbol = "[" + (String) map.get("US") + "]";
                }
                // Then UK
                else if (map.containsKey("UK")) {
                    phoneticSymbol = "[" + (String) map.get("UK") + "]";
                }
                // ZH
                else if (map.containsKey("ZH-CN")) {
                    phoneticSymbol = "[" + (String) map.get("ZH-CN") + "]";
                }
                // JA
                else if (map.containsKey("JA")) {
                    phoneticSymbol = "[" + (String) map.get("JA") + "]";
                }
            } else if (object instanceof String) {
                // A plain string is used as is, and bracketed only when it is not blank.
                phoneticSymbol = (String) object;
                if (!phoneticSymbol.trim().equals("")) {
                    phoneticSymbol = "[" + phoneticSymbol + "]";
                }
            }
        }

        String date = DateUtil.prettyUTCDate(vocabulary.getUpdatedAt());

        String definition = vocabulary.getDefinition();
        if (definition == null) {
            // Null becomes empty so Html.fromHtml always gets a string.
            definition = "";
        }
        boolean isStarred = vocabulary.isStarred();

        String label = "";
        if(word != null && !word.trim().equals("")) {
            // First character upper-cased, e.g. apple gives A; a null or blank headword leaves the
            // label empty.
            label = word.substring(0, 1).toUpperCase();
        }
        holder.mLabel.setText(label);
        holder.mWord.setText(word);
        // Html.fromHtml renders markup and entities in both the symbol and the definition.
        holder.mPhoneticSymbol.setText(phoneticSymbol != null ? Html.fromHtml(phoneticSymbol) : phoneticSymbol);
        holder.mDate.setText(date);
        holder.mDefinition.setText(definition != null ? Html.fromHtml(definition) : definition);
        holder.mButtonStarred.setChecked(isStarred);
        // The same listener objects serve every row; they find the row through the holder tag.
        holder.mButtonStarred.setOnClickListener(mStarredOnClickListener);
        holder.mButtonCheck.setOnClickListener(mCheckOnClickListener);

        setLabelStyle(holder.mLabel, vocabulary.getCreatedAt());

        // Visibility comes from the item's own flag, which setCheckboxVisible sets on all items
        // present at that time; INVISIBLE keeps the space of the label and star in the layout.
        if (vocabulary.isCheckboxVisible()) {
            // Make "check" sign visible (not the letter label)
            holder.mButtonCheck.setVisibility(View.VISIBLE);
            // Hide
            holder.mLabel.setVisibility(View.INVISIBLE);
            holder.mButtonStarred.setVisibility(View.INVISIBLE);
            // Check if position has been checked
            if (vocabulary.isChecked()) {
                holder.mButtonCheck.setChecked(true);
            } else {
                holder.mButtonCheck.setChecked(false);
            }
        } else {
            // Hide
            holder.mButtonCheck.setVisibility(View.GONE);
            holder.mLabel.setVisibility(View.VISIBLE);
            holder.mButtonStarred.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Determine the different color of the label by the fact that how many days from the word's
     * created date to today,
     * @param labelTextView The label TextView which is going to be modified
     * @param createdDate The word's created date
     */
    private void setLabelStyle(TextView labelTextView, Long createdDate) {
        // The Long is read by Joda-Time as milliseconds since the epoch.
        DateTime createdDateTime = new DateTime(createdDate);

        DateTime currentDate = DateUtil.getUTCDateTime();

        int numDays = DateUtil.daysBetween(createdDateTime, currentDate);
        // Logs both dates and the day count at debug level on every bind.
        Log.d(TAG, "*** created date = " + createdDateTime + ", current date = " + currentDate + ", days = " + numDays);

        // Day bands are 0 pink, 1-2 orange, 3-7 green, 8-15 cyan and over 15 purple. For example,
        // a word created 5 days ago gets green.
        if (numDays == 0) { // Today

            labelTextView.setTextColor(mContext.getResources()
                    .getColor(R.color.yg__voca_pink));
            AndroidUtil.setTextViewBackground(mContext, labelTextView, R.drawable
                    .circle_voca_pink);
        } else if (numDays <= 2) { // within 2 days

            labelTextView.setTextColor(mContext.getResources()
                    .getColor(R.color.yg__voca_orange));
            AndroidUtil.setTextViewBackground(mContext, labelTextView, R.drawable
                    .circle_voca_orange);
        } else if (numDays <= 7) { // within 7 days

            labelTextView.setTextColor(mContext.getResources()
                    .getColor(R.color.yg__voca_green));
            AndroidUtil.setTextViewBackground(mContext, labelTextView, R.drawable
                    .circle_voca_green);
        } else if (numDays <= 15) { // within 15 days

            labelTextView.setTextColor(mContext.getResources()
                    .getColor(R.color.yg__voca_cyan));
            AndroidUtil.setTextViewBackground(mContext, labelTextView, R.drawable
                    .circle_voca_cyan);
        } else { // older than 15 days

            labelTextView.setTextColor(mContext.getResources()
                    .getColor(R.color.yg__voca_purple));
            AndroidUtil.setTextViewBackground(mContext, labelTextView, R.drawable
                    .circle_voca_purple);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Vocabulary getItem(int i) {
        // Direct list index; with no header row here, adapter positions and list indexes are the
        // same.
        return mDataset.get(i);
    }

    public void add(int position, Vocabulary item) {
        mDataset.add(position, item);
        // notifyItemInserted lets the list animate just the new row.
        notifyItemInserted(position);
    }

    public void remove(Vocabulary item) {
        // The item must be in the list: indexOf gives -1 otherwise, and removing at -1 throws.
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void setDataset(List<Vocabulary> data) {
        mDataset.clear();
        // Clears and refills the held list rather than replacing it; if data is that same list,
        // clearing it first leaves it empty.
        mDataset.addAll(data);
        notifyDataSetChanged();
    }

    public void addDataset(List<Vocabulary> data) {
        // Appends after existing items; new items keep whatever checkbox flags they already carry.
        mDataset.addAll(data);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mDataset.clear();
        notifyDataSetChanged();
    }

    /**
     * Handle the event on starred on button
     */
    View.OnClickListener mStarredOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only allow button to check or uncheck when checkbox is not shown
            if (mCheckboxVisible) return;

            ToggleButton buttonStarred = (ToggleButton) view;
            // The position is read from the row's holder at click time.
            int position = ((ViewHolder) view.getTag()).getAdapterPosition();
            // Skips clicks on a row that is being removed or not yet laid out, where the adapter
            // position is NO_POSITION.
            if (position == RecyclerView.NO_POSITION) return;

            // Only the toggle's new state is passed on; the adapter does not change the item's
            // starred flag, and the next bind shows isStarred() again, so the listener is where
            // the new state has to be stored.
            mOnItemClickListener.onStarredButtonClick(buttonStarred, position, buttonStarred.isChecked());

        }
    };

    /**
     * Handle the event on checkbox on
     */
    View.OnClickListener mCheckOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            ToggleButton buttonCheck = (ToggleButton) view;
            int position = ((ViewHolder) view.getTag()).getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Vocabulary vocabulary = getItem(position);

            // The item flag and checkedPositions are updated before the listener runs, so it sees
            // the new state. new Integer makes remove use the Object overload and drop the value 3
            // rather than the element at index 3.
            if (buttonCheck.isChecked()) {
                vocabulary.setChecked(true);
                checkedPositions.add(new Integer(position));
            } else {
                vocabulary.setChecked(false);
                checkedPositions.remove(new Integer(position));
            }

            mOnItemClickListener.onCheckboxClick(buttonCheck, position, buttonCheck.isChecked());
        }
    };

    /**
     * Set the visibility of checkbox sign on the list item
     */
    public void setCheckboxVisible(boolean visible) {
        mCheckboxVisible = visible;

        // Leaving selection mode hides and unchecks every item and empties checkedPositions.
        if (visible == false) {
            // Remove all checks in last state
            clearAllCheckboxes();
        } else {
            // Make every item can be checked for the full dataset
            for (Vocabulary vocabulary : mDataset) {
                // Entering selection mode resets every current item to visible and unchecked.
                vocabulary.setCheckboxVisible(true);
                vocabulary.setChecked(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Check if the checkbox is visible for the whole list
     * @return true if it's visible
     */
    public boolean isCheckboxVisible() {
        return mCheckboxVisible;
    }

    /**
     * Hide and uncheck the checkboxes of all items and clear the checked position list
     */
    private void clearAllCheckboxes() {
        for (Vocabulary vocabulary : mDataset) {
            vocabulary.setCheckboxVisible(false);
            vocabulary.setChecked(false);
        }
        // Binding reads only the item flags, never checkedPositions, so the order of this refresh
        // and the clear below does not matter.
        notifyDataSetChanged();
        // Clear checked position list
        checkedPositions.clear();
    }

    /**
     * Set specific position checked
     * @param position The clicked position
     * @param isChecked checked or not
     */
    public void setCheckboxChecked(int position, boolean isChecked) {
        Vocabulary vocabulary = getItem(position);
        // Unlike a check click, this refreshes every row so the toggle shows the new state when
        // the change comes from outside the row, and it does not call the listener.
        vocabulary.setChecked(isChecked);
        if (isChecked) {
            checkedPositions.add(new Integer(position));
        } else {
            checkedPositions.remove(new Integer(position));
        }
        notifyDataSetChanged();
    }

    /**
     * Get the currently checked items' positions
     * @return A list of checked positions in int type
     */
    public List<Integer> getCheckedItemPositions() {
        // Returns the adapter's own list, not a copy: changes by the caller alter the adapter's
        // checked state, and later clicks show up in the returned list.
        return checkedPositions;
    }
}
