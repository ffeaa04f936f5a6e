package com.torlaVik.model.escalation;

/**
 * Reply to the escalation add, edit, delete and priority calls: error "0" = done, "1" = msg says
 * why not.
 */
public class AddUserEscalationResponse {
    private String error;
    private String msg;

    public String getError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }
}
