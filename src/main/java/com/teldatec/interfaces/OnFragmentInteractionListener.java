/*
 * Declares a callback receiving an untyped object plus a string type tag.
 */
package com.teldatec.interfaces;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Object o, String type);
}
