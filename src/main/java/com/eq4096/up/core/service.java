/*
 * One shared service instance, reached through pthis, holds the JSON config and the client
 * callback.
 */
package com.eq4096.up.core;

import org.json.JSONObject;

public class service {
    public static service pthis;

    public JSONObject config = new JSONObject();
    public callback_interface client;
}
