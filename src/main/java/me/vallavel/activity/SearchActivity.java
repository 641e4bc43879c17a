/*
 * Lets the user search chats and pin one from the results. Typing runs AutoCompleteAdapter's
 * filter, which fetches suggestion titles from the REST API. Picking a suggestion, pressing the
 * IME done action or tapping clear calls search, which starts a SearchTask whose results fill the
 * list through SearchAdapter. mQuery holds the latest requested query, and a finished task applies
 * its results only while its own query still matches it. Tapping a result pins that chat and sets
 * mChatPinned, after which a CHAT_ADDED message in handleMessage opens the chat and closes this
 * screen.
 */
package me.vallavel.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendevia.asyncmvp.core.Presenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.vallavel.R;
import me.vallavel.adapter.HolderAdapter;
import me.vallavel.api.RestApiClient;
import me.vallavel.model.Chat;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxServiceHelper;
import me.vallavel.utils.Const;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.StringUtils;
import me.vallavel.utils.Utils;
import me.vallavel.widget.IMEActionDoneListener;
import me.vallavel.widget.MaskImageView;

public class SearchActivity extends BaseActivity implements Handler.Callback, TextWatcher, View.OnClickListener {

    private TextView mRecommendedTextView;
    private View mSearchIcon;
    private ImageButton mClearBtn;
    private AutoCompleteTextView mSearchInput;
    private View mProgressView;
    private View mEmptyView;
    private SearchAdapter mSearchAdapter;
    private AutoCompleteAdapter mAutoCompleteAdapter;
    /**
     * Last query handed to search; search skips a repeat of it, and SearchTask compares against it
     * to drop results that are out of date.
     */
    private String mQuery;
    /**
     * While false, CHAT_ADDED messages are ignored; nothing here resets it, so after one tap the
     * next CHAT_ADDED opens whichever chat that message carries.
     */
    private boolean mChatPinned;

