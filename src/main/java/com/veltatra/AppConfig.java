/*
 * Holds one shared constant, the application identifier string UniAppID.
 */
package com.veltatra;

public class AppConfig {
    public static final String UniAppID = "__UNI__0000000";
}
