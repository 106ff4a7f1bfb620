/*
 * Shows a chart app bundled in the APK assets inside a full-screen WebView, presented under a
 * fixed https origin. Resource requests pass through resource(), which serves assets for paths
 * under BASE with per-asset security headers, lets non-main-frame api/ calls go to the network,
 * and returns error responses for other origins or paths. Loads away from the broker origin are
 * cancelled in the WebView, and main-frame links to allowlisted hosts are handed to an external
 * app. Resume and pause are forwarded to an AppUpdates object, and text zoom follows the system
 * font scale.
 */
package com.dordaria.zontrader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mt5server.mobile.AppUpdates;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Starting page. Its path equals BASE exactly, which is the only main-frame broker path that
     * navigation lets through, and resource() serves it as index.html.
     */
    private static final String START = "https://" + BrandProfile.HOST + BrandProfile.BASE;
    /**
     * Sent as the Content-Security-Policy header with every served asset outside pine-engine/.
     */
    private static final String APP_POLICY = "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
        + "img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; worker-src 'self' blob:; "
        + "object-src 'none'; base-uri 'self'; form-action 'self'; frame-ancestors 'none'";
    /**
     * Used only for assets under pine-engine/. It blocks network connections and images while
     * allowing blob workers and eval.
     */
    private static final String PINE_POLICY = "default-src 'none'; script-src 'self' blob: 'unsafe-eval'; "
        + "worker-src blob:; child-src blob:; connect-src 'none'; img-src 'none'; "
        + "frame-ancestors 'self'; base-uri 'none'; form-action 'none'";
    private WebView web;
    private AppUpdates updates;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Created in onCreate, which runs before onResume, so updates is set when onResume calls
        // resume().
        updates = new AppUpdates(this, "https://vendor.example");
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(10, 10, 10));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " ZonTraderAndroid");
        // Must come after web is assigned, because applyFontScale reads web's settings.
        applyFontScale(getResources().getConfiguration());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false lets the WebView load the URL. On the broker origin, subframes
                // always load and the main frame loads only at exactly BASE, so "/chart/" proceeds
                // but "/chart/other" is cancelled.
                if (isBrokerOrigin(uri)) return request.isForMainFrame() && !BrandProfile.BASE.equals(uri.getPath());
                // Off-origin loads are always cancelled, and only main-frame ones are offered to
                // other apps.
                if (request.isForMainFrame()) openExternal(uri);
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return resource(request);
            }
        });
        setContentView(web);
        web.loadUrl(START);
    }

    @Override protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override protected void onPause() {
        updates.pause();
        super.onPause();
    }

    /**
     * Maps a request under BASE to an APK asset. Only getPath() is read, so the query string is
     * ignored. A null return lets the WebView fetch the resource from the network itself.
     */
    private WebResourceResponse resource(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!isBrokerOrigin(uri)) return error(403, "Forbidden");
        String path = uri.getPath();
        // Rejecting ".." and backslashes keeps the asset name inside the folder structure under
        // BASE.
        if (path == null || !path.startsWith(BrandProfile.BASE) || path.contains("..") || path.contains("\\")) return error(403, "Forbidden");
        String asset = path.substring(BrandProfile.BASE.length());
        // Subresource calls under api/ go to the real server; for example, a fetch of
        // "/chart/api/quotes" returns null here.
        if (asset.startsWith("api/") && !request.isForMainFrame()) return null;
        if (!"GET".equals(request.getMethod())) return error(405, "Method Not Allowed");
        // A request for "/chart/" gives an empty asset name, which then serves index.html.
        if (asset.isEmpty()) asset = "index.html";
        // The source archive is bundled under a .tgz name
        if ("pine-engine/openpinescript-source.tar.gz".equals(asset)) asset = "pine-engine/openpinescript-source.tgz";
        try {
            InputStream stream = getAssets().open(asset);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Security-Policy", asset.startsWith("pine-engine/") ? PINE_POLICY : APP_POLICY);
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Referrer-Policy", "same-origin");
            return new WebResourceResponse(mimeType(asset), "UTF-8", 200, "OK", headers, stream);
        } catch (IOException error) {
            // Any failure to open the asset, such as a name that is not bundled, becomes a 404.
            return error(404, "Not Found");
        }
    }

    private static String mimeType(String path) {
        // When the path has no dot, lastIndexOf gives -1 and the whole path becomes the extension;
        // "pine-engine/x.tgz" gives "tgz".
        String extension = path.substring(path.lastIndexOf('.') + 1);
        switch (extension) {
        case "tgz": return "application/gzip";
        case "woff2": return "font/woff2";
        case "wasm": return "application/wasm";
        case "js": return "text/javascript";
        case "svg": return "image/svg+xml";
        default: {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return type == null ? "application/octet-stream" : type;
        }
        }
    }

    private static WebResourceResponse error(int status, String phrase) {
        // Sends no headers and no body, so only the status and reason phrase reach the page.
        return new WebResourceResponse("text/plain", "UTF-8", status, phrase, null, null);
    }

    private static boolean isBrokerOrigin(Uri uri) {
        return "https".equals(uri.getScheme()) && BrandProfile.HOST.equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null;
    }

    private void openExternal(Uri uri) {
        String host = uri.getHost();
        String path = uri.getPath();
        boolean googleArticle = "news.google.com".equals(host)
            && path != null
            && path.startsWith("/rss/articles/")
            && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443);
        boolean partnerTrader = "partner.example".equals(BrandProfile.WEBSITE)
            && "crm.partner.example".equals(host);
        // Applies the same scheme, user-info and port checks as isBrokerOrigin, but against an
        // allowlist of hosts; any other link is dropped silently.
        if (!("https".equals(uri.getScheme()) && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && (googleArticle || partnerTrader || BrandProfile.WEBSITE.equals(host)
                || "www.tradingview.com".equals(host)
                || "tradingview.com".equals(host)))) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException ignored) {}
    }

    @Override public void onConfigurationChanged(Configuration next) {
        super.onConfigurationChanged(next);
        applyFontScale(next);
    }

    private void applyFontScale(Configuration configuration) {
        // A fontScale of 1.15 gives a text zoom of 115 percent.
        web.getSettings().setTextZoom(Math.round(configuration.fontScale * 100f));
    }
}
