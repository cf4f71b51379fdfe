/*
 * Declares a single callback, noItemLeft, receiving an app code string.
 */
package com.teldatec.interfaces;

public interface showNoItemCallback {
    void noItemLeft(String appCode);
}
