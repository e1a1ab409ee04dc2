/*
 * Stand-in for the SM40 platform SDK's database manager, which cannot be had here: it only
 * remembers the context that it is initialised with.
 */
package com.basewin.database;

import android.content.Context;

public class DataBaseManager {

    private static DataBaseManager instance;
    private Context context;

    public static synchronized DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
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
