package com.ralnerio;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds the application context and the current activity for the static APIs that Unity calls.
 * WorkLinkActivity sets both on start.
 */
public class ContextManager {
    private static Context context;
    private static AppCompatActivity activity;

    public static void setContext(Context context) {
        ContextManager.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void setActivity(AppCompatActivity activity) {
        ContextManager.activity = activity;
    }

    public static AppCompatActivity getActivity() {
        return activity;
    }
}
