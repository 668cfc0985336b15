/*
 * Stand-in for the phone's biometric sensor (a device): a BiometricPrompt shadow, registered in
 * robolectric.properties, that keeps the pending prompt until a run lets the finger succeed (with
 * the CryptoObject the prompt was given), ends it in an error, or presses its negative button.
 */
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(BiometricPrompt.class)
public class BiometricSensor {
    private static BiometricSensor pending;
    @RealObject private BiometricPrompt prompt;
    private BiometricPrompt.CryptoObject crypto;
    private Executor executor;
    private BiometricPrompt.AuthenticationCallback callback;

    /** A cancelled prompt is no longer pending. */
    @Implementation protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) { this.crypto = crypto; this.executor = executor; this.callback = callback; pending = this; cancel.setOnCancelListener(() -> { if (pending == this) pending = null; }); }
    public static boolean pending() { return pending != null; }
    public static void succeed() { BiometricSensor s = take(); s.executor.execute(() -> s.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(s.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))); }
    public static void error() { BiometricSensor s = take(); s.executor.execute(() -> s.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Lockout")); }
    /** The builder keeps the negative button's executor and listener in the prompt's mNegativeButtonInfo. */
    public static void pressNegative() { BiometricSensor s = take(); Object button = ReflectionHelpers.getField(s.prompt, "mNegativeButtonInfo"); Executor executor = ReflectionHelpers.getField(button, "executor"); android.content.DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener"); executor.execute(() -> listener.onClick(null, 0)); }
    public static void reset() { pending = null; }
    private static BiometricSensor take() { if (pending == null) throw new IllegalStateException("no prompt is showing"); BiometricSensor s = pending; pending = null; return s; }
}
