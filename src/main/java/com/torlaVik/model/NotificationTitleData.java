/*
 * Gson fills one notification from the list and detail replies; the two ids together identify it
 * to the server.
 */
package com.torlaVik.model;

/**
 * One notification. readStatus "0" = unread.
 */
public class NotificationTitleData {
    private String messageComposeId;
    /**
     * The delete call sends only this id, while the detail call sends it along with the compose
     * id.
     */
    private String messageBroadcastId;
    private String messageTitle;
    private String messageMainmessage;
    private String readStatus;

    public String getMessageComposeId() {
        return messageComposeId;
    }

    public String getMessageBroadcastId() {
        return messageBroadcastId;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageMainmessage() {
        return messageMainmessage;
    }

    public String getReadStatus() {
        return readStatus;
    }
}
