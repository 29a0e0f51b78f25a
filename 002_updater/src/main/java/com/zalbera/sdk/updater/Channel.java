/*
 * Lists the debug and release update channels, each with a code string.
 */
package com.zalbera.sdk.updater;

public enum Channel {
    debug("debug"),
    release("release");

    Channel(String code) {
        this.code = code;
    }

    String code;
}
