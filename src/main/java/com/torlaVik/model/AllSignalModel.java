/*
 * A plain holder of twelve strings with no checks: each setter stores its argument as given, null
 * included, and each getter returns it unchanged. Each field matches a DatabaseHelper column of
 * the same name, written by createProductTable and filled back by getAllSignals. A field added
 * here is neither stored nor read back unless DatabaseHelper names it too.
 */
package com.torlaVik.model;

/**
 * One signal waiting in the offline queue (a DatabaseHelper row). speed holds the app version.
 */
public class AllSignalModel {
    /**
     * All fields start null, so a fresh instance stored as it is becomes a row of NULL cells.
     */
    private String speed;
    private String imei;
    private String interval;
    private String statusType;
    private String postType;
    private String postDateTime;
    /**
     * Coordinates stay as text, as the table stores them, so no number parsing or rounding happens
     * here.
     */
    private String currentLat;
    private String currentLng;
    private String messageType;
    private String number;
    private String date;
    private String time;

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getPostDateTime() {
        return postDateTime;
    }

    public void setPostDateTime(String postDateTime) {
        this.postDateTime = postDateTime;
    }

    public String getCurrentLat() {
        return currentLat;
    }

    public void setCurrentLat(String currentLat) {
        this.currentLat = currentLat;
    }

    public String getCurrentLng() {
        return currentLng;
    }

    public void setCurrentLng(String currentLng) {
        this.currentLng = currentLng;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
