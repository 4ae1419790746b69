package com.ralvatix;

import android.content.Context;

/**
 * Holds the context that the printer code broadcasts its connection state with.
 */
public class App {
    private static Context context;

    public static void setContext(Context context) {
        App.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
