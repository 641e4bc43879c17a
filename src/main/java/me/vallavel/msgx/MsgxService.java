/*
 * Runs chat actions for the signed-in user on one background HandlerThread, keeping a single
 * socket connection to the server. Intents carry an int "action" and an "args" bundle.
 * onStartCommand posts them to the service handler, and runAction unpacks the bundle and
 * dispatches to a helper. connect() builds the MsgxConnection once, with a command handler, a
 * ReconnectionManager, a PingManager and this service's own listener attached. Outgoing messages
 * are stored in TableMessages before they are sent. Local images are uploaded by PostImageTask,
 * which posts the send back to the service thread. onCreate must run first, since it creates the
 * handler and queues the first CONNECT.
 */
package me.vallavel.msgx;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.vallavel.Config;
import me.vallavel.api.RestApiClient;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.gcm.GcmRegister;
import me.vallavel.model.Chat;
import me.vallavel.model.HideChatPacket;
import me.vallavel.model.HideMessagePacket;
import me.vallavel.model.ImagePath;
import me.vallavel.model.Message;
import me.vallavel.model.MessageStatus;
import me.vallavel.model.PinChat;
import me.vallavel.model.TypingPacket;
import me.vallavel.model.UpdateAvatarPacket;
import me.vallavel.model.UpdateTokenPacket;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.Const;
import me.vallavel.utils.L;

public class MsgxService extends Service {

    /**
     * Name of the HandlerThread that serializes every action.
     */
    public static final String SERVICE_THREAD_NAME = MsgxService.class.getName();

    /**
     * Values held in mStatus and broadcast by onStatusChanged; the int default leaves mStatus at
     * STATUS_NOT_CONNECTED until a listener callback changes it.
     */
    public static final int STATUS_NOT_CONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;

    /**
     * Codes sent as the "action" extra and matched by the switch in runAction. A missing extra
     * reads as 0 and an unknown code matches no case, so either one does nothing.
     */
    public static class ACTION {
        public static final int CONNECT = 1;
        public static final int DISCONNECT = 2;
        public static final int SEND_MESSAGE = 3;
        public static final int SEND_IMAGE = 4;
        public static final int SEND_TYPING = 5;
        public static final int HIDE_CHAT = 6;
        public static final int PIN_CHAT = 7;
        public static final int READ_CHAT = 8;
        public static final int READ_MESSAGE = 9;
        public static final int UPDATE_TOKEN = 10;
        public static final int DELETE_MESSAGE = 11;
        public static final int UPDATE_AVATAR = 12;
        public static final int PING = 13;
        public static final int CANCEL = 14;
    }

    /**
     * Hands bound clients this instance, for example to read getStatus.
     */
    private MsgxBinder mBinder = new MsgxBinder();
    /**
     * Created in onCreate; every posted action and every delayed timeout check runs on its thread,
     * one at a time.
     */
    private Handler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * Null until connect() runs with a user. disconnect() sets it back to null, so the next
     * connect builds a fresh connection with fresh listeners.
     */
    private MsgxConnection mConnection;
    /**
     * Set only when a connection is built; until then ping() does nothing.
     */
    private PingManager mPingManager;
    private int mStatus;

