/*
 * Gson fills these fields from the settings reply by matching each JSON key to a field name with
 * the exact spelling and case, since no field has a setter or annotation.
 */
package com.torlaVik.model;

/**
 * The account's server-side settings, stored by SettingsAPICall under the same names.
 * falldetectenabled and falldetectedsensitivity are integer strings, or "" when the user decides.
 */
public class SettingsBeans {
    private String redalertsmsnumber;
    /**
     * AmberAlertNumber and amberalertnumber differ only in case, so Gson treats them as two keys
     * and fills each one only when the reply carries that exact spelling.
     */
    private String AmberAlertNumber;
    private String amberalertnumber;
    private String fixedambertime;
    private String allow_user;
    private String falldetectenabled;
    private String falldetectedsensitivity;
    private String City;
    private String address;
    /**
     * email and emailaddress are likewise separate keys, and a key missing from the reply leaves
     * its field null.
     */
    private String email;
    private String emailaddress;

    public String getRedalertsmsnumber() {
        return redalertsmsnumber;
    }

    public String getAmberAlertNumber() {
        return AmberAlertNumber;
    }

    public String getAmberalertnumber() {
        return amberalertnumber;
    }

    public String getFixedambertime() {
        return fixedambertime;
    }

    public String getAllow_user() {
        return allow_user;
    }

    public String getFalldetectenabled() {
        return falldetectenabled;
    }

    public String getFalldetectedsensitivity() {
        return falldetectedsensitivity;
    }

    public String getCity() {
        return City;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailaddress() {
        return emailaddress;
    }
}
