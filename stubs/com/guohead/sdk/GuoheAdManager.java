/*
 * Stand-in for the Guohe ad SDK's manager, which is not served here.
 */
package com.guohead.sdk;

import android.content.Context;

public class GuoheAdManager {
	public static void finish(Context context) {
	}
}
