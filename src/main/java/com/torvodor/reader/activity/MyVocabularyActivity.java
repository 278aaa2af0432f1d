package com.torvodor.reader.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.VocabularyAdapter;
import com.torvodor.reader.dao.VocabularyDBHelper;
import com.torvodor.reader.dao.VocabularyManager;
import com.torvodor.reader.endpoint.VocabularySvc;
import com.torvodor.reader.endpoint.VocabularySvcApi;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.LanguagePair;
import com.torvodor.reader.model.Vocabulary;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * The saved words of one language pair, newest first, with search, star and delete. Sync uploads
 * the words added or changed since the last upload.
 */
public class MyVocabularyActivity extends BaseActivity {

    private static final String TAG = MyVocabularyActivity.class.getSimpleName();

    private VocabularyManager mVocabularyManager;
    private VocabularyAdapter mAdapter;

    private Spinner mSpinnerLanguagePair;
    private EditText mEditTextSearch;
    private RecyclerView mRecyclerView;

    private List<LanguagePair> mLanguagePairs = new ArrayList<LanguagePair>();
    private LanguagePair mLanguagePair;
    private boolean mHasMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vocabulary);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        VocabularyManager.initializeInstance(new VocabularyDBHelper(getApplicationContext()));
        mVocabularyManager = VocabularyManager.getInstance();
        mVocabularyManager.openDatabase();

        mSpinnerLanguagePair = (Spinner) findViewById(R.id.spinnerLanguagePair);
        mEditTextSearch = (EditText) findViewById(R.id.editTextSearch);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        mAdapter = new VocabularyAdapter(this);
        // Set before any holder is created, since holders keep the listener they were made with.
        mAdapter.setOnItemClickListener(mItemClickListener);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mScrollListener);

        mSpinnerLanguagePair.setOnItemSelectedListener(mLanguagePairSelectedListener);
        mEditTextSearch.addTextChangedListener(mSearchTextWatcher);

        loadLanguagePairs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVocabularyManager.closeDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_vocabulary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete:
                // The first press shows the check boxes, the second deletes what is checked.
                if (!mAdapter.isCheckboxVisible()) {
                    mAdapter.setCheckboxVisible(true);
                } else if (mAdapter.getCheckedItemPositions().isEmpty()) {
                    mAdapter.setCheckboxVisible(false);
                } else {
                    confirmDelete();
                }
                return true;
            case R.id.action_sync_vocabulary:
                uploadVocabulary();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mAdapter.isCheckboxVisible()) {
            mAdapter.setCheckboxVisible(false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Pairs come most used first. The pair shown before is kept when it still has words.
     */
    private void loadLanguagePairs() {
        mLanguagePairs = mVocabularyManager.getLanguagePairs();

        List<String> names = new ArrayList<String>();
        int selected = 0;
        for (int i = 0; i < mLanguagePairs.size(); i++) {
            LanguagePair pair = mLanguagePairs.get(i);
            names.add(pair.getSourceLanguage() + " → " + pair.getTargetLanguage());
            if (mLanguagePair != null && pair.getSourceLanguage().equals(mLanguagePair.getSourceLanguage())
                    && pair.getTargetLanguage().equals(mLanguagePair.getTargetLanguage())) {
                selected = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerLanguagePair.setAdapter(adapter);

        mLanguagePair = mLanguagePairs.isEmpty() ? null : mLanguagePairs.get(selected);
        if (mLanguagePair != null) {
            mSpinnerLanguagePair.setSelection(selected);
        }
        loadList();
    }

    private void loadList() {
        mAdapter.clearAll();
        mHasMore = true;
        loadMore();
    }

    /**
     * Appends the next page, counted from the words already shown.
     */
    private void loadMore() {
        if (mLanguagePair == null) {
            mHasMore = false;
            return;
        }
        List<Vocabulary> page = mVocabularyManager.getVocabularyEntryList(mLanguagePair.getSourceLanguage(),
                mLanguagePair.getTargetLanguage(), mEditTextSearch.getText().toString(), 0,
                mAdapter.getItemCount());
        for (Vocabulary vocabulary : page) {
            vocabulary.setCheckboxVisible(mAdapter.isCheckboxVisible());
        }
        mHasMore = !page.isEmpty();
        mAdapter.addDataset(page);
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCheckedEntries();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.create().show();
    }

    private void deleteCheckedEntries() {
        // Ids are collected first: leaving check mode empties the checked list.
        List<Long> ids = new ArrayList<Long>();
        for (Integer position : mAdapter.getCheckedItemPositions()) {
            ids.add(mAdapter.getItem(position).getId());
        }
        for (Long id : ids) {
            mVocabularyManager.deleteVocabularyEntry(id);
        }
        mAdapter.setCheckboxVisible(false);
        Toast.makeText(this, R.string.msg_success_delete, Toast.LENGTH_SHORT).show();

        loadLanguagePairs();
    }

    /**
     * Signed-in users only. The uploaded words are marked so the next sync leaves them out until
     * they change again.
     */
    private void uploadVocabulary() {
        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        if (!session.isSignedIn()) {
            Toast.makeText(this, R.string.msg_available_for_signin_user, Toast.LENGTH_SHORT).show();
            return;
        }

        final List<Vocabulary> entries = mVocabularyManager.getVocabularyEntryListToUpload();
        if (entries.isEmpty()) {
            Toast.makeText(this, R.string.msg_vocabulary_up_to_date, Toast.LENGTH_SHORT).show();
            return;
        }

        User user = session.getUser(getApplicationContext());
        VocabularySvcApi vocabularySvc = VocabularySvc.init(getApplicationContext(),
                AndroidUtil.getSecuredServiceUrl(getApplicationContext()));
        vocabularySvc.uploadVocabularyEntries(user.getId(), user.getUsername(),
                user.getUserDevice().getDeviceId(), entries).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                // The database is closed once the activity is gone.
                if (isFinishing()) {
                    return;
                }
                if (response.isSuccess()) {
                    for (Vocabulary vocabulary : entries) {
                        mVocabularyManager.updateUploaded(vocabulary.getId(), true);
                    }
                    Toast.makeText(MyVocabularyActivity.this,
                            getString(R.string.msg_vocabulary_uploaded, entries.size()), Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "*** RetrofitError: " + response.code() + " - " + response.message());
                    Toast.makeText(MyVocabularyActivity.this, R.string.msg_fail_upload_vocabulary,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                if (!isFinishing()) {
                    Toast.makeText(MyVocabularyActivity.this, R.string.msg_fail_upload_vocabulary,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    VocabularyAdapter.OnItemClickListener mItemClickListener = new VocabularyAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            if (mAdapter.isCheckboxVisible()) {
                mAdapter.setCheckboxChecked(position, !mAdapter.getItem(position).isChecked());
            }
        }

        @Override
        public void onStarredButtonClick(View button, int position, boolean isChecked) {
            Vocabulary vocabulary = mAdapter.getItem(position);
            mVocabularyManager.updateStarred(vocabulary.getId(), isChecked);
            vocabulary.setStarred(isChecked);
        }

        @Override
        public void onCheckboxClick(View button, int position, boolean isChecked) {
            // The adapter keeps the checked positions itself.
        }
    };

    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (mHasMore && dy > 0 && !recyclerView.canScrollVertically(1)) {
                loadMore();
            }
        }
    };

    AdapterView.OnItemSelectedListener mLanguagePairSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LanguagePair pair = mLanguagePairs.get(position);
            if (pair != mLanguagePair) {
                mLanguagePair = pair;
                loadList();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            loadList();
        }
    };
}
