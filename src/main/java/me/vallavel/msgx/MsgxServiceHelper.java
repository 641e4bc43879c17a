/*
 * Static entry points that turn each chat operation into an intent for MsgxService. Each method
 * puts its arguments into a Bundle under the keys that MsgxService.runAction reads ("chat_id",
 * "text", "image", "chat", "message"). It then starts the service with the matching ACTION code.
 * Starting the service creates it when needed, and it queues the action on its own thread, so
 * every method returns without waiting.
 */
package me.vallavel.msgx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import me.vallavel.app.MsgxApplication;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;

public class MsgxServiceHelper {

    /**
     * The service skips connecting when the connection is already connected.
     */
    public static void connect() {
        sendAction(MsgxService.ACTION.CONNECT, null);
    }

    /**
     * If the service is not running yet, onCreate queues its own CONNECT before this DISCONNECT
     * runs.
     */
    public static void disconnect() {
        sendAction(MsgxService.ACTION.DISCONNECT, null);
    }

    public static void sendMessage(long chatId, String text) {
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putString("text", text);
        sendAction(MsgxService.ACTION.SEND_MESSAGE, args);
    }

    /**
     * The service treats any scheme other than http/https as a local file to upload.
     */
    public static void sendImage(long chatId, Uri imagePath) {
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putParcelable("image", imagePath);
        sendAction(MsgxService.ACTION.SEND_IMAGE, args);
    }

    /**
     * The service removes the stored message and cancels its upload, if one is running.
     */
    public static void cancel(Message message) {
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        sendAction(MsgxService.ACTION.CANCEL, args);
    }

    public static void sendTyping(long chatId) {
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        sendAction(MsgxService.ACTION.SEND_TYPING, args);
    }

    public static void hideChat(Chat chat) {
        Bundle args = new Bundle();
        args.putParcelable("chat", chat);
        sendAction(MsgxService.ACTION.HIDE_CHAT, args);
    }

    /**
     * Mapped to hideMessage: the row is always removed, and the server is told only for messages
     * with a nonzero id.
     */
    public static void deleteMessage(Message message) {
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        sendAction(MsgxService.ACTION.DELETE_MESSAGE, args);
    }

    public static void pinChat(Chat chat) {
        Bundle args = new Bundle();
        args.putParcelable("chat", chat);
        sendAction(MsgxService.ACTION.PIN_CHAT, args);
    }

    /**
     * The service marks each unread message of the chat separately.
     */
    public static void readChat(Chat chat) {
        Bundle args = new Bundle();
        args.putParcelable("chat", chat);
        sendAction(MsgxService.ACTION.READ_CHAT, args);
    }

    public static void readMessage(Message message) {
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        sendAction(MsgxService.ACTION.READ_MESSAGE, args);
    }

    public static void updateToken() {
        sendAction(MsgxService.ACTION.UPDATE_TOKEN, null);
    }

    public static void ping() {
        sendAction(MsgxService.ACTION.PING, null);
    }

    public static void updateAvatar() {
        sendAction(MsgxService.ACTION.UPDATE_AVATAR, null);
    }

    /**
     * Uses the application context, so callers need no Activity. Null args end up as null "args",
     * and runAction then uses its defaults.
     */
    private static void sendAction(int action, Bundle args) {
        Context context = MsgxApplication.getInstance();
        Intent intent = new Intent(context, MsgxService.class);
        intent.putExtra("action", action);
        intent.putExtra("args", args);
        context.startService(intent);
    }
}
