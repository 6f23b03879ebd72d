/*
 * Stand-in for the AdMob SDK's ad view, which is not served here.
 */
package com.admob.android.ads;

public class AdView {
}
