/*
 * Lets pages in the WebView enroll, use and revoke a device-bound Keystore signing key for admin
 * login. Each JavaScript call hops to the UI thread and posts to the server on one background
 * thread. A BiometricPrompt then unlocks the private key to sign the returned challenge, and the
 * signature is posted back. Server cookies are copied into the WebView's CookieManager before each
 * callback runs. The busy flag allows one flow at a time, and the generation counter, bumped by
 * cancel, makes every late network or prompt callback from an earlier flow do nothing.
 */
package org.pritetra.kitaa;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Owns native admin biometrics: Android Keystore + BiometricPrompt + WebView session. */
public final class BiometricLogin {
    /**
     * ALIAS names the single Keystore entry. ORIGIN is the base of every POST and the only host
     * whose cookies are sent and stored.
     */
    private static final String ALIAS = "kitaa_admin_biometric_v1", ORIGIN = "https://app.example";
    private final MainActivity owner;
    private final WebView web;
    private final SharedPreferences preferences;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private CancellationSignal cancellation;
    /**
     * Only cancel changes this. Every async step captures it at start and drops its result if it
     * has moved.
     */
    private int generation = 0;
    /**
     * busy blocks overlapping flows until success, error, cancel or fail. attempted lets unlock
     * run once until notifyPage or retry clears it.
     */
    private boolean busy = false, attempted = false;

    /**
     * The file holds only the server-issued device_id.
     */
    BiometricLogin(MainActivity owner, WebView web) { this.owner = owner; this.web = web; preferences = owner.getSharedPreferences("kitaa_biometrics", Context.MODE_PRIVATE); }

