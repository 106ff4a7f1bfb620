/*
 * Fetches a version number from the server on a background thread and, on the UI thread, shows a
 * dialog linking to the apk when that number exceeds the installed versionCode. resume starts each
 * check under a fresh token stored in check. pause clears that token and dismisses any open
 * dialog, so offer drops results from older or paused checks.
 */
package com.mt5server.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;
import java.util.Scanner;

/**
 * Asks the vendor's server for the newest versionCode of this app and offers the update when it
 * is newer than the installed one.
 */
public final class AppUpdates {
    private final Activity activity;
    private final String server;
    /**
     * Identity token of the newest check; null after pause, so no pending result can match it.
     */
    private Object check;
    private AlertDialog offer;

    public AppUpdates(Activity activity, String server) {
        this.activity = activity;
        this.server = server;
    }

    /**
     * Checks off the UI thread; an error or no answer changes nothing.
     */
    public void resume() {
        Object token = new Object();
        check = token;
        String app = server + "/android/" + activity.getPackageName();
        new Thread(() -> {
            try {
                // The body must start with a number: an empty or non-numeric body makes nextLong
                // throw, and the catch swallows it. A body of 2 against installed 1 posts an
                // offer, while 1 against 1 posts nothing.
                int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                URL url = new URL(app + "/version");
                try (Scanner body = new Scanner(url.openStream(), "UTF-8")) {
                    if (body.nextLong() > installed) activity.runOnUiThread(() -> offer(token, app + ".apk"));
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * A check still under way offers nothing after this, and an open offer is dismissed.
     */
    public void pause() {
        check = null;
        if (offer != null) offer.dismiss();
        offer = null;
    }

    private void offer(Object token, String apk) {
        // Runs on the UI thread, as does pause, so check is read without locking; a token replaced
        // by a later resume, or cleared by pause, stops here.
        if (check != token) return;
        offer = new AlertDialog.Builder(activity)
            .setMessage("A new version of the app is available.")
            .setPositiveButton("Update", (dialog, which) -> {
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))); }
                catch (ActivityNotFoundException ignored) {}
            })
            .setNegativeButton("Later", null)
            .show();
    }
}
