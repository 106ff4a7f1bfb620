/*
 * Robolectric tests drive MainActivity's WebView through its WebViewClient. They cover the
 * settings, the responses shouldInterceptRequest serves or refuses, which navigations
 * shouldOverrideUrlLoading cancels or hands to other apps, text zoom following font scale, and the
 * update offer. create builds the activity before each test and takes the WebView as the content
 * frame's first child. The helpers at the bottom wrap a method, URL and frame flag in a fixed
 * WebResourceRequest and pass it straight to the client.
 */
package com.dordaria.zontrader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mt5server.mobile.AppUpdates;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BROKER = "https://chart.broker.example";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before public void create() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Depends on the WebView being the first child of android.R.id.content; if the layout
        // changes, every test fails here.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
    }

    @Test public void launchLoadsTheChartInALockedDownWebView() {
        assertEquals(BROKER + "/chart/", shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.rgb(10, 10, 10), shadowOf(web).getBackgroundColor());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // The suffix is matched as an exact ending, leading space included.
        assertTrue(settings.getUserAgentString().endsWith(" ZonTraderAndroid"));
    }

    @Test public void baseIsServedIndexUnderTheAppPolicy() throws Exception {
        // A main-frame GET of the base URL is answered from local data with its own security
        // headers instead of going to the network.
        WebResourceResponse index = intercept("GET", BROKER + "/chart/", true);
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("<title>ZonTrader</title>"));
        Map<String, String> headers = index.getResponseHeaders();
        assertTrue(headers.get("Content-Security-Policy").startsWith("default-src 'self'; script-src 'self';"));
        assertEquals("no-store", headers.get("Cache-Control"));
        assertEquals("nosniff", headers.get("X-Content-Type-Options"));
        assertEquals("same-origin", headers.get("Referrer-Policy"));
    }

    @Test public void pineSourceIsServedFromTheTgzUnderThePinePolicy() throws Exception {
        // The .tar.gz URL is served from an asset named .tgz, so the bytes are compared with that
        // asset directly.
        WebResourceResponse pine = intercept("GET", BROKER + "/chart/pine-engine/openpinescript-source.tar.gz", false);
        assertEquals(200, pine.getStatusCode());
        assertEquals("application/gzip", pine.getMimeType());
        assertTrue(pine.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none';"));
        assertArrayEquals(activity.getAssets().open("pine-engine/openpinescript-source.tgz").readAllBytes(),
            pine.getData().readAllBytes());
    }

    @Test public void refusals() {
        // Refused in turn: userinfo in the authority, a path outside /chart/, a .. segment leading
        // out of it, a non-GET method, and an unknown file under /chart/.
        assertEquals(403, status("GET", "https://user@chart.broker.example/chart/", false));
        assertEquals(403, status("GET", BROKER + "/admin/", false));
        assertEquals(403, status("GET", BROKER + "/chart/../admin/", false));
        assertEquals(405, status("POST", BROKER + "/chart/", true));
        assertEquals(404, status("GET", BROKER + "/chart/missing.js", false));
        // A subresource under /chart/api/ gets null, which lets the WebView load it itself, while
        // the same URL as a main-frame request gets 404.
        assertNull(intercept("GET", BROKER + "/chart/api/quotes", false));
        assertEquals(404, status("GET", BROKER + "/chart/api/quotes", true));
    }

    @Test public void onlyBaseProceedsInTheMainFrame() {
        // Returning true cancels the navigation: the base is the only main-frame URL allowed to
        // load, and a subframe navigation is not cancelled.
        assertFalse(override(BROKER + "/chart/", true));
        assertTrue(override(BROKER + "/chart/other", true));
        assertFalse(override(BROKER + "/chart/other", false));
    }

    @Test public void allowListedLinksOpenOutsideAndOthersAreDropped() {
        // An allow-listed https link is cancelled in the WebView and handed on as an ACTION_VIEW
        // intent with the same URL.
        assertTrue(override("https://www.tradingview.com/x", true));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.tradingview.com/x", view.getDataString());
        // Plain http and a path outside the allowed prefix are cancelled too, but start no
        // activity.
        assertTrue(override("http://broker.example/", true));
        assertTrue(override("https://news.google.com/other/", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves; the override still returns true, so the client absorbs that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(override("https://news.google.com/rss/articles/x", true));
    }

    @Test @Config(fontScale = 1.15f) public void fontScaleSetsTextZoomWithoutRecreating() {
        // fontScale 1.15 becomes text zoom 115, the scale times 100; changing to 1.3 gives 130 on
        // the same activity instance, so no recreation happens.
        assertEquals(115, web.getSettings().getTextZoom());
        Configuration next = new Configuration(activity.getResources().getConfiguration());
        next.fontScale = 1.3f;
        controller.configurationChange(next);
        assertSame(activity, controller.get());
        assertEquals(130, web.getSettings().getTextZoom());
    }

    @Test public void resumeOffersANewerVersionUntilPaused() throws Exception {
        AtomicReference<String> newest = new AtomicReference<>("1");
        Semaphore answered = new Semaphore(0);
        // Port 0 lets the system pick a free port, which is read back when building vendor.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path must equal server + /android/ + package name + /version, as AppUpdates builds
        // it.
        server.createContext("/android/com.bellatra.zontrader/version", exchange -> {
            byte[] body = newest.get().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // One permit per answered request, so the test can wait until both checks have been
            // served.
            answered.release();
        });
        server.start();
        String vendor = "http://127.0.0.1:" + server.getAddress().getPort();
        // The private field is replaced before start so that resume checks the local server.
        Field updates = MainActivity.class.getDeclaredField("updates");
        updates.setAccessible(true);
        updates.set(activity, new AppUpdates(activity, vendor));

        controller.start().resume();
        // While the server answers 1, no dialog appears.
        assertFalse(offered());
        newest.set("2");
        // The pause and resume start a second check, now answered with 2.
        controller.pause().resume();
        // Both answers are in, but the second check's offer is only posted to the main looper,
        // which has not been idled yet.
        assertTrue(answered.tryAcquire(2, 10, TimeUnit.SECONDS));
        // Pausing before the looper runs the posted offer clears the token, so the offer returns
        // early and nothing shows.
        controller.pause();
        assertFalse(offered());
        // A fresh resume starts a new check with a new token, and its offer shows.
        controller.resume();
        assertTrue(offered());
        controller.pause();
        // pause dismisses the open dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.resume();
        assertTrue(offered());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The positive button opens the apk URL built as server + /android/ + package name + .apk.
        assertEquals(vendor + "/android/com.bellatra.zontrader.apk", download.getDataString());
        server.stop(0);
    }

    /** Whether an update offer shows within two seconds. */
    private static boolean offered() throws InterruptedException {
        // 40 rounds of 50 ms give about two seconds. Idling the main looper runs the runOnUiThread
        // task posted by the background check.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may be an earlier dismissed one, so it must also be showing.
            if (dialog != null && dialog.isShowing()) return true;
        }
        return false;
    }

    private boolean override(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(web, request("GET", url, mainFrame));
    }

    private int status(String method, String url, boolean mainFrame) {
        return intercept(method, url, mainFrame).getStatusCode();
    }

    private WebResourceResponse intercept(String method, String url, boolean mainFrame) {
        return client.shouldInterceptRequest(web, request(method, url, mainFrame));
    }

    private static WebResourceRequest request(String method, String url, boolean mainFrame) {
        // A fixed request: it is never a redirect, always has a gesture and has no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
