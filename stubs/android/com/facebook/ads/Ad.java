package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (not served here): an ad, as the listeners see
 * it. No ad ever loads.
 */
public interface Ad {
}