    private AdapterView.OnItemClickListener mAutoCompleteItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Utils.hideKeyboard(mSearchInput);
            mSearchInput.clearFocus();
            // The field shows the chosen suggestion before the search runs; if it equals mQuery,
            // search does nothing.
            mSearchInput.setText(mAutoCompleteAdapter.getItem(position));
            search(mAutoCompleteAdapter.getItem(position));
        }
    };

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list header takes position 0
            Chat chat = mSearchAdapter.getItem(position - 1);
            // Pinning only asks the service; the chat is opened later, when handleMessage receives
            // CHAT_ADDED with the flag set below.
            MsgxServiceHelper.pinChat(chat);
            mChatPinned = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribing here is paired with the unsubscribe in onDestroy.
        Presenter.getInst().subscribe(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setDisplayHomeAsUpEnabled(true);
        setCenterTitle(R.string.search_screen_title);
        final View headerView = getLayoutInflater().inflate(R.layout.header_recommended, null);
        mRecommendedTextView = (TextView) headerView.findViewById(R.id.text_recommended);
        mProgressView = findViewById(R.id.progress_view);
        mEmptyView = findViewById(R.id.empty_view);
        mSearchIcon = findViewById(R.id.ic_search);
        mClearBtn = (ImageButton) findViewById(R.id.btn_clear);
        mClearBtn.setOnClickListener(this);

        ListView listView = (ListView) findViewById(android.R.id.list);
        // Passing false makes the header unselectable, but it still takes list position 0, which
        // is why the list click handler subtracts one.
        listView.addHeaderView(headerView, null, false);
        mSearchInput = (AutoCompleteTextView) findViewById(R.id.search_input);
        mSearchInput.setHint(LangManager.getText(R.string.search_placeholder));
        mSearchInput.setOnEditorActionListener(new IMEActionDoneListener() {
            @Override
            public void onActionDone(View v) {
                mSearchInput.dismissDropDown();
                mSearchInput.clearFocus();
                Utils.hideKeyboard(mSearchInput);
                search(mSearchInput.getText().toString());
            }
        });
        // The adapter is kept in a field so the suggestion click handler can read the chosen item
        // back by position.
        mSearchInput.setAdapter(mAutoCompleteAdapter = new AutoCompleteAdapter(this));
        mSearchInput.requestFocus();
        mSearchInput.addTextChangedListener(this);
        mSearchInput.setOnItemClickListener(mAutoCompleteItemClickListener);
        mSearchAdapter = new SearchAdapter(this);
        listView.setAdapter(mSearchAdapter);
        listView.setOnItemClickListener(mListItemClickListener);
        // The first search uses an empty query; only results for an empty query show the
        // "recommended" header.
        search("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                // Clearing the text makes onTextChanged swap the clear button back to the search
                // icon.
                mSearchInput.setText(null);
                mSearchInput.requestFocus();
                Utils.showKeyboard(mSearchInput);
                // Right after onCreate's search("") this makes no new request, because the query
                // equals mQuery.
                search("");
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final boolean empty = TextUtils.isEmpty(s);
        // The clear button and search icon share one spot: exactly one of them is visible, and
        // INVISIBLE rather than GONE keeps the layout's space.
        mClearBtn.setVisibility(!empty ? View.VISIBLE : View.INVISIBLE);
        mSearchIcon.setVisibility(!empty ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Const.BROADCAST.CHAT_ADDED:
                if (mChatPinned) {
                    ChatActivity.startActivity(this, ((Chat) msg.obj).id);
                    finish();
                }
                break;
        }
        // Returning false leaves the message unhandled as far as the Handler is concerned.
        return false;
    }

    private void search(String query) {
        // A null query always starts a search; a non-null one equal to mQuery does nothing, so
        // repeated done presses don't refetch.
        if (query == null || !query.equals(mQuery)) {
            // Old results are cleared and the spinner is shown until the matching task finishes.
            mSearchAdapter.setData(null);
            mProgressView.setVisibility(View.VISIBLE);
            mRecommendedTextView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mQuery = query;
            new SearchTask(query).execute();
        }
    }

    private class SearchAdapter extends HolderAdapter<Chat, SearchAdapter.ViewHolder> {

        public SearchAdapter(Context context) {
            super(context);
        }

        @Override
        protected SearchAdapter.ViewHolder onCreateViewHolder(LayoutInflater inflater) {
            return new ViewHolder(inflater.inflate(R.layout.item_search, null));
        }

        @Override
        protected void bindViewHolder(SearchAdapter.ViewHolder holder, int position) {
            Chat chat = getItem(position);
            holder.titleView.setText(chat.title);
            holder.chatImageView.setUrl(chat.getAvatar(), R.drawable.ic_stub_avatar);
        }

        class ViewHolder extends HolderAdapter.ViewHolder {
            MaskImageView chatImageView;
            TextView titleView;

            public ViewHolder(View view) {
                super(view);
                chatImageView = (MaskImageView) view.findViewById(R.id.chat_image_view);
                titleView = (TextView) view.findViewById(R.id.chat_title);
            }
        }
    }

    /**
     * Suggestion list for the input field, backed by mData, not by ArrayAdapter's own storage.
     */
    private class AutoCompleteAdapter extends ArrayAdapter<String> {
        /**
         * Null until the filter first publishes, and null again when the constraint is null;
         * getCount then reports zero.
         */
        private List<String> mData;

        public AutoCompleteAdapter(Context context) {
            // No list goes to the super constructor, because getCount and getItem are overridden
            // to read mData.
            super(context, R.layout.item_autocomplete, android.R.id.text1);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public Filter getFilter() {
            // The Filter runs performFiltering on its own worker thread, so the blocking API call
            // there stays off the UI thread; publishResults runs on the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // For a null constraint, values stay null, so mData becomes null and the
                    // dropdown is empty.
                    if (constraint != null) {
                        List<String> list = autocomplete(constraint.toString());
                        filterResults.values = list;
                        filterResults.count = list.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mData = (List<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        private List<String> autocomplete(String query) {
            List<String> list;
            try {
                // Only chat titles become suggestions, so choosing one searches by that title.
                Chat[] chats = RestApiClient.searchChatSuggest(query, UserController.getInst().getToken());
                list = new ArrayList<String>(chats.length);
                for (Chat chat : chats) {
                    list.add(chat.title);
                }
            } catch (Exception e) {
                list = new ArrayList<String>();
            }
            return list;
        }
    }

    /**
     * Fetches full search results in the background; the query is captured at construction so
     * onPostExecute can tell whether it is still current.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<Chat>> {
        private String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected List<Chat> doInBackground(Void... params) {
            // Stays null on any failure and is then passed to setData, as search does before a
            // request.
            List<Chat> chats = null;
            try {
                chats = RestApiClient.searchChat(query, UserController.getInst().getToken());
            } catch (IOException e) {
                // doInBackground runs on a worker thread, so the toast is posted to the UI thread.
                // Exceptions other than IOException are dropped without a message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchActivity.this, R.string.error_check_connection, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ignored) {
            }
            return chats;
        }

        @Override
        protected void onPostExecute(List<Chat> chats) {
            super.onPostExecute(chats);
            // Results for an outdated query are ignored. For example, if "ab" and then "abc" are
            // searched and the "ab" task finishes last, mQuery is "abc", so its list is dropped
            // and the spinner stays until the "abc" task is done.
            if (StringUtils.equalsString(query, mQuery)) {
                mSearchAdapter.setData(chats);
                boolean empty = TextUtils.isEmpty(mQuery);
                int size = mSearchAdapter.getCount();
                mProgressView.setVisibility(View.GONE);
                // The header shows only for the empty query with results: startup returning 5
                // chats shows it, while a typed query returning 5 hides it.
                mRecommendedTextView.setVisibility(size != 0 && empty ? View.VISIBLE : View.GONE);
                // The empty view also shows after a failed request, because the list is then
                // empty.
                mEmptyView.setVisibility(size != 0 ? View.GONE : View.VISIBLE);
            }
        }
    }
}
