/*
 * Declares a callback that receives message data as one string.
 */
package com.teldatec.interfaces;

public interface OnMessageRecieveCallBack {
    void onMessageRecieve(String messageData);
}
