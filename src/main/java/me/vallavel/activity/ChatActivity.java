/*
 * Shows one chat's messages, sends typed text and picked images through MsgxServiceHelper, and
 * pages older messages in as the user scrolls to the top of the list. The chat is looked up once
 * in onCreate from the "chat_id" extra. Pages come from a single loader with id 0 whose anchor is
 * the adapter's first message, and onLoadFinished shifts the selection by the page size so the
 * rows in view stay put. Live changes reach handleMessage after the Presenter subscription and are
 * filtered by chat id. Long-pressing messages drives an ActionMode that deletes or copies the
 * selection.
 */
package me.vallavel.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zendevia.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import me.vallavel.R;
import me.vallavel.adapter.MessagesAdapter;
import me.vallavel.api.DataFacade;
import me.vallavel.database.TableChats;
import me.vallavel.imageloader.AsyncImageView;
import me.vallavel.imageloader.ImageFetcher;
import me.vallavel.imageloader.ImageRequest;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxServiceHelper;
import me.vallavel.utils.ClipboardUtils;
import me.vallavel.utils.CollectionUtils;
import me.vallavel.utils.Const;
import me.vallavel.utils.ImagePicker;
import me.vallavel.utils.StringUtils;
import me.vallavel.widget.TypingTextView;

public class ChatActivity extends BaseActivity implements
        View.OnClickListener, ImagePicker.OnImagePickListener,
        LoaderManager.LoaderCallbacks<List<Message>>, AbsListView.OnScrollListener, Handler.Callback {

    private MessagesAdapter mAdapter;
    private EditText mMessageInput;
    private ListView mListView;
    private Button mSendButton;
    private TypingTextView mTypingView;
    private AsyncImageView mProfileView;
    private ImagePicker mImagePicker;
    private User mUser;
    private Chat mChat;

    /**
     * True from the loader's onForceLoad until onLoadFinished; onScroll checks it so repeated
     * scroll callbacks at the top do not restart a load that is still running.
     */
    boolean mLoading = false;
    /**
     * Non-null only while the selection mode is on screen; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode;

    /**
     * Puts the id under "chat_id", the same key onCreate reads and InitActivity uses for push
     * notifications.
     */
    public static void startActivity(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chat_id", chatId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setDisplayHomeAsUpEnabled(true);
        mImagePicker = new ImagePicker(this);
        mImagePicker.setImagePickListener(this);

        // Falls back to -1 when the extra is absent, and that value is then passed to getChat as
        // it is.
        long chatId = getIntent().getLongExtra("chat_id", -1);
        mUser = UserController.getInst().getUser();
        mChat = TableChats.getInstance().getChat(chatId);

        setCenterTitle(StringUtils.capitalize(mChat.title));
        mSendButton = (Button) findViewById(R.id.btn_send);
        mSendButton.setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        mMessageInput = (EditText) findViewById(R.id.message_input);
        mMessageInput.addTextChangedListener(mInputWatcher);

        // The typing line is inflated without a parent so it can be added as a list footer, which
        // keeps it below the last message.
        mTypingView = (TypingTextView) getLayoutInflater()
                .inflate(R.layout.layout_typing, null)
                .findViewById(R.id.typing_view);

        mListView = (ListView) findViewById(android.R.id.list);
        // Passing false makes the footer not selectable.
        mListView.addFooterView(mTypingView, null, false);

        mAdapter = new MessagesAdapter(this, mChat);
        // Avatars beside messages are shown only when the chat's avatars field equals 1.
        mAdapter.setShowAvatars(mChat.avatars == 1);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemCheck(position);
                return true;
            }
        });

        mProfileView = (AsyncImageView) findViewById(R.id.profile_view);
        mProfileView.setUrl(mChat.getAvatar(), R.drawable.ic_stub_avatar);
        mProfileView.setOnClickListener(this);

        // Subscribing lets handleMessage receive broadcasts; onDestroy unsubscribes to balance it.
        Presenter.getInst().subscribe(this);
        final LoaderManager lm = getLoaderManager();
        Loader loader = lm.getLoader(0);
        // A new loader is created only when the loader manager holds none with id 0.
        if (loader == null) {
            lm.initLoader(0, null, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the chat read every time the screen comes back to the foreground.
        MsgxServiceHelper.readChat(mChat);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the picker, which reports a chosen image through onImagePick.
        mImagePicker.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The picker's state is saved here and restored in onRestoreInstanceState.
        mImagePicker.handleOnSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImagePicker.handleOnRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_camera: {
                mImagePicker.performPick();
                break;
            }
            case R.id.btn_send:
                String message = mMessageInput.getText().toString();
                MsgxServiceHelper.sendMessage(mChat.id, message);
                mMessageInput.setText("");
                // Resetting to 0 after clearing the input makes the next typed character send a
                // typing notification at once, because the current time minus 0 exceeds 5000.
                mLastSentTyping = 0;
                break;
            case R.id.profile_view:
                UserActivity.start(this, mChat.title);
                break;
        }
    }

    @Override
    public void onImagePick(Uri uri) {
        MsgxServiceHelper.sendImage(mChat.id, uri);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires only when the first row is visible, no load is pending and the adapter reports
        // more history.
        if (firstVisibleItem == 0 && !mLoading && mAdapter.canLoadElse()) {
            load();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Image fetching pauses during a fling and resumes on any other scroll state, including
        // idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            ImageFetcher.getInstance(this).setPauseWork(true);
        } else {
            ImageFetcher.getInstance(this).setPauseWork(false);
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            // new message
            case Const.BROADCAST.MESSAGE_ADDED: {
                Message message = (Message) msg.obj;
                if (message.chatId == mChat.id) {
                    mAdapter.add(message);
                    // Scrolls to the message just added, which sits at the end of the adapter.
                    mListView.setSelection(mAdapter.getCount() - 1);

                    // Only messages from other users are marked read, and only while the screen is
                    // resumed.
                    if (!message.username.equals(mUser.username) && isActivityResumed()) {
                        MsgxServiceHelper.readMessage(message);
                    }
                }
                break;
            }
            // message updated
            case Const.BROADCAST.MESSAGE_UPDATE:
                if (((Message) msg.obj).chatId == mChat.id) {
                    mAdapter.update((Message) msg.obj);
                }
                break;
            // message deleted
            case Const.BROADCAST.MESSAGE_DELETE:
                if (((Message) msg.obj).chatId == mChat.id) {
                    mAdapter.remove((Message) msg.obj);
                }
                break;
            // avatars changed
            case Const.BROADCAST.AVATAR_UPDATE:
                // An avatar change repaints every message row and reloads the header image.
                mAdapter.notifyDataSetChanged();
                mProfileView.setUrl(new ImageRequest(mChat.getAvatar()).clearView(false));
                break;
            // typing started or stopped
            case Const.BROADCAST.USER_START_TYPING:
            case Const.BROADCAST.USER_STOP_TYPING: {
                // Typing events carry a Bundle holding "chat_id" and "username" rather than a
                // Message.
                Bundle bundle = (Bundle) msg.obj;
                long chatId = bundle.getLong("chat_id");
                String username = bundle.getString("username");
                if (mChat.id == chatId) {
                    setTyping(msg.what == Const.BROADCAST.USER_START_TYPING, username);
                }
                break;
            }
        }
        return false;
    }

    public void load() {
        // Restarting makes onCreateLoader run again, so the anchor id is read fresh from the
        // adapter.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<Message>> onCreateLoader(int id, Bundle args) {
        // -1 asks for the newest page when nothing is shown yet; otherwise the id of the adapter's
        // first item anchors the next page. It is read here, on the main thread that changes the
        // adapter.
        final long msgId = mAdapter.getCount() == 0 ? -1 : mAdapter.getItem(0).id;
        final Loader<List<Message>> loader = new AsyncTaskLoader<List<Message>>(this) {
            @Override
            public List<Message> loadInBackground() {
                return DataFacade.getMessages(mChat.id, msgId);
            }

            @Override
            protected void onForceLoad() {
                super.onForceLoad();
                mLoading = true;
            }
        };
        // The load starts as soon as the loader is created; onForceLoad then sets mLoading.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
        // Position and pixel offset of the top row are captured before the adapter changes so they
        // can be restored.
        final int firstVisible = mListView.getFirstVisiblePosition();
        final int offset;
        if (mListView.getChildAt(0) != null) {
            offset = mListView.getChildAt(0).getTop();
        } else {
            offset = 0;
        }

        // A null result counts as an empty page, which also turns off further loading.
        if (data == null) {
            data = new ArrayList<>();
        }
        mAdapter.addAll(data);
        // A page shorter than 10 is taken as the last one: 7 messages stop paging, 10 allow
        // another load when the top is reached.
        mAdapter.setCanLoadElse(data.size() >= 10);
        mListView.setAdapter(mAdapter);
        // Example: first visible 0 at offset -12 with a 10-message page selects position 10 at
        // -12, the same row as before. On the first page of n messages this selects position n,
        // the footer after the last message, so the chat opens at the bottom.
        mListView.setSelectionFromTop(data.size() + firstVisible, offset);
        mLoading = false;
    }

    @Override
    public void onLoaderReset(Loader<List<Message>> loader) {
    }

    private void onListItemCheck(int position) {
        // Selection is kept by the message's _id, not by list position.
        Message message = mAdapter.getItem(position);
        mAdapter.toggleSelection(message._id);

        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            mActionMode = startSupportActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && mActionMode != null) {
            // Finishing leads to onDestroyActionMode, which clears the adapter's selection and the
            // field.
            mActionMode.finish();
        }

        // The title shows how many messages are selected.
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(mAdapter.getSelectedCount()));
        }
    }

    private TextWatcher mInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The send button is enabled only while the input holds text.
            mSendButton.setEnabled(s.length() > 0);
            // send a typing notification at most once every 5 seconds
            if (System.currentTimeMillis() - mLastSentTyping > 5000L) {
                MsgxServiceHelper.sendTyping(mChat.id);
                // The time is stored after sending; with keystrokes at 0s, 3s and 6s,
                // notifications go out at 0s and 6s.
                mLastSentTyping = System.currentTimeMillis();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Time in milliseconds of the last typing notification; 0 means none since the last send.
     */
    private long mLastSentTyping = 0;

    private void setTyping(boolean typing, String username) {
        if (typing) {
            String text = getString(R.string.typing, username);
            // Animates only the last two characters; a text of 12 characters animates the range 10
            // to 12.
            mTypingView.startAnimateText(text, text.length() - 2, text.length());
        } else {
            mTypingView.stopAnimateText();
            mTypingView.setText("");
        }
    }

    /**
     * Drives the selection menu: delete asks for confirmation, copy joins the messages' clip text.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_selection_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            // Ids are sorted, so deletions and copied lines follow id order.
            final List<Long> selectedItems = CollectionUtils.asSortedList(mAdapter.getSelectedItemIds());
            final int selectedCount = selectedItems.size();
            switch (menuItem.getItemId()) {
                case R.id.menu_item_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    // The plural form is chosen by the number of selected messages.
                    String message = getResources().getQuantityString(R.plurals.delete_message_q, selectedCount, selectedCount);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each selected message is sent for deletion, then all are removed
                            // from the adapter together before the mode ends.
                            List<Message> removeList = new ArrayList<>(selectedCount);
                            for (Long id : selectedItems) {
                                Message m = mAdapter.getItemById(id);
                                removeList.add(m);
                                MsgxServiceHelper.deleteMessage(m);
                            }
                            mAdapter.removeAll(removeList);
                            actionMode.finish();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    // Not cancelable, so only the two buttons close the dialog.
                    builder.setCancelable(false);
                    builder.create().show();
                    break;
                case R.id.menu_item_copy:
                    StringBuilder clipTextBuilder = new StringBuilder();
                    for (long id : selectedItems) {
                        // Every message's clip text is followed by a newline, including the last
                        // one.
                        clipTextBuilder.append(mAdapter.getItemById(id).getClipText()).append("\n");
                    }
                    ClipboardUtils.addToClipboard(ChatActivity.this, getString(R.string.app_name), clipTextBuilder.toString());
                    Toast.makeText(ChatActivity.this, getString(R.string.message_copied, selectedCount), Toast.LENGTH_SHORT).show();
                    actionMode.finish();
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field lets the next long press start a new mode.
            mAdapter.removeSelection();
            mActionMode = null;
        }
    }
}
