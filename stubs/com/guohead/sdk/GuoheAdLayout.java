/*
 * Stand-in for the Guohe ad SDK's banner view: an empty layout, since no ad is served here.
 */
package com.guohead.sdk;

import android.content.Context;
import android.widget.LinearLayout;

public class GuoheAdLayout extends LinearLayout {
	public GuoheAdLayout(Context context) {
		super(context);
	}
}
