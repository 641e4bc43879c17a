/*
 * Shows the signed-in user's chat list with a search filter, swipe-to-hide, a first-run welcome
 * screen with a start button, and an optional splash when opened from a push. Chats are fetched in
 * the background by a loader started on every resume and on chat or message events arriving in
 * handleMessage. onLoadFinished stores them in mChats, and updateAdapter passes them through
 * filter with the current search text before handing them to ChatsAdapter. A per-user "started"
 * preference decides between the welcome view and the list, and whether the add item and profile
 * icon appear. Presenter subscription lasts from onResume to onPause.
 */
package me.vallavel.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import me.vallavel.R;
import me.vallavel.adapter.HolderAdapter;
import me.vallavel.api.DataFacade;
import me.vallavel.app.MsgxApplication;
import me.vallavel.gcm.GcmRegister;
import me.vallavel.model.Chat;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxServiceHelper;
import me.vallavel.utils.Const;
import me.vallavel.utils.DateUtils;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.StringUtils;
import me.vallavel.utils.Utils;
import me.vallavel.widget.IMEActionDoneListener;
import me.vallavel.widget.MaskImageView;
import me.vallavel.widget.SimpleAnimatorListener;
import me.vallavel.widget.SwipeListView;

public class MainActivity extends BaseActivity implements View.OnClickListener
        , LoaderManager.LoaderCallbacks<List<Chat>>, AdapterView.OnItemClickListener
        , SwipeListView.OnRemoveCallback, Handler.Callback, TextWatcher {

    /**
     * Milliseconds the splash stays up before mSplashRunnable fades it out; postDelayed takes
     * milliseconds, so 2000 is two seconds.
     */
    private static final int SPLASH_DURATION = 2000;
    /**
     * Fade length in milliseconds shared by the splash, the footer, the welcome layout and the
     * start button.
     */
    private static final int ANIMATION_DURATION = 300;

    private ChatsAdapter mAdapter;

    private EditText mSearchInput;
    private View mClearBtn;
    private View mSearchIcon;

    private View mWelcomeLayout;
    private Button mStartButton;

    private View mListLayout;

    /**
     * Unfiltered chats from the last finished load, null until then; filter derives the adapter's
     * rows from it, and onRemove edits it directly.
     */
    private List<Chat> mChats;

    private User mUser;

    private View mSplashView;

    /**
     * Bound to the looper of the thread that constructs the activity; used only to post and cancel
     * the splash timeout.
     */
    private final Handler mHandler = new Handler();

    /**
     * Fades the splash out once SPLASH_DURATION has passed; onDestroy removes it so it cannot run
     * after the activity is gone.
     */
    private Runnable mSplashRunnable = new Runnable() {
        @Override
        public void run() {
            setSplashVisible(false, true);
        }
    };

    public static void start(Activity activity) {
        start(activity, null);
    }

    /**
     * Both flags together make the new MainActivity the root of a fresh task and finish the
     * activities the task already held; bundle extras such as "from_push" reach onCreate through
     * getIntent.
     */
    public static void start(Activity activity, Bundle bundle) {
        Intent startIntent = new Intent(activity, MainActivity.class);
        if (bundle != null) {
            startIntent.putExtras(bundle);
        }
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(startIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GcmRegister.registerIfNeeded();

        // mUser must be set before the rest of onCreate, since the title, the nickname
        // substitutions, isStarted and row binding all read it.
        mUser = UserController.getInst().getUser();

        setContentView(R.layout.activity_main);

        setCenterTitle(mUser.getUsernameWithPostfix());

        mSplashView = findViewById(R.id.layout_splash);
        // The splash starts hidden and the application-wide splash flag is cleared; only a push
        // launch shows it further down.
        setSplashVisible(false, false);

        mStartButton = (Button) findViewById(R.id.btn_start);
        mStartButton.setOnClickListener(this);

        SwipeListView listView = (SwipeListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setRemoveCallback(this);

        // The search field is a list header, so it scrolls with the chats; passing false for
        // selectable keeps taps on it out of onItemClick.
        View header = getLayoutInflater().inflate(R.layout.layout_search_input, null);
        listView.addHeaderView(header, null, false);
        mAdapter = new ChatsAdapter(this);
        listView.setAdapter(mAdapter);

        mWelcomeLayout = findViewById(R.id.layout_welcome);
        mListLayout = findViewById(R.id.layout_list);

        mSearchIcon = header.findViewById(R.id.ic_search);
        mClearBtn = header.findViewById(R.id.btn_clear);
        mClearBtn.setOnClickListener(this);

        mSearchInput = (EditText) header.findViewById(R.id.search_input);
        mSearchInput.addTextChangedListener(this);
        mSearchInput.setHint(LangManager.getText(R.string.search_placeholder));
        // On the keyboard's done action, focus moves to the list layout and the keyboard closes,
        // while the typed query stays applied.
        mSearchInput.setOnEditorActionListener(new IMEActionDoneListener() {
            @Override
            public void onActionDone(View view) {
                mListLayout.requestFocus();
                Utils.hideKeyboard(mSearchInput);
            }
        });

        // The footer HTML is an optional localized string; when it is empty the footer WebView is
        // left untouched. "%%nickname%%" is replaced by the username, so "Hi %%nickname%%" becomes
        // "Hi u1" for username u1.
        String footerString = LangManager.getText(R.string.chat_list_footer_html).toString();
        if (!TextUtils.isEmpty(footerString)) {
            footerString = footerString.replace("%%nickname%%", mUser.username);
            final WebView footerView = (WebView) findViewById(R.id.footer_view);
            footerView.setVisibility(View.VISIBLE);
            footerView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    footerView.animate().alpha(1).setDuration(ANIMATION_DURATION).start();
                }
            });
            footerView.loadDataWithBaseURL(null, footerString, "text/html", "UTF-8", null);
            // Alpha drops to 0 right after the load is queued, and onPageFinished fades it back to
            // 1, so the footer appears only after its HTML has rendered.
            footerView.setAlpha(0);
        }

        String welcomeString = LangManager.getText(R.string.start_screen_html).toString();
        if (!TextUtils.isEmpty(welcomeString)) {
            welcomeString = welcomeString.replace("%%nickname%%", mUser.username);
            WebView welcomeView = (WebView) findViewById(R.id.welcome_view);
            welcomeView.setVisibility(View.VISIBLE);
            welcomeView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The welcome layout and the start button fade in together once the welcome
                    // HTML has finished loading.
                    mWelcomeLayout.animate().alpha(1).setDuration(ANIMATION_DURATION).start();
                    mStartButton.animate().alpha(1).setDuration(ANIMATION_DURATION).start();
                }

            });
            welcomeView.loadDataWithBaseURL(null, welcomeString, "text/html", "UTF-8", null);
            mWelcomeLayout.setAlpha(0);
            mStartButton.setAlpha(0);
        }

        // All three states start hidden; onLoadFinished picks the visible one once chats arrive,
        // so nothing shows before the data is known.
        mStartButton.setVisibility(View.GONE);
        mWelcomeLayout.setVisibility(View.GONE);
        mListLayout.setVisibility(View.GONE);

        Bundle args = getIntent().getExtras();
        // Only a "from_push" extra set to true shows the splash; missing extras or a false value
        // skip it.
        boolean fromPush = args != null && args.getBoolean("from_push", false);

        if (fromPush) {
            setSplashVisible(true, false);
            mHandler.postDelayed(mSplashRunnable, SPLASH_DURATION);
        }
    }

    /**
     * Updates the application-wide flag first, then the view. With animate, the view is made
     * visible at the opposite alpha and faded to the target; a hide sets GONE only when the fade
     * ends, so the view stays visible while fading out.
     */
    private void setSplashVisible(final boolean visible, boolean animate) {
        MsgxApplication.getInstance().setSplashVisibleFlag(visible);

        if (animate) {
            mSplashView.setAlpha(visible ? 0 : 1);
            mSplashView.setVisibility(View.VISIBLE);
            mSplashView.animate().alpha(visible ? 1 : 0).setDuration(ANIMATION_DURATION)
                    .setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mSplashView.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }).start();
        } else {
            mSplashView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads, which covers events that arrived while paused and so never reached
        // handleMessage.
        Presenter.getInst().subscribe(this);
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the application-wide splash flag even if the splash is still showing, and cancels
        // any pending timeout so mSplashRunnable does not touch this activity's views after
        // destroy.
        setSplashVisible(false, false);
        mHandler.removeCallbacks(mSplashRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        boolean isStarted = isStarted();

        boolean isCreated = super.onCreateOptionsMenu(menu);

        // The add item and the profile navigation icon appear only after the user has pressed
        // start; onClick calls invalidateOptionsMenu so this runs again and shows them.
        menu.findItem(R.id.menu_add).setVisible(isStarted);
        setNavigationIconVisible(isStarted);

        return isCreated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(this, ProfileActivity.class));
                isHandled = true;
                break;
            case R.id.menu_add:
                startActivity(new Intent(this, SearchActivity.class));
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    /**
     * The key is the username followed by "started", for example "u1started", so each account
     * keeps its own first-run state; it defaults to false.
     */
    private boolean isStarted() {
        return PreferencesManager.getInst().get(mUser.username + "started", false);
    }

    /**
     * initLoader does not start an AsyncTaskLoader by itself, so forceLoad runs on every call.
     * Loader id 0 is reused, so a repeated call reloads the same loader instead of creating
     * another; initLoader also hands a loader kept over a configuration change to this activity.
     */
    private void load() {
        final LoaderManager manager = getSupportLoaderManager();
        assert manager != null;
        Loader loader = manager.initLoader(0, null, this);
        assert loader != null;
        loader.forceLoad();
    }

    @Override
    public Loader<List<Chat>> onCreateLoader(int id, Bundle args) {
        // loadInBackground runs off the main thread; the AsyncTaskLoader delivers its result to
        // onLoadFinished on the main thread.
        return new AsyncTaskLoader<List<Chat>>(this) {
            @Override
            public List<Chat> loadInBackground() {
                return DataFacade.getChats();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Chat>> loader, List<Chat> data) {
        // The adapter count is read after updateAdapter has set the filtered data. Not started
        // shows the start button and welcome; started with rows shows only the list; started with
        // no rows to show falls back to the welcome layout.
        mChats = data;
        updateAdapter();

        boolean isStarted = isStarted();
        mStartButton.setVisibility(isStarted ? View.GONE : View.VISIBLE);
        mListLayout.setVisibility(isStarted && mAdapter.getCount() != 0 ? View.VISIBLE : View.GONE);
        mWelcomeLayout.setVisibility(!isStarted || mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<Chat>> loader) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit refilters the current mChats synchronously without reloading; empty text
        // shows the search icon, any text shows the clear button instead.
        boolean isEmpty = TextUtils.isEmpty(s);
        mClearBtn.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        mSearchIcon.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        updateAdapter();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Case-insensitive substring match on chat.title. An empty query returns the same list object
     * unfiltered; a non-empty query with a null or empty list returns null; chats with a null or
     * empty title never match. With query "Te", titles "team" and "Tea" stay and "chat" is
     * dropped.
     */
    private List<Chat> filter(List<Chat> chats, String query) {
        List<Chat> filtered = null;

        if (!TextUtils.isEmpty(query)) {
            if (chats != null && chats.size() != 0) {
                filtered = new ArrayList<>();
                for (Chat chat : chats) {
                    if (!TextUtils.isEmpty(chat.title) && chat.title.toLowerCase().contains(query.toLowerCase())) {
                        filtered.add(chat);
                    }
                }
            }
        } else {
            filtered = chats;
        }

        return filtered;
    }

    @Override
    public void onRemove(int position) {
        Chat chat = mAdapter.getItem(position);
        MsgxServiceHelper.hideChat(chat);
        mChats.remove(chat);
        updateAdapter();
    }

    /**
     * Always filters the full mChats with the live search text, so new loads and removals keep the
     * current query applied.
     */
    private void updateAdapter() {
        mAdapter.setData(filter(mChats, mSearchInput.getText().toString()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Chat chat = mAdapter.getItem(position);
        // Only the chat id is passed on; ChatActivity receives the id, not the Chat object.
        ChatActivity.startActivity(this, chat.id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                // Setting null text fires onTextChanged, which refilters with an empty query and
                // swaps the icons back.
                mSearchInput.setText(null);
                break;
            case R.id.btn_start:
                // Stores the per-user flag read by isStarted, then switches views as
                // onLoadFinished would for a started user; invalidateOptionsMenu reruns
                // onCreateOptionsMenu so the add item and profile icon appear.
                PreferencesManager.getInst().put(mUser.username + "started", true);
                mStartButton.setVisibility(View.GONE);
                mWelcomeLayout.setVisibility(mAdapter.getCount() != 0 ? View.GONE : View.VISIBLE);
                mListLayout.setVisibility(mAdapter.getCount() != 0 ? View.VISIBLE : View.GONE);
                invalidateOptionsMenu();
                break;
        }
    }

    private void setNavigationIconVisible(boolean visible) {
        if (visible) {
            getToolbar().setNavigationIcon(R.drawable.ic_action_profile);
        } else {
            getToolbar().setNavigationIcon(null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Chat and message events reload from the data source; an avatar update only redraws the
        // rows. Returning false does not claim the message.
        switch (msg.what) {
            case Const.BROADCAST.CHAT_ADDED:
            case Const.BROADCAST.CHAT_UPDATE:
            case Const.BROADCAST.MESSAGE_ADDED:
            case Const.BROADCAST.MESSAGE_UPDATE:
                load();
                break;
            case Const.BROADCAST.AVATAR_UPDATE:
                mAdapter.notifyDataSetChanged();
                break;
        }
        return false;
    }

    /**
     * Rows use chat ids as item ids, and hasStableIds reports them as stable, so the ListView can
     * match rows to chats across setData calls.
     */
    private class ChatsAdapter extends HolderAdapter<Chat, ChatsAdapter.ViewHolder> {

        public ChatsAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        protected ViewHolder onCreateViewHolder(LayoutInflater inflater) {
            return new ViewHolder(inflater.inflate(R.layout.item_chat, null));
        }

        @Override
        protected void bindViewHolder(ViewHolder holder, int position) {
            Chat chat = getItem(position);

            holder.titleView.setText(StringUtils.capitalize(chat.title));
            // The avatar view gets a gray color before the URL is set; the second argument to
            // setUrl is passed as 0.
            holder.chatImageView.setColor(getResources().getColor(R.color.color_gray));
            holder.chatImageView.setUrl(chat.getAvatar(), 0);

            me.vallavel.model.Message lastMessage = chat.lastMessage;

            if (lastMessage != null) {
                holder.messageView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);

                // Image messages show the localized photo string instead of their text. The result
                // is parsed as HTML, so "a &amp; b" shows as "a & b", and then the whole range
                // gets the no-underline span and a gray color.
                String msgText = lastMessage.isImage() ? getString(R.string.photo) : lastMessage.text;

                Spanned spanned = Html.fromHtml(msgText);
                SpannableString text = new SpannableString(spanned);

                text.setSpan(new NoUnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#8e8e8e")), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.messageView.setText(text);
                // Bold text and the unread badge appear only when unreadCount is non-zero; the
                // badge text is still set when the badge is hidden.
                holder.messageView.setTypeface(null, chat.unreadCount == 0 ? Typeface.NORMAL : Typeface.BOLD);
                holder.unreadView.setVisibility(chat.unreadCount == 0 ? View.GONE : View.VISIBLE);
                holder.unreadView.setText(String.valueOf(chat.unreadCount));

                // The delivery status icon shows only when the last message was sent by the
                // signed-in user, compared by username.
                if (lastMessage.username.equals(mUser.username)) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setImageResource(lastMessage.getStatusIcon());
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }

                // The camera icon is set or cleared on every bind, since a row view can be bound
                // again for a different chat.
                if (lastMessage.isImage()) {
                    holder.messageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_small, 0, 0, 0);
                } else {
                    holder.messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                holder.dateView.setText(DateUtils.formatChatDate(lastMessage.created));
            } else {
                // Chats with no last message show only title and avatar; every optional view is
                // hidden here because the row may have been bound earlier to a chat that had a
                // message.
                holder.statusView.setVisibility(View.GONE);
                holder.unreadView.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
                holder.messageView.setVisibility(View.GONE);
            }
        }

        public class ViewHolder extends HolderAdapter.ViewHolder {
            TextView titleView;
            TextView messageView;
            TextView dateView;
            TextView unreadView;
            MaskImageView chatImageView;

            ImageView statusView;

            public ViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.chat_title);
                messageView = (TextView) itemView.findViewById(R.id.text_view);
                dateView = (TextView) itemView.findViewById(R.id.date_view);
                chatImageView = (MaskImageView) itemView.findViewById(R.id.chat_image);
                statusView = (ImageView) itemView.findViewById(R.id.status_view);
                unreadView = (TextView) itemView.findViewById(R.id.unread_count);
            }
        }

        /**
         * Extends UnderlineSpan but turns underlining off in the paint, so text covered by it,
         * such as links parsed from the message HTML, is drawn without an underline.
         */
        private class NoUnderlineSpan extends UnderlineSpan {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }

    }
}
