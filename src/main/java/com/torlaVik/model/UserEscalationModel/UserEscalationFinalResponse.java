package com.torlaVik.model.UserEscalationModel;

import java.util.List;

/**
 * The account's local escalation contacts, in priority order.
 */
public class UserEscalationFinalResponse {
    private List<UserData> data;

    public List<UserData> getData() {
        return data;
    }
}
