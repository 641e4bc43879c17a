/*
 * Common contract for messages on the chat channel: each implementing type writes itself as a
 * JSONObject whose action key holds one of these constants. The constants are the only action
 * names these files use, grouped by what they act on: messages, images, chats, typing and status,
 * and account settings.
 */
package me.vallavel.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface Packet {

    String ACTION_MESSAGE_SEND = "message_send";
    String ACTION_NEW_MESSAGE = "message_new";
    String ACTION_HIDE_MESSAGE = "message_hide";

    String ACTION_IMAGE_SEND = "image_send";
    String ACTION_NEW_IMAGE = "image_new";

    String ACTION_UPDATE_CHAT = "chat_update";

    String ACTION_TYPING = "chat_user_typing";
    String ACTION_MESSAGE_STATUS = "message_status";

    String ACTION_UPDATE_LANGUAGE = "update_language";
    String ACTION_UPDATE_AVATAR = "update_avatar";
    String ACTION_UPDATE_TOKEN = "update_token";

    String ACTION_HIDE_CHAT =  "chat_hide";
    String ACTION_PIN_CHAT = "pin_chat";
    String ACTION_CREATE_CHAT = "create_chat";

    /**
     * May throw when a value cannot be put into the JSON object.
     */
    JSONObject toJson() throws JSONException;
}
