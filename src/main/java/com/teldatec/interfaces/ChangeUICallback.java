/*
 * Declares one no-argument callback, changeUI, for implementers to run.
 */
package com.teldatec.interfaces;

public interface ChangeUICallback {
    public void changeUI();
}
