package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (not served here): the error an ad listener is
 * given.
 */
public class AdError {
}
