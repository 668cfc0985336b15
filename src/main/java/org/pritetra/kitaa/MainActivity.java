/*
 * The app's start: one WebView on the Kitaa site that carries BiometricLogin as the page's
 * KitaaBiometric bridge, and the lifecycle that cancels, re-arms and ends the bridge's flows.
 */
package org.pritetra.kitaa;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the site in the app and hands the Activity's lifecycle on to BiometricLogin. */
public final class MainActivity extends Activity {
    private WebView web;
    private BiometricLogin login;

    /**
     * The plain WebViewClient keeps every link inside the app.
     */
    @Override protected void onCreate(Bundle state) { super.onCreate(state); web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.setWebViewClient(new WebViewClient()); web.addJavascriptInterface(login = new BiometricLogin(this, web), "KitaaBiometric"); setContentView(web); web.loadUrl("https://app.example/"); }
    /**
     * Only https pages on app.example may use the bridge; null is not internal.
     */
    static boolean isInternal(String url) { Uri uri = url == null ? null : Uri.parse(url); return uri != null && "https".equals(uri.getScheme()) && "app.example".equals(uri.getHost()); }
    @Override protected void onStop() { login.cancel(); super.onStop(); }
    /**
     * Coming back to the foreground while enrolled locks the app: unlock is re-armed and
     * /admin/login opened, whose page asks for the biometric unlock that enable's toast promises.
     */
    @Override protected void onRestart() { super.onRestart(); if (login.isEnabled()) { login.retry(); web.loadUrl("https://app.example/admin/login"); } }
    /**
     * The lock is the /admin/login page itself: BiometricLogin ends it by loading /admin right
     * after this call, so nothing more is held here.
     */
    void biometricUnlocked() { }
    @Override protected void onDestroy() { login.destroy(); super.onDestroy(); }
}
