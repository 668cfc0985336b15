/*
 * Runs the app under Robolectric and drives BiometricLogin through the bridge object the WebView
 * holds, as the page would, while BiometricSensor plays the finger and KitaaServer answers the
 * biometric POSTs. Each test starts with a fresh activity whose BiometricManager reports strong
 * biometrics as available. Work that crosses the bridge's network thread is awaited by idling the
 * main looper until a condition holds. Most flows enroll first, then use the device id kept in
 * shared preferences to check what the server holds.
 */
package org.pritetra.kitaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.AndroidKeyStore;
import stubs.BiometricSensor;
import stubs.KitaaServer;

/** Plays the page's part through the KitaaBiometric bridge that MainActivity adds, and the user's finger through the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * CSRF is 40 characters; badTokenOrWrongPageDoesNothing drops its first character (39) and
     * then adds a '-' (40 again, but with a character outside its set), and neither may start a
     * prompt.
     */
    private static final String CSRF = "0123456789abcdefghijABCDEFGHIJ0123456789", ADMIN = "https://app.example/admin", LOGIN = ADMIN + "/login";
    private ActivityController<MainActivity> app;
    private WebView web;
    private BiometricLogin bridge;

    /**
     * The sensor is reset and the key provider installed before the activity is built, and
     * KitaaServer.start returns at once after its first call. setup() runs create, start and
     * resume, so the WebView already holds the bridge.
     */
    @Before public void start() throws Exception { BiometricSensor.reset(); AndroidKeyStore.install(); KitaaServer.start(); app = Robolectric.buildActivity(MainActivity.class).setup(); web = (WebView) shadowOf(app.get()).getContentView(); bridge = (BiometricLogin) shadowOf(web).getJavascriptInterface("KitaaBiometric");
        phone().setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG); phone().setCanAuthenticate(true); }
    private ShadowBiometricManager phone() { return Shadow.extract(app.get().getSystemService(BiometricManager.class)); }

    /** Runs the main looper until the condition holds, while the bridge's network thread works. */
    private static void await(BooleanSupplier condition) throws InterruptedException { for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) { assertTrue("timed out", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); } }
    /** Gives a call that should do nothing the time to do something, then checks that no prompt opened. */
    private static void assertNothingStarted() throws InterruptedException { Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle(); assertFalse(BiometricSensor.pending()); }
    /**
     * Reads the device id that enrollment leaves in the bridge's preferences file.
     */
    private String deviceId() { return app.get().getSharedPreferences("kitaa_biometrics", Context.MODE_PRIVATE).getString("device_id", ""); }
    /**
     * The page is set to /admin first, since the bridge ignores enable on other pages. isEnabled
     * turns true only after the signed enrollment comes back from the server, hence the second
     * await.
     */
    private void enroll() throws InterruptedException { web.loadUrl(ADMIN); bridge.enable(CSRF); await(BiometricSensor::pending); BiometricSensor.succeed(); await(bridge::isEnabled); }

    /**
     * Also checks that the manifest makes MainActivity the launcher activity.
     */
    @Test public void startShowsTheSiteWithTheBridge() { assertEquals("https://app.example/", web.getUrl()); assertTrue(web.getSettings().getJavaScriptEnabled()); assertNotNull(bridge); assertEquals(MainActivity.class.getName(), app.get().getPackageManager().getLaunchIntentForPackage("org.pritetra.kitaa").getComponent().getClassName()); }

    /** On Android 9 a screen lock alone is not enough: the key and the prompt need an enrolled fingerprint. */
    @Test public void supportedFollowsStrongBiometrics() { assertTrue(bridge.supported()); phone().setCanAuthenticate(false); assertFalse(bridge.supported());
        // SDK_INT is forced to 28 by reflection and restored in finally so later tests see the
        // real level. A secure lock screen alone gives false; one enrolled fingerprint turns it
        // true.
        int sdk = Build.VERSION.SDK_INT; ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P); try { shadowOf(app.get().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true); assertFalse(bridge.supported());
            ((ShadowFingerprintManager) Shadow.extract(app.get().getSystemService(FingerprintManager.class))).setDefaultFingerprints(1); assertTrue(bridge.supported()); } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); } }

    @Test public void enableEnrollsTheDevice() throws Exception { enroll();
        // The toast and the evaluated status script show that the page is told of the result.
        assertTrue(KitaaServer.DEVICES.containsKey(deviceId())); assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Biometrics imewashwa")); assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("kitaa-biometric-status")); }

    /** Leaving cancels the running unlock; coming back re-arms it and opens /admin/login, and the signed login loads /admin with the session cookie. */
    @Test public void unlockAfterComingBack() throws Exception { enroll(); app.pause().stop(); app.restart().resume(); assertEquals(LOGIN, web.getUrl());
        // onStop cancels the pending prompt, and unlock stays inert until onRestart re-arms it.
        bridge.unlock(CSRF); await(BiometricSensor::pending); app.pause().stop(); assertFalse(BiometricSensor.pending()); bridge.unlock(CSRF); assertNothingStarted();
        // Success ends with /admin loaded from the redirect the server sends.
        app.restart().resume(); bridge.unlock(CSRF); await(BiometricSensor::pending); BiometricSensor.succeed(); await(() -> ADMIN.equals(web.getUrl()));
        // The cookie comes from the server's Set-Cookie. A second unlock on /admin/login starts
        // nothing, since one unlock is allowed per re-arming.
        assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("kitaa_session=")); web.loadUrl(LOGIN); bridge.unlock(CSRF); assertNothingStarted(); }

    /**
     * disable clears the local state only after the server's revoke, so the id is gone on both
     * sides.
     */
    @Test public void disableRevokesThenForgets() throws Exception { enroll(); String id = deviceId(); bridge.disable(CSRF); await(() -> !bridge.isEnabled()); assertFalse(KitaaServer.DEVICES.containsKey(id)); }

    /**
     * forget drops the enrollment on the phone without any request, so the server still knows the
     * id.
     */
    @Test public void forgetStaysLocal() throws Exception { enroll(); String id = deviceId(); bridge.forget(); assertFalse(bridge.isEnabled()); assertTrue(KitaaServer.DEVICES.containsKey(id)); }

    /**
     * Four refusals: a short token, a token with a foreign character, an http page, and a page
     * other than /admin.
     */
    @Test public void badTokenOrWrongPageDoesNothing() throws Exception { web.loadUrl(ADMIN); bridge.enable(CSRF.substring(1)); bridge.enable(CSRF.substring(1) + "-"); web.loadUrl("http://app.example/admin"); bridge.enable(CSRF); web.loadUrl("https://app.example/"); bridge.enable(CSRF); assertNothingStarted();
        // After enrolling, unlock on /admin starts nothing, and forget from another host leaves
        // the enrollment in place.
        enroll(); bridge.unlock(CSRF); web.loadUrl("https://app.example.evil/admin"); bridge.forget(); assertNothingStarted(); assertTrue(bridge.isEnabled()); }

    /**
     * A sensor error must end the flow with a status script and a failure toast.
     */
    @Test public void promptErrorAndGhairiClearBusy() throws Exception { web.loadUrl(ADMIN); bridge.enable(CSRF); await(BiometricSensor::pending); BiometricSensor.error(); await(() -> shadowOf(web).getLastEvaluatedJavascript() != null); assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Biometrics haijakamilika"));
        // The negative button gives a retry toast; the final enroll passing shows that neither
        // ending left the bridge busy.
        bridge.enable(CSRF); await(BiometricSensor::pending); BiometricSensor.pressNegative(); await(() -> ShadowToast.getTextOfLatestToast().startsWith("Unaweza kujaribu tena")); enroll(); }

    /**
     * With the id deleted on the server, the challenge request is answered 403.
     */
    @Test public void serverRefusalFails() throws Exception { enroll(); KitaaServer.DEVICES.remove(deviceId()); web.loadUrl(LOGIN); bridge.unlock(CSRF);
        // The refusal comes before any prompt, and the page stays on /admin/login.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Imeshindikana")); assertFalse(BiometricSensor.pending()); assertEquals(LOGIN, web.getUrl()); }
}
