// Stand-in for Capacitor's Plugin (the real library builds only with Android's Gradle plugin).
package com.getcapacitor;

import android.content.Context;

/** Base of the app's plugins; the Bridge hands each one the activity as its context. */
public class Plugin {

    Context context;

    public Context getContext() {
        return context;
    }
}
