package com.torlaVik.model.escalation;

import java.util.List;

/**
 * The global escalation contacts, shown read-only.
 */
public class UserEscalation {
    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }
}
