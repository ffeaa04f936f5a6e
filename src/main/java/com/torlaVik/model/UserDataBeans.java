/*
 * Gson fills this account record, reached through VerifyBeans.getData, by matching each field name
 * to a JSON key, including its underscores and capitals, with no setters involved. A key the reply
 * lacks leaves its field null, and a key spelled differently, even only by case, is ignored, so
 * renaming a field silently stops it being filled. Nothing here parses, checks or converts a
 * value, so each reader must turn the strings into numbers or flags and decide what null or blank
 * means.
 */
package com.torlaVik.model;

/**
 * The account as the server sends it after a correct OTP (and from ApiClient's user/ call):
 * profile, template settings and HomeSafe geofence. Every value is a string; fields are named as
 * the JSON keys.
 */
public class UserDataBeans {
    /**
     * Any profile value may be null when the server omits its key, so readers that display or
     * compare these values need a null check.
     */
    private String fullname;
    private String ref;
    private String emailaddress;
    private String contractarea;
    private String office;
    private String lindex;
    private String updateTemplateSettings;
    private String unread_messages;
    private String triggerSos;
    private String ripAlarm;
    private String escalation_status;
    private String fallDetect;
    private String gpsposcriteria;
    private String settingName;
    private String fallSenstivity;
    /**
     * The min and max timer values come in unit parts, minutes with seconds and hours with
     * minutes, each as its own string. A reader building a duration must parse both parts: "2" and
     * "30" give 2 × 60 + 30 = 150 seconds. Integer.parseInt throws on null or blank.
     */
    private String minmandowntimerminutes;
    private String minmandowntimerseconds;
    private String maxmandowntimerminutes;
    private String maxmandowntimerseconds;
    private String minambertimerhours;
    private String minambertimerminutes;
    private String maxambertimerhours;
    private String maxambertimerminutes;
    /**
     * settingId and settingName arrive as separate keys, and neither is checked against the other
     * here.
     */
    private String settingId;
    private String amber_timer_pre_alert_minutes;
    private String presslabel;
    private String finger_print_lock;
    private String sms;
    private String calendar;
    private String coordinateRefreshRate;
    private String gpsfrequencyupdate;
    private String settings;
    private String activity_based_locations;
    private String geofence_settings;
    /**
     * The geofence centre and radius are strings too, and Double.parseDouble throws on null and on
     * blank, so a missing geofence must be checked before use.
     */
    private String geofence_latitude;
    private String geofence_longitude;
    private String geofence_name;
    private String geofence_radius;

    /**
     * The getters return the stored strings as they are, with no defaults and no trimming.
     */
    public String getFullname() {
        return fullname;
    }

    public String getRef() {
        return ref;
    }

    public String getEmailaddress() {
        return emailaddress;
    }

    public String getContractarea() {
        return contractarea;
    }

    public String getOffice() {
        return office;
    }

    public String getLindex() {
        return lindex;
    }

    public String getUpdateTemplateSettings() {
        return updateTemplateSettings;
    }

    public String getUnread_messages() {
        return unread_messages;
    }

    public String getTriggerSos() {
        return triggerSos;
    }

    public String getRipAlarm() {
        return ripAlarm;
    }

    public String getEscalation_status() {
        return escalation_status;
    }

    public String getFallDetect() {
        return fallDetect;
    }

    public String getGpsposcriteria() {
        return gpsposcriteria;
    }

    public String getSettingName() {
        return settingName;
    }

    public String getFallSenstivity() {
        return fallSenstivity;
    }

    public String getMinmandowntimerminutes() {
        return minmandowntimerminutes;
    }

    public String getMinmandowntimerseconds() {
        return minmandowntimerseconds;
    }

    public String getMaxmandowntimerminutes() {
        return maxmandowntimerminutes;
    }

    public String getMaxmandowntimerseconds() {
        return maxmandowntimerseconds;
    }

    public String getMinambertimerhours() {
        return minambertimerhours;
    }

    public String getMinambertimerminutes() {
        return minambertimerminutes;
    }

    public String getMaxambertimerhours() {
        return maxambertimerhours;
    }

    public String getMaxambertimerminutes() {
        return maxambertimerminutes;
    }

    public String getSettingId() {
        return settingId;
    }

    public String getAmber_timer_pre_alert_minutes() {
        return amber_timer_pre_alert_minutes;
    }

    public String getPresslabel() {
        return presslabel;
    }

    public String getFinger_print_lock() {
        return finger_print_lock;
    }

    public String getSms() {
        return sms;
    }

    public String getCalendar() {
        return calendar;
    }

    public String getCoordinateRefreshRate() {
        return coordinateRefreshRate;
    }

    public String getGpsfrequencyupdate() {
        return gpsfrequencyupdate;
    }

    public String getSettings() {
        return settings;
    }

    public String getActivity_based_locations() {
        return activity_based_locations;
    }

    public String getGeofence_settings() {
        return geofence_settings;
    }

    public String getGeofence_latitude() {
        return geofence_latitude;
    }

    public String getGeofence_longitude() {
        return geofence_longitude;
    }

    public String getGeofence_name() {
        return geofence_name;
    }

    public String getGeofence_radius() {
        return geofence_radius;
    }
}
