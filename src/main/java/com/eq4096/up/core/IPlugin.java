/*
 * Declares what a plugin takes from the game: string commands with a reply object, an info string,
 * and lifecycle events.
 */
package com.eq4096.up.core;

public interface IPlugin {
    void onNewIntent(String src, Object msg);

    String getInfo();

    void exec(String src, Object reply);

    void onActivityResult(String src, Object msg);

    void onDestroy(String src, Object msg);

    void onPause(String src, Object msg);

    void onResume(String src, Object msg);
}
