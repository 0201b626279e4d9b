/*
 * Callback for a text message, either alone or with an integer return code.
 */
package com.solmemex.calltimer.model;

public interface MessageListener {
    void onMessage(String message);
    void onMessageWithCode(String message, int returnCode);
}
