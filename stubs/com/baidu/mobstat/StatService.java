package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's StatService: it sends nothing, it only logs
 * which screen was resumed or paused.
 */
public class StatService {
	private static final String TAG = "StatService";

	public static void onResume(Context context) {
		// The real SDK records page visits for its analytics; this stub only writes a log line.
		Log.d(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getName());
	}
}
