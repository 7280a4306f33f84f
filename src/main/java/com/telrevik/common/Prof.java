/*
 * Measures elapsed wall-clock time between matching startTimer and stopTimer calls that share a
 * tag, and logs each result under the Prof tag. Start times sit in one static map guarded by the
 * class lock, and each tag's entry is removed when its timer stops.
 */
package com.telrevik.common;

import android.util.Log;

import java.util.HashMap;

public class Prof {
    private static HashMap<String, Long> sStartTimeMap = new HashMap<String, Long>();
    private static boolean sEnabled = true;

    public static synchronized void startTimer(String tag) {
        if (sEnabled) {
            // Starting a tag that is already running overwrites its start time.
            sStartTimeMap.put(tag, System.currentTimeMillis());
        }
    }

    public static synchronized void stopTimer(String tag) {
        // A timer started while enabled but stopped while disabled stays in the map.
        if (sEnabled) {
            if (sStartTimeMap.containsKey(tag)) {
                Long endTime = System.currentTimeMillis();
                Long startTime = sStartTimeMap.get(tag);
                Long delta = endTime - startTime;
                // The indent adds one level for each other timer still running, so a timer stopped
                // inside another is printed two spaces further in.
                Log.d("Prof", getIndent(sStartTimeMap.size() - 1) + tag + " delta (ms) = " + delta);
                sStartTimeMap.remove(tag);
            } else {
                Log.d("Prof", "Warning: stopTimer() called with no startTimer() for tag: " + tag);
            }
        }
    }

    public static synchronized void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    private static String getIndent(int n) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < n; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }
}
