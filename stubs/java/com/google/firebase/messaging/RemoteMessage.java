/*
 * Stand-in for the Firebase client's RemoteMessage: a data message built from its data map by the
 * push host. Data messages carry no notification part.
 */
package com.google.firebase.messaging;

import java.util.Map;
import java.util.UUID;

public class RemoteMessage {

    private final String messageId = UUID.randomUUID().toString();
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
    }
}
