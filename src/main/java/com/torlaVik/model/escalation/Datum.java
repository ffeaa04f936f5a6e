package com.torlaVik.model.escalation;

/**
 * One global escalation contact.
 */
public class Datum {
    private String name;

    public String getName() {
        return name;
    }
}
