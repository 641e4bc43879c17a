/*
 * Shows the profile of the user named by the "username" intent extra. onCreate registers with
 * Presenter, binds the header views and list, then calls load. load shows progress and starts
 * loader 0, which fetches the user with the stored token on a background thread. onLoadFinished
 * hides progress and then fills the avatar, name, last-seen time and the info rows, or shows a
 * connection toast. handleMessage refreshes the avatar when an avatar-update message names this
 * user, and onDestroy unregisters from Presenter.
 */
package me.vallavel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendevia.asyncmvp.core.Presenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.vallavel.R;
import me.vallavel.adapter.IListItem;
import me.vallavel.adapter.ListItemAdapter;
import me.vallavel.api.RestApiClient;
import me.vallavel.imageloader.AsyncImageView;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.Const;
import me.vallavel.utils.DateUtils;
import me.vallavel.utils.L;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.StringUtils;

public class UserActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<User>, Handler.Callback {

    private UserInfoAdapter mAdapter;
    private AsyncImageView mAvatarView;
    private TextView mUsernameView, mLastSeenView;
    private ProgressBar mProgressView;
    
    /**
     * The username extra is required: handleMessage and the loader both read it and call methods
     * on it.
     */
    public static void start(Context context, String username) {
        Intent i = new Intent(context, UserActivity.class);
        i.putExtra("username", username);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is undone in onDestroy. Without that, the finished activity would stay
        // registered.
        Presenter.getInst().subscribe(this);
        setContentView(R.layout.activity_user);
        setDisplayHomeAsUpEnabled(true);
        // This must follow setContentView, because the centred title view is only found when the
        // layout is set.
        setCenterTitle(R.string.profile_external_title);

        mAvatarView = (AsyncImageView) findViewById(R.id.profile_image_view);
        mUsernameView = (TextView) findViewById(R.id.username_view);
        mLastSeenView = (TextView) findViewById(R.id.last_seen_view);
        mProgressView = (ProgressBar) findViewById(R.id.progress_view);
        
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter = new UserInfoAdapter(this));

        // load is the only caller that starts the fetch. Calling it again restarts the same loader
        // with a fresh request.
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // avatar of a user was updated
            case Const.BROADCAST.AVATAR_UPDATE:
                String username = getIntent().getExtras().getString("username");
                // The comparison is made on the username, so a message for another user, or a null
                // obj, leaves the avatar alone.
                if (username.equals(msg.obj)) {
                    mAvatarView.setUrl(User.getAvatarUrl(username));
                }
                break;
        }
        // Returning false tells the Handler the message is not consumed, so its own handleMessage
        // still runs.
        return false;
    }

    public void load() {
        // The progress bar is hidden in onLoadFinished for both success and failure.
        mProgressView.setVisibility(View.VISIBLE);

        final LoaderManager loaderManager = getSupportLoaderManager();
        assert loaderManager != null;
        // Reuses loader id 0 if it exists, and initLoader hands one kept over a configuration
        // change to this activity. forceLoad then always fetches again instead of relying on a
        // cached result.
        Loader<User> loader = loaderManager.initLoader(0, null, this);
        assert loader != null;
        loader.forceLoad();
    }

    @Override
    public Loader<User> onCreateLoader(int i, Bundle bundle) {
        return new AsyncTaskLoader<User>(this) {
            @Override
            public User loadInBackground() {
            	// The username is read on the loader thread from the activity's intent, not passed
            	// in through the loader arguments.
            	String username = getIntent().getExtras().getString("username"); 
                User user;
                try {
                    user = RestApiClient.getUserInfo(username,
                            UserController.getInst().getToken());
                } catch (Exception e) {
                    // Any exception is logged and turned into null. onLoadFinished then shows the
                    // connection-error toast.
                    L.e(e);
                    user = null;
                }
                return user;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<User> userLoader, User user) {
        mProgressView.setVisibility(View.GONE);

        if (user != null) {
            mAvatarView.setUrl(User.getAvatarUrl(user.username));
            mUsernameView.setText(StringUtils.capitalize(user.username));

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // The server's lastSeen text is parsed by DateUtils, then reformatted as
            // day/month/year and 24-hour time.
            String lastSeen = sdf.format(DateUtils.parseDate(user.lastSeen));
            mLastSeenView.setText(LangManager
                    .getText(R.string.last_seen_text) + " " + lastSeen);

            // The list gets fresh rows on every successful load, so a reload replaces the rows
            // rather than adding to them.
            mAdapter.setData(getItems(user));
        } else {
            Toast.makeText(this, R.string.error_check_connection,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the rows in order: a localized description row first, then one row per optional
     * entry, with the key as its title. The entries follow the map's iteration order. An empty
     * description and a null map give an empty list.
     */
    private List<IListItem> getItems(User user) {
        List<IListItem> items = new ArrayList<IListItem>();
        if (!TextUtils.isEmpty(user.description)) {
            items.add(new InfoItem(
                            LangManager.getText(R.string.profile_description).toString(),
                            user.description));
        }
        if (user.optional != null) {
            for (String key : user.optional.keySet()) {
                items.add(new InfoItem(key, user.optional.get(key)));
            }
        }
        return items;
    }

    /**
     * This adapter has exactly one row type, InfoItem.
     */
    private class UserInfoAdapter extends ListItemAdapter {

        /**
         * Adapter view types must lie in 0 to VIEW_TYPE_COUNT minus 1, so this 0 stays valid only
         * while the count is at least 1.
         */
        public static final int VIEW_TYPE_INFO = 0;
        public static final int VIEW_TYPE_COUNT = 1;

        public UserInfoAdapter(Context context) {
            super(context);
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

    }

    @Override
    public void onLoaderReset(Loader<User> userLoader) {

    }

    private class InfoItem implements IListItem {

        private String title;
        private String value;

        public InfoItem(String title, String value) {
            this.title = title;
            this.value = value;
        }

        @Override
        public int getType() {
            return UserInfoAdapter.VIEW_TYPE_INFO;
        }

        @Override
        public View getView(LayoutInflater inflater, View view) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_user_info, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.titleView.setText(title);
            holder.valueView.setText(value);
            return view;
        }

        private class ViewHolder {

            TextView titleView, valueView;

            public ViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.title_view);
                valueView = (TextView) view.findViewById(R.id.value_view);
            }

        }

    }
}
