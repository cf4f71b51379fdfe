/*
 * Declares a class with no fields, methods or supertype.
 */
package com.teldatec.services;

public class GcmAuthPushService {
}