    /**
     * Below API 28 the answer is always false, because sign needs BiometricPrompt.
     */
    @JavascriptInterface public boolean supported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return owner.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) return owner.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS; // fingerprint/face only on API 29
        FingerprintManager fingerprints = owner.getSystemService(FingerprintManager.class); // API 28: the key and the biometric-only prompt need an enrolled fingerprint, not just a screen lock
        return owner.getSystemService(KeyguardManager.class).isDeviceSecure() && fingerprints != null && fingerprints.hasEnrolledFingerprints();
    }
    /**
     * Enrollment is judged only by a non-empty device_id, not by whether the Keystore key exists.
     */
    @JavascriptInterface public boolean isEnabled() { return !preferences.getString("device_id", "").isEmpty(); }
    /**
     * Runs only on an /admin page, with no flow running, not yet enrolled, and a well-formed
     * token. Otherwise the call does nothing.
     */
    @JavascriptInterface public void enable(String csrf) { owner.runOnUiThread(() -> { if (!trustedAdmin() || busy || isEnabled() || !supported() || !validCsrf(csrf)) return; busy = true;
        post("/admin/biometric/enroll-challenge", new JSONObject(), csrf, first -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // every key use needs a fresh strong biometric
                spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            else
                spec.setUserAuthenticationValidityDurationSeconds(-1); // API 28/29: every signature needs fresh auth
            // getEncoded gives the X.509 SubjectPublicKeyInfo bytes, which are wrapped here as PEM
            // on one Base64 line.
            generator.initialize(spec.build()); String publicKey = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP) + "\n-----END PUBLIC KEY-----"; String challenge = first.getString("challenge");
            // The "kitaa-enroll:" prefix makes an enrollment signature differ from a login
            // signature over the same challenge. The device_id is committed synchronously before
            // busy clears.
            sign("Washa biometrics ya admin", "kitaa-enroll:" + challenge, signature -> post("/admin/biometric/enroll", new JSONObject().put("public_key", publicKey).put("challenge", challenge).put("signature", signature), csrf, done -> { preferences.edit().putString("device_id", done.getString("device_id")).commit(); busy = false; notifyPage("Biometrics imewashwa. Utaombwa uthibitishe unaporudi kwenye app."); })); });
    }); }
    /**
     * Runs only on exactly /admin/login, and only once until attempted is reset.
     */
    @JavascriptInterface public void unlock(String csrf) { owner.runOnUiThread(() -> { if (!trustedLogin() || busy || attempted || !isEnabled() || !validCsrf(csrf)) return; attempted = true; busy = true; try { String deviceId = preferences.getString("device_id", "");
        // The redirect must equal ORIGIN + "/admin" exactly. Otherwise the SecurityException
        // reaches post's catch, fail runs, and nothing loads.
        post("/admin/biometric/challenge", new JSONObject().put("device_id", deviceId), csrf, first -> { String challenge = first.getString("challenge"); sign("Ingia kwenye Admin", "kitaa-login:" + challenge, signature -> post("/admin/biometric/login", new JSONObject().put("device_id", deviceId).put("challenge", challenge).put("signature", signature), csrf, done -> { String redirect = done.getString("redirect"); if (!redirect.equals(ORIGIN + "/admin")) throw new SecurityException("Unexpected redirect"); busy = false; owner.biometricUnlocked(); web.loadUrl(redirect); })); }); } catch (Exception e) { fail(); } }); }
    /**
     * The local id and key are dropped only after the server confirms the revoke. If the revoke
     * fails, the device stays enabled.
     */
    @JavascriptInterface public void disable(String csrf) { owner.runOnUiThread(() -> { if (!trustedAdmin() || busy || !isEnabled() || !validCsrf(csrf)) return; busy = true; try { post("/admin/biometric/revoke", new JSONObject().put("device_id", preferences.getString("device_id", "")), csrf, done -> { forgetLocal(); notifyPage("Biometrics imezimwa kwenye simu hii."); }); } catch (Exception e) { fail(); } }); }
    /**
     * Clears only local state and never contacts the server.
     */
    @JavascriptInterface public void forget() { owner.runOnUiThread(() -> { if (trustedAdmin()) forgetLocal(); }); }
    private boolean trustedAdmin() { return MainActivity.isInternal(web.getUrl()) && Uri.parse(web.getUrl()).getPath().startsWith("/admin"); }
    private boolean trustedLogin() { return MainActivity.isInternal(web.getUrl()) && "/admin/login".equals(Uri.parse(web.getUrl()).getPath()); }
    /**
     * The token must be exactly 40 ASCII letters or digits. For example, 39 characters or one
     * hyphen fails, and the caller gets no feedback.
     */
    private boolean validCsrf(String value) { return value != null && value.matches("[a-zA-Z0-9]{40}"); }
    /**
     * Both callbacks may throw, so any failure in a chained step ends in fail.
     */
    private interface Signed { void accept(String signature) throws Exception; }
    private interface Done { void accept(JSONObject response) throws Exception; }

    /**
     * The key requires user authentication, so the initialised Signature can only sign through the
     * CryptoObject after the prompt succeeds. started ties every prompt callback to this flow.
     */
    private void sign(String title, String challenge, Signed signed) throws Exception { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw new SecurityException("Unsupported Android"); KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); Signature signature = Signature.getInstance("SHA256withRSA"); signature.initSign((PrivateKey) store.getKey(ALIAS, null)); cancellation = new CancellationSignal(); int started = generation;
        // Cancelling the prompt clears busy only if no cancel happened since the prompt opened.
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(owner).setTitle(title).setSubtitle("Thibitisha kwa fingerprint au face unlock ya simu yako").setNegativeButton("Ghairi", owner.getMainExecutor(), (d, w) -> { if (started == generation) { busy = false; notifyPage("Unaweza kujaribu tena au kutumia password."); } });
        // Below API 30 this restriction is not set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG); // prompt accepts strong biometrics only (API 30+)
        // On success it signs the UTF-8 bytes of the prefixed challenge and passes unwrapped
        // Base64 onward. Errors from signing or from the next post call fail.
        builder.build().authenticate(new BiometricPrompt.CryptoObject(signature), cancellation, owner.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() { @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { if (started != generation) return; try { Signature authorized = result.getCryptoObject().getSignature(); authorized.update(challenge.getBytes(StandardCharsets.UTF_8)); signed.accept(Base64.encodeToString(authorized.sign(), Base64.NO_WRAP)); } catch (Exception e) { fail(); } } @Override public void onAuthenticationError(int code, CharSequence message) { if (started == generation) { busy = false; notifyPage("Biometrics haijakamilika. Jaribu tena au tumia password."); } } }); }

    /**
     * Cookies are read on the calling thread before queueing. Redirects are not followed, so any
     * 3xx or other non-2xx status counts as failure. Reading stops with an error once the body
     * passes 16384 bytes. Set-Cookie headers are gathered by case-insensitive name. Results return
     * to the UI thread and are used only if the generation is unchanged.
     */
    private void post(String path, JSONObject data, String csrf, Done done) { int started = generation; String cookies = CookieManager.getInstance().getCookie(ORIGIN); network.execute(() -> { HttpURLConnection connection = null; try { connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection(); connection.setRequestMethod("POST"); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(15000); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("X-CSRF-TOKEN", csrf); connection.setRequestProperty("User-Agent", "KitaaAndroid/" + BuildInfo.VERSION_CODE); if (cookies != null) connection.setRequestProperty("Cookie", cookies); try (OutputStream output = connection.getOutputStream()) { output.write(data.toString().getBytes(StandardCharsets.UTF_8)); } int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new IOException("Login unavailable"); ByteArrayOutputStream bytes = new ByteArrayOutputStream(); try (InputStream input = connection.getInputStream()) { byte[] buffer = new byte[2048]; int read; while ((read = input.read(buffer)) != -1) { bytes.write(buffer, 0, read); if (bytes.size() > 16384) throw new IOException("Oversized response"); } } JSONObject response = new JSONObject(bytes.toString("UTF-8")); List<String> setCookies = new ArrayList<>(); for (Map.Entry<String, List<String>> item : connection.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(item.getKey())) setCookies.addAll(item.getValue()); owner.runOnUiThread(() -> { if (started == generation) applyCookies(setCookies, 0, started, () -> { if (started == generation) try { done.accept(response); } catch (Exception e) { fail(); } }); }); } catch (Exception e) { owner.runOnUiThread(() -> { if (started == generation) fail(); }); } finally { if (connection != null) connection.disconnect(); } }); }
    /**
     * Each setCookie completion starts the next one, so next runs only after every cookie is
     * stored. An empty list runs next at once, and a cancel stops the chain midway.
     */
    private void applyCookies(List<String> values, int index, int started, Runnable next) { if (started != generation) return; if (index == values.size()) { next.run(); return; } CookieManager.getInstance().setCookie(ORIGIN, values.get(index), done -> applyCookies(values, index + 1, started, next)); }
    /**
     * Clears busy so a new flow can start.
     */
    private void fail() { busy = false; notifyPage("Imeshindikana. Hakikisha intaneti ipo; unaweza kuingia kwa password na kuwasha biometrics upya."); }
    /**
     * Resets attempted so unlock may run again. JSONObject.quote escapes the message into a
     * JavaScript string. The event fires only while an internal page is shown.
     */
    private void notifyPage(String message) { attempted = false; Toast.makeText(owner, message, Toast.LENGTH_LONG).show(); if (MainActivity.isInternal(web.getUrl())) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('kitaa-biometric-status',{detail:" + JSONObject.quote(message) + "}));", null); }
    /**
     * Cancelling first stops pending callbacks from saving a device_id again after the clear.
     * Keystore deletion errors are ignored.
     */
    void forgetLocal() { cancel(); preferences.edit().clear().commit(); try { KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); store.deleteEntry(ALIAS); } catch (Exception ignored) { } }
    /**
     * Re-arms unlock without touching busy or generation.
     */
    void retry() { attempted = false; }
    /**
     * Incrementing generation invalidates every pending network, cookie and prompt callback.
     */
    void cancel() { generation++; busy = false; if (cancellation != null) cancellation.cancel(); }
    /**
     * shutdownNow interrupts the running request and discards queued ones. The object cannot post
     * again afterwards.
     */
    void destroy() { cancel(); network.shutdownNow(); }
}
