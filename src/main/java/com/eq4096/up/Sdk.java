/*
 * Holds one shared Sdk instance whose act field carries the game's Activity.
 */
package com.eq4096.up;

import android.app.Activity;

public class Sdk {
    static Sdk sdk = new Sdk();

    public Activity act;

    public static Sdk getSdk() {
        return sdk;
    }
}
