/*
 * Callback for one typing event from a user in a chat.
 */
package me.vallavel.msgx;

public interface TypingListener {
    void onUserTyping(long chatId, String username);
}
