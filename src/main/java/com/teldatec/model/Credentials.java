/*
 * A plain holder for the stored enrolment, with one getter and one setter per field and no checks,
 * so any field may be null or zero.
 */
package com.teldatec.model;

/**
 * The enrolment that the activation stored: the server's answer, the app's public key and where
 * the authentication server is reached. DatabaseHandler keeps it in the credentials table.
 */
public class Credentials {

    /**
     * appIp and appPort are joined as text into NotifyScreen's request URL, so the port is kept as
     * a string.
     */
    private String usrName, passWd, publicKey, appIp, appPort, pushIp, pushPort, seed;
    /**
     * In NotifyScreen.post, a secureFlag of 1 selects https and any other value selects http.
     */
    private int secureFlag, counter;

    public String getUsrName() {
        return usrName;
    }

    public void setUsrName(String usrName) {
        this.usrName = usrName;
    }

    public String getPassWd() {
        return passWd;
    }

    public void setPassWd(String passWd) {
        this.passWd = passWd;
    }

    /**
     * NotifyScreen passes this key to KeyGeneration.RSAEncrypt to encrypt each decision's random
     * key.
     */
    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getAppIp() {
        return appIp;
    }

    public void setAppIp(String appIp) {
        this.appIp = appIp;
    }

    public String getAppPort() {
        return appPort;
    }

    public void setAppPort(String appPort) {
        this.appPort = appPort;
    }

    public String getPushIp() {
        return pushIp;
    }

    public void setPushIp(String pushIp) {
        this.pushIp = pushIp;
    }

    public String getPushPort() {
        return pushPort;
    }

    public void setPushPort(String pushPort) {
        this.pushPort = pushPort;
    }

    public int getSecureFlag() {
        return secureFlag;
    }

    public void setSecureFlag(int secureFlag) {
        this.secureFlag = secureFlag;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
