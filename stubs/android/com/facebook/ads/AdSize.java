package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (not served here): the banner size the app asks
 * for.
 */
public enum AdSize {
    /**
     * The SDK's AdSize is a class with several sizes; this enum has only this one.
     */
    BANNER_HEIGHT_50
}
