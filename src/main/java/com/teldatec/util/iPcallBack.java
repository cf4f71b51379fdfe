/*
 * Callback contract: implementers receive one message string through myIpCallBack.
 */
package com.teldatec.util;

public interface iPcallBack {
    public void myIpCallBack(String message);
}
