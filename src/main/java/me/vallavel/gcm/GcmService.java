/*
 * Handles incoming push intents delivered by GcmReceiver, but only while the app is not visible
 * and a user is logged in. The "cmd" extra is parsed as a JSON array of commands and each one is
 * run through GcmCommandHandler. That handler shows a notification for each received message and
 * stores the message. The generic "message" text is notified only when no message_new or image_new
 * command appeared. Every exit then calls completeWakefulIntent, which releases the wake lock
 * taken by the receiver.
 */
package me.vallavel.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zendevia.asyncmvp.core.PreferencesManager;

import me.vallavel.app.ActivityLifeCycleHandler;
import me.vallavel.database.TableChats;
import me.vallavel.database.TableMessages;
import me.vallavel.model.Chat;
import me.vallavel.model.Message;
import me.vallavel.model.UserController;
import me.vallavel.msgx.CommandHandler;
import me.vallavel.utils.BadgeUtils;
import me.vallavel.utils.DateUtils;
import me.vallavel.utils.NotificationUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcmService extends IntentService {

    public GcmService() {
        // IntentService uses this name for its worker thread, and onHandleIntent runs on that
        // thread.
        super(GcmService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The early exit also completes the wakeful intent; skipping that would leave the wake
        // lock held.
        if (ActivityLifeCycleHandler.isApplicationVisible() || UserController.getInst().getUser() == null) {
            GcmReceiver.completeWakefulIntent(intent);
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String text = bundle.getString("message");
            String cmd = bundle.getString("cmd");

            boolean needShowNotification = true;
            if (!TextUtils.isEmpty(cmd)) {
                // Any exception, including malformed JSON, is swallowed. Commands handled before
                // the failure stay applied, and the notification flag keeps whatever value it had
                // reached.
                try {
                    JSONArray array = new JSONArray(cmd);

                    CommandHandler commandHandler = new GcmCommandHandler(GcmService.this);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        String action = json.optString("action");
                        commandHandler.onCommand(action, json);

                        // new messages are notified by the command handler itself
                        if ("message_new".equals(action) || "image_new".equals(action)) {
                            needShowNotification = false;
                        }
                    }
                } catch (Exception ignored) {
                }

            }
            if (needShowNotification) {
                NotificationUtils.showNotification(text, 0L);
            }

            // A missing or zero badge leaves the current badge unchanged.
            int badge = bundle.getInt("badge", 0);
            if (badge > 0) {
                BadgeUtils.setBadge(badge);
            }

            String lastMessageTimeStr = bundle.getString("last_message_time");
            final long lastMessageTime = DateUtils.parseDate(lastMessageTimeStr);
            // Only a positive parsed time is stored; any other result leaves the saved value as it
            // was.
            if (lastMessageTime > 0) {
                PreferencesManager.getInst().put("last_message_time", lastMessageTime);
            }
        }
        GcmReceiver.completeWakefulIntent(intent);
    }

    /**
     * An inner class, so it can use the service instance; it is created with the service as its
     * context.
     */
    private class GcmCommandHandler extends CommandHandler {

        public GcmCommandHandler(Context context) {
            super(context);
        }

        @Override
        protected void onMessageReceived(Message message) {
            Chat chat = TableChats.getInstance().getChat(message.chatId);
            // For example, an image message from user "u1" gives "u1:Photo".
            final String text = message.username + ":" + (message.isImage() ? "Photo" : message.text);
            // Uses chat id 0 when the chat is not in the local table; the notification is shown
            // before the message is stored.
            NotificationUtils.showNotification(text, chat != null ? chat.id : 0L);
            TableMessages.getInstance().addMessage(message, true);
        }
    }
}
