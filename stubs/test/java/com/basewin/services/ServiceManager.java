/*
 * Stand-in for the SM40 platform SDK's service manager, which cannot be had here: it only
 * remembers the context that it is initialised with.
 */
package com.basewin.services;

import android.content.Context;

public class ServiceManager {

    private static ServiceManager instance;
    private Context context;

    public static synchronized ServiceManager getInstence() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
