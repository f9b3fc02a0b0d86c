/*
 * Drives fingerprint signing end to end under Robolectric, with the shadow fingerprint manager
 * acting as the sensor. The shadow's static pendingCallback field shows whether an authentication
 * is listening. setUp gives each test an activity that looks able to authenticate. Tests create a
 * token through SignCalls and start a signing whose result lands in a SignCalls.Result and a
 * latch. They then drive the dialog and sensor, pumping the main looper with waitFor until the
 * expected state appears.
 */
package com.evderex.mobile.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.evderex.dymobilesdk.R;
import com.evderex.mobile.SignCalls;
import com.evderex.mobile.WithSigningServer;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.fingerprint.DYFPAuthDialogFragment;
import com.evderex.mobile.fingerprint.DYFingerprintSigner;
import com.evderex.mobile.tokens.sign.DYSign;

import java.lang.ref.WeakReference;
import java.security.Signature;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/** Fingerprint credentials, with Robolectric's fingerprint manager as the sensor. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintCredentialsTest extends WithSigningServer {
	/**
	 * The signed message; the first test verifies the returned signature over exactly these bytes.
	 */
	private final byte[] data = "pay 100 to 900045".getBytes();
	/**
	 * Kept so tests can recreate the activity, or pause, stop and save its state.
	 */
	private ActivityController<Activity> controller;
	private Activity activity;
	/**
	 * The shadow behind the activity's FingerprintManager; authenticationSucceeds and
	 * authenticationFails on it answer whichever callback is pending.
	 */
	private ShadowFingerprintManager sensor;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the dialog's fragment
		// transactions can run.
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		// With the hardware flag and one default fingerprint below, the device looks able to
		// authenticate; noHardwareOrNoEnrolledFingerIsReported clears these one at a time.
		shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
	}

	/** Runs the main looper until the condition holds, as the UI thread would meanwhile. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 600 rounds of idle plus a 100 ms sleep, about 60 seconds, so the assert
		// below fails the test instead of hanging; the sleep lets other threads progress between
		// idles.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private DYFPAuthDialogFragment dialog() {
		// Null until the signer adds the fragment under this tag, and again once the dialog is
		// dismissed.
		return (DYFPAuthDialogFragment) activity.getFragmentManager().findFragmentByTag("com.evderex.mobile.fingerprint.DYFingerprintSigner");
	}

	private static FingerprintManager.AuthenticationCallback pending() {
		// The shadow's private static callback of the authenticate call in progress; null means
		// nothing is listening. Being static, it survives activity recreation, so tests clear it
		// by hand.
		return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
	}

	/** Starts a signing that waits for the finger; returns when the dialog shows and the sensor listens. */
	private SignCalls.Result startSigning(CountDownLatch done) throws InterruptedException {
		SignCalls.Result result = new SignCalls.Result();
		// Cleared first so a callback left by an earlier signing cannot satisfy the wait below.
		ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCallback", null);
		// The callback stores status and signature before counting down, so a thread that sees the
		// latch at zero reads both.
		DYSign.getInstance().sign(data, new DYFingerprintCredentials(activity), null, (status, signature) -> {
			result.status = status;
			result.signature = signature;
			done.countDown();
		});
		// Needs both the dialog's view, which tests click in, and a live callback for the sensor
		// to answer.
		waitFor(() -> dialog() != null && dialog().getView() != null && pending() != null);
		return result;
	}

	@Test
	public void enrollAndSignWithARecognisedFinger() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYFingerprintCredentials(activity), null).getCode());
		CountDownLatch done = new CountDownLatch(1);
		// The application's private list of lifecycle callbacks, read so its size after the
		// rotation can be compared with the size before signing.
		List<?> callbacks = ReflectionHelpers.getField(activity.getApplication(), "mActivityLifecycleCallbacks");
		int registered = callbacks.size();
		SignCalls.Result result = startSigning(done);
		// the dialog and the sensor outlive a rotation; the signer's callbacks go with the old activity
		activity = controller.recreate().get();
		waitFor(() -> dialog() != null && dialog().getView() != null);
		// Equal size means the signing and the rotation together left no lifecycle callbacks
		// registered.
		assertEquals(registered, callbacks.size());
		// Reaches the callback registered before the rotation, still held in the static field.
		sensor.authenticationSucceeds();
		waitFor(() -> done.getCount() == 0);
		// The status description serves as the failure message when the code is not 0.
		assertEquals(result.status.getDescription(), 0, result.status.getCode());
		// Plain JCA SHA256withRSA against DYSign's public key checks the signature independently
		// of the SDK's signing path.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(DYSign.getInstance().getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(result.signature));
	}

	@Test
	public void unrecognisedFingerLetsTheUserRetryAndCancelEndsTheSigning() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYFingerprintCredentials(activity), null).getCode());
		CountDownLatch done = new CountDownLatch(1);
		SignCalls.Result result = startSigning(done);
		// A failed match keeps the signing open: the dialog shows a warning and the latch stays at
		// 1.
		sensor.authenticationFails();
		TextView status = dialog().getView().findViewById(R.id.fingerprint_status);
		assertEquals("Fingerprint not recognized. Try again", status.getText().toString());
		assertEquals(activity.getColor(R.color.warning_color), status.getCurrentTextColor());
		ImageView icon = dialog().getView().findViewById(R.id.fingerprint_icon);
		assertEquals(R.drawable.ic_fingerprint_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// idleFor advances the paused looper's clock by 1.6 seconds, by which time the dialog has
		// reset text, colour and icon to the prompt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals("Touch sensor", status.getText().toString());
		assertEquals(activity.getColor(R.color.hint_color), status.getCurrentTextColor());
		assertEquals(R.drawable.ic_fp_40px, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(1, done.getCount());

		// Taken before the cancel, which clears pending(), so the error can still be delivered to
		// it.
		FingerprintManager.AuthenticationCallback callback = pending();
		dialog().getView().findViewById(R.id.cancel_button).performClick();
		waitFor(() -> dialog() == null);
		// the dialog's cancel stopped the sensor, which answers as the framework does
		assertNull(pending());
		// Delivered by hand as the framework's answer to a cancelled authentication; the signing
		// then ends with code 10.
		callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertEquals(10, result.status.getCode());
	}

	@Test
	public void aSignerSignsAgainAfterACancelAndStartsNothingWhenItsDialogCannotShow() throws Exception {
		// Creates the key that signData uses by alias; the signer is then driven directly, without
		// DYSign or credentials.
		DYCrypto.generateSignKeypairInSecureElementWithUserAuth("fingerprint-key");
		DYFingerprintSigner signer = new DYFingerprintSigner(new WeakReference<>(activity), null);
		SignCalls.Result result = new SignCalls.Result();
		// No waiting here: the help hint below arrives while the dialog's views may not exist yet.
		signer.signData(data, "fingerprint-key", (status, signature) -> result.status = status);
		// a hint before the dialog's views exist
		pending().onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "Move your finger");
		waitFor(() -> dialog() != null && dialog().getView() != null);
		dialog().getView().findViewById(R.id.cancel_button).performClick();
		waitFor(() -> dialog() == null);

		// A second signing on the same signer after a cancel registers a callback at once, and the
		// success answers synchronously, so the status is read with no waiting.
		signer.signData(data, "fingerprint-key", (status, signature) -> result.status = status);
		assertNotNull(pending());
		sensor.authenticationSucceeds();
		assertEquals(0, result.status.getCode());

		// After the state is saved, fragment commits are no longer allowed, so the dialog cannot
		// show; the next signing must end with code 10 and register no callback.
		controller.pause().stop().saveInstanceState(new Bundle());
		// Cleared so the null check below shows this signData registered nothing.
		ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCallback", null);
		signer.signData(data, "fingerprint-key", (status, signature) -> result.status = status);
		assertEquals(10, result.status.getCode());
		assertNull(pending());
	}

	@Test
	public void noHardwareOrNoEnrolledFingerIsReported() throws Exception {
		// Only the enrolled fingers go first, giving 23; clearing the hardware flag afterwards
		// gives 11.
		sensor.setHasEnrolledFingerprints(false);
		assertEquals(23, SignCalls.createToken(new DYFingerprintCredentials(activity), null).getCode());
		sensor.setIsHardwareDetected(false);
		assertEquals(11, SignCalls.createToken(new DYFingerprintCredentials(activity), null).getCode());
		((ShadowContextImpl) Shadow.extract(activity.getApplication().getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
		assertEquals(11, SignCalls.createToken(new DYFingerprintCredentials(activity), null).getCode());
	}
}
