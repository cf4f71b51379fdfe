package com.teldatec.util;

import java.security.SecureRandom;

/**
 * Random passwords, such as the AES key of each encrypted request.
 */
public class LckRandom {

    private static final String DEFAULT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A password of the given length drawn from chars, or from letters and digits when chars is
     * null.
     */
    public static String createLckPass(int length, String chars) {
        String from = chars != null ? chars : DEFAULT_CHARS;
        StringBuilder pass = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            pass.append(from.charAt(random.nextInt(from.length())));
        }
        return pass.toString();
    }
}
