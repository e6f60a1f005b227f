/*
 * Process-wide holder of one Activity reference: the main screen stores itself with
 * setbaseActivity, fragments read it back through getbaseActivity, and clear drops it.
 */
package com.fentevio.mbe.ebox.Helpers;

import android.app.Activity;

/**
 * Holds the main screen's activity so fragments can call back into it.
 */
public class SharedClass {

    private static SharedClass singletonObject;

    private Activity baseActivity;

    private SharedClass() {
    }

    /**
     * synchronized, so two threads calling at once still create only one instance.
     */
    public static synchronized SharedClass getSingletonObject() {
        if (singletonObject == null) {
            singletonObject = new SharedClass();
        }
        return singletonObject;
    }

    public void setbaseActivity(Activity activity) {
        this.baseActivity = activity;
    }

    public Activity getbaseActivity() {
        return baseActivity;
    }

    public void clear() {
        // Drops the reference, after which getbaseActivity returns null until an activity is set
        // again.
        baseActivity = null;
    }
}
