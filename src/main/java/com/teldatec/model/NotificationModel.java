/*
 * Holds the strings of one request as plain mutable fields, filled one by one through setters; of
 * these fields, only appId and user can be read back by a getter here.
 */
package com.teldatec.model;

/**
 * The request that ExtraLayerSecurity shows, handed to IPlogic when the user trusts the network.
 */
public class NotificationModel {

    /**
     * All seven fields start null and stay null until their setter runs; the setters store the
     * reference given without checks.
     */
    private String appId, appName, date, user, organization, myloc, ip;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setMyloc(String myloc) {
        this.myloc = myloc;
    }

    /**
     * setiP and setIP both write ip, so either spelling sets it and whichever call runs last
     * decides the value.
     */
    public void setiP(String ip) {
        this.ip = ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }
}
