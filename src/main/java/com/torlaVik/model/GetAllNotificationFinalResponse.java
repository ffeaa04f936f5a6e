package com.torlaVik.model;

import java.util.List;

/**
 * The account's notifications (or, from the detail call, the one opened).
 */
public class GetAllNotificationFinalResponse {
    private List<NotificationTitleData> data;

    public List<NotificationTitleData> getData() {
        return data;
    }
}
