/*
 * Forwards a reply after casting the untyped reply object, so any other type throws
 * ClassCastException.
 */
package com.eq4096.up.core;

public class service_callback {
    public static void callback(Object reply, String msg, int ret) {
        ((callback_interface) reply).callback_fun(msg, ret);
    }
}
