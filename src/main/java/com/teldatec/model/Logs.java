/*
 * Holds one received log entry as a plain mutable bean: the push handler fills it from a message's
 * fields and hands it to the local database. Every field has a public getter and setter with no
 * checks or conversion.
 */
package com.teldatec.model;

public class Logs {

    /**
     * String fields left unset stay null; the push handler stores trimmed values or empty strings
     * in them.
     */
    private String appName,ipAdd,usrQuery,usrName,usrLoc,orgName, formatedDT;
    private int usrResult;

    private String timeStamp;

    public String getOrgnlTime() {
        return orgnlTime;
    }

    public void setOrgnlTime(String orgnlTime) {
        this.orgnlTime = orgnlTime;
    }

    /**
     * Raw date text as received, kept beside formatedDT, which holds the same date after
     * formatting.
     */
    private String orgnlTime;

    /**
     * Unlike the other strings, these two start as empty strings rather than null, and they are
     * package-visible.
     */
    String rankey = "";
    String appId = "";

    public String getRankey() {
        return rankey;
    }

    public void setRankey(String rankey) {
        this.rankey = rankey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Stays 0 until a caller assigns an id.
     */
    private  int id =0 ;
    public int getId() {
        return id;
    }
    public void setId(int id) {this.id = id;    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIpAdd() {
        return ipAdd;
    }

    public void setIpAdd(String ipAdd) {
        this.ipAdd = ipAdd;
    }

    public String getUsrQuery() {
        return usrQuery;
    }

    public void setUsrQuery(String usrQuery) {
        this.usrQuery = usrQuery;
    }

    public String getUsrName() {
        return usrName;
    }

    public void setUsrName(String usrName) {
        this.usrName = usrName;
    }

    public String getUsrLoc() {
        return usrLoc;
    }

    public void setUsrLoc(String usrLoc) {
        this.usrLoc = usrLoc;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getUsrResult() {
        return usrResult;
    }

    public void setUsrResult(int usrResult) {
        this.usrResult = usrResult;
    }

    public String getFormatedDT() {
        return formatedDT;
    }

    public void setFormatedDT(String formatedDT) {
        this.formatedDT = formatedDT;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
