package com.teldatec.util;

public class Utilities {

    /**
     * True for a dotted IPv4 address such as "10.0.0.1": four numbers from 0 to 255.
     */
    public static boolean isIpAddress(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