    /**
     * Maps a message to the upload that is in progress for it. It is touched from the service
     * thread and from AsyncTask callbacks, hence the synchronized wrapper.
     */
    private Map<Message, PostImageTask> mPostingTasks = Collections.synchronizedMap(new HashMap<Message, PostImageTask>());

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(SERVICE_THREAD_NAME);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new Handler(mServiceLooper);
        // Queues a connection attempt as soon as the service exists, before any intent is handled.
        runActionAsync(ACTION.CONNECT, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops queued actions and pending timeout checks before the
        // connection is closed.
        mServiceLooper.quit();
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service. Without extras
        // nothing is queued, and a missing "args" reaches runAction as null.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                final int action = extras.getInt("action");
                final Bundle args = extras.getBundle("args");
                runActionAsync(action, args);
            }
        }
        // Asks the system to recreate the service after it is killed; onCreate then queues CONNECT
        // again.
        return START_STICKY;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Every action goes through this queue, so the helpers below never run at the same time as
     * each other.
     */
    private void runActionAsync(final int action, final Bundle args) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                runAction(action, args);
            }
        });
    }

    private void runAction(int action, Bundle args) {
        // Every key is read whatever the action. With null args, chatId is -1 and the objects are
        // null; a bundle without "chat_id" gives 0. Example: SEND_TYPING with {chat_id: 42} yields
        // chatId 42 and leaves the other values null.
        final long chatId = args != null ? args.getLong("chat_id") : -1;
        final String text = args != null ? args.getString("text") : null;
        final Message message = args != null ? args.getParcelable("message") : null;
        final Chat chat = args != null ? args.getParcelable("chat") : null;
        final Uri image = args != null ? args.getParcelable("image") : null;
        switch (action) {
            case ACTION.CONNECT:
                connect();
                break;

            case ACTION.DISCONNECT:
                disconnect();
                break;

            case ACTION.SEND_MESSAGE:
                sendTextMessage(chatId, text);
                break;

            case ACTION.SEND_IMAGE:
                sendImageMessage(chatId, image);
                break;

            case ACTION.SEND_TYPING:
                sendTyping(chatId);
                break;

            case ACTION.HIDE_CHAT:
                hideChat(chat);
                break;

            case ACTION.DELETE_MESSAGE:
                hideMessage(message);
                break;

            case ACTION.PIN_CHAT:
                pinChat(chat);
                break;

            case ACTION.READ_CHAT:
                readChat(chat);
                break;

            case ACTION.READ_MESSAGE:
                readMessage(message);
                break;

            case ACTION.UPDATE_TOKEN:
                updatePushTokenIfNeeded();
                break;

            case ACTION.UPDATE_AVATAR:
                updateAvatar();
                break;

            case ACTION.PING:
                ping();
                break;

            case ACTION.CANCEL:
                cancel(message);
                break;
        }
    }

    /**
     * Without a user it only logs, and mConnection stays null, so later send actions that check
     * mConnection send nothing. Listeners are attached only when the connection object is created,
     * so repeated calls do not add duplicates.
     */
    private void connect() {
        User user = UserController.getInst().getUser();
        if (user == null) {
            L.e("Abort connect: user == null");
        } else {
            if (mConnection == null) {
                mConnection = new MsgxConnection(Config.SERVER_HOST, Config.SOCKET_API_PORT, UserController.getInst()
                        .getToken());
                mConnection.setCommandListener(new CommandHandler(this));
                mConnection.addConnectionListener(new ReconnectionManager(mConnection));
                mConnection.addConnectionListener(mPingManager = new PingManager(mConnection));
                mConnection.addConnectionListener(mConnectionListener);
            }
            // Calling this on a connection that is already connected does nothing.
            if (!mConnection.isConnected()) {
                // Connects on a separate thread, so the service thread keeps handling actions
                // meanwhile. A DISCONNECT handled before the thread runs drops the connection,
                // and the thread then leaves it closed.
                final MsgxConnection connection = mConnection;
                new Thread() {
                    @Override
                    public void run() {
                        if (connection == mConnection) {
                            connection.connect();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Clearing the field makes a pending connect thread see a different object and skip
     * connecting.
     */
    private void disconnect() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    private void ping() {
        if (mPingManager != null) {
            mPingManager.ping();
        }
    }

    /**
     * The row is stored before the send attempt, so the message stays in the database even when
     * sending fails.
     */
    private void sendTextMessage(long chatId, String text) {
        Message message = createMessage(chatId);
        message.text = text;
        TableMessages.getInstance().addMessage(message, true);
        sendMessage(message);
    }

    private void sendImageMessage(long chatId, Uri imagePath) {
        Message message = createMessage(chatId);
        // Both paths hold the local URI until a successful upload replaces them with the server
        // paths.
        message.filePath = imagePath.toString();
        message.fileThumbPath = imagePath.toString();
        TableMessages.getInstance().addMessage(message, true);
        sendMessage(message);
    }

    /**
     * An image whose path has a scheme starting with "http" (including https) is sent as is. Any
     * other scheme, for example "content", goes to upload first, and the upload then calls this
     * method again with the server path. Text messages always go straight to the packet send.
     */
    private void sendMessage(final Message message) {
        if (message.isImage()) {
            Uri imageUri = Uri.parse(message.filePath);
            if (!imageUri.getScheme().startsWith("http")) {
                // Local image: upload it first, the task sends the message afterwards
                new PostImageTask(message).execute();
                return;
            }
        }
        // Saved before sending so that the timeout check below can compare against it.
        message.status = Message.STATUS_SENDING;
        TableMessages.getInstance().updateMessage(message, true);
        // A failed or impossible send marks the message as an error and tries to connect. The
        // connected callback later resends every message in the error state.
        if (mConnection == null || !mConnection.sendPacket(message)) {
            message.status = Message.STATUS_ERROR;
            TableMessages.getInstance().updateMessage(message, true);
            connect();
        } else {
            // Mark as failed if the message is still in the sending state after the timeout
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The row is read again by local id, so a status written elsewhere before the
                    // timeout is left untouched.
                    Message localMsg = TableMessages.getInstance()
                            .getMessageByLocalId(message._id);
                    if (localMsg != null && localMsg.status == Message.STATUS_SENDING) {
                        localMsg.status = Message.STATUS_ERROR;
                        TableMessages.getInstance().updateMessage(localMsg, true);
                    }
                }
            }, Config.MESSAGE_TIMEOUT);
        }
    }

    /**
     * Requires a signed-in user. created is in wall-clock milliseconds.
     */
    private Message createMessage(long chatId) {
        Message result = new Message();
        result.chatId = chatId;
        result.created = System.currentTimeMillis();
        result.username = UserController.getInst().getUser().username;
        return result;
    }

    /**
     * The row is removed first. Any running upload is then cancelled with interruption, and its
     * map entry is dropped here because a cancelled AsyncTask does not reach onPostExecute.
     */
    private void cancel(Message message) {
        TableMessages.getInstance().removeMessage(message);
        PostImageTask imageTask = mPostingTasks.get(message);
        if (imageTask != null) {
            imageTask.cancel(true);
            mPostingTasks.remove(message);
        }
    }

    /**
     * Typing and pin packets are dropped when there is no connection, and the result of sendPacket
     * is ignored.
     */
    private void sendTyping(long chatId) {
        if (mConnection != null) {
            mConnection.sendPacket(new TypingPacket(chatId));
        }
    }

    private void pinChat(Chat chat) {
        if (mConnection != null) {
            mConnection.sendPacket(new PinChat(chat.id));
        }
    }

    /**
     * The chat is hidden and its messages deleted locally even when offline; the server is told
     * only if a connection exists.
     */
    private void hideChat(Chat chat) {
        chat.hidden = 1;
        TableChats.getInstance().updateChat(chat);
        TableMessages.getInstance().deleteChatMessages(chat.id);
        if (mConnection != null) {
            mConnection.sendPacket(new HideChatPacket(chat));
        }
    }

    /**
     * A message whose id is 0 is only removed locally; no packet is sent for it.
     */
    private void hideMessage(Message message) {
        TableMessages.getInstance().removeMessage(message);
        if (mConnection != null && message.id != 0) {
            mConnection.sendPacket(new HideMessagePacket(message));
        }
    }

    /**
     * Each unread message goes through readMessage separately, so on a send failure the ones
     * already sent stay read and the rest stay unread.
     */
    private void readChat(Chat chat) {
        List<Message> unreadMessages = TableMessages.getInstance().getUnreadMessages(chat.id);
        for (Message message : unreadMessages) {
            readMessage(message);
        }
    }

    /**
     * The local status becomes read only if the packet was handed to the connection. Otherwise the
     * row is left unchanged and can be read again later.
     */
    private void readMessage(Message message) {
        if (mConnection != null &&
                mConnection.sendPacket(new MessageStatus(message.id, message.username,
                        MessageStatus.READ))) {
            message.status = Message.STATUS_READ;
            TableMessages.getInstance().updateMessage(message, false);
        }
    }

    /**
     * The last sent token is stored per username, so switching accounts sends it again. It is
     * recorded only after sendPacket succeeds, and an empty token is never sent. Without a
     * signed-in user nothing is sent.
     */
    private void updatePushTokenIfNeeded() {
        User user = UserController.getInst().getUser();
        if (user == null) {
            return;
        }
        String token = GcmRegister.getPushToken();
        // The key joins the prefix and the username, for example "last_sent_push_tokenuser1" for
        // user1.
        String lastSentToken = PreferencesManager.getInst().get("last_sent_push_token" +
                user.username, null);
        if (!TextUtils.isEmpty(token) && !token.equals(lastSentToken) && mConnection != null &&
                mConnection.sendPacket(new UpdateTokenPacket(token))) {
            PreferencesManager.getInst()
                    .put("last_sent_push_token" + user.username, token);
        }
    }

    /**
     * The packet takes no arguments and is dropped without a connection.
     */
    private void updateAvatar() {
        if (mConnection != null) {
            mConnection.sendPacket(new UpdateAvatarPacket());
        }
    }

    /**
     * Turns connection events into status broadcasts. On connect it first sends the push token,
     * then resends stored error messages, and only then reports CONNECTED.
     */
    private MsgxConnection.ConnectionListener mConnectionListener = new
            MsgxConnection.ConnectionListener() {
        @Override
        public void attemptToConnect(MsgxConnection connection) {
            onStatusChanged(STATUS_CONNECTING);
        }

        @Override
        public void connected(MsgxConnection connection) {
            updatePushTokenIfNeeded();
            List<Message> errorMessages = TableMessages.getInstance().getErrorMessages();
            for (Message message : errorMessages) {
                // Goes through the normal send path, so failed local images are uploaded again.
                sendMessage(message);
            }
            onStatusChanged(STATUS_CONNECTED);
        }

        @Override
        public void connectionClosed(MsgxConnection connection) {
            onStatusChanged(STATUS_NOT_CONNECTED);
        }

        @Override
        public void connectAttemptError(MsgxConnection connection) {
            onStatusChanged(STATUS_NOT_CONNECTED);
        }

        @Override
        public void connectionClosedOnError(MsgxConnection connection, Exception exception) {
            onStatusChanged(STATUS_NOT_CONNECTED);
        }
    };

    /**
     * Broadcasts the status as the first int argument, with 0 as the second.
     */
    private void onStatusChanged(int status) {
        mStatus = status;
        Presenter.getInst().sendViewMessage(Const.BROADCAST.USER_STATUS_CHANGED, mStatus, 0, null);
    }

    public class MsgxBinder extends Binder {
        public MsgxService getService() {
            return MsgxService.this;
        }
    }

    /**
     * Upload steps for one image message: onPreExecute registers the task and marks the message as
     * posting, doInBackground uploads and either queues the send or marks an error, and
     * onPostExecute unregisters the task.
     */
    private class PostImageTask extends AsyncTask<Void, Void, ImagePath> {

        private Message mMessage;

        public PostImageTask(Message message) {
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
            mPostingTasks.put(mMessage, this);
            mMessage.status = Message.STATUS_POSTING_IMAGE;
            TableMessages.getInstance().updateMessage(mMessage, true);
        }

        @Override
        protected final ImagePath doInBackground(Void... params) {
            // Cancellation is checked before and after the blocking upload, so a cancelled message
            // is not uploaded if the check comes first, and its send is not queued if it comes
            // after.
            if(isCancelled()) {
                return null;
            }
            ImagePath imagePath = RestApiClient.postChatImage(mMessage.chatId, Uri.parse(mMessage.filePath));
            if(isCancelled()) {
                return null;
            }
            // The server paths replace the local URI, so the next sendMessage call skips the
            // upload branch.
            if (imagePath != null) {
                mMessage.filePath = imagePath.image_path;
                mMessage.fileThumbPath = imagePath.image_thumb_path;
                // Sent from the service thread, like every other action.
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(mMessage);
                    }
                });
            } else {
                // A null result from the upload marks the message as failed.
                mMessage.status = Message.STATUS_ERROR;
                TableMessages.getInstance().updateMessage(mMessage, true);
            }
            // The result is not used by onPostExecute; it only ends the task.
            return imagePath;
        }

        @Override
        protected void onPostExecute(ImagePath imagePath) {
            mPostingTasks.remove(mMessage);
        }
    }
}
