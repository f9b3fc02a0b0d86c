/*
 * Helpers that set up the device and turn DYSign's callback calls into blocking ones. setUpDevice
 * installs AndroidKeyStoreProvider and a fixed Android ID, and initDevice also clears the static
 * server info cache, then inits DYMobile against SERVER. Each DYSign helper waits on a
 * CountDownLatch for up to 120 s, fails with "no answer" if no callback comes, and returns what
 * the callback received. deleteAndRestoreStoredCopy and signsVerifiably build on delete and sign.
 */
package com.evderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evderex.mobile.credentials.DYCredentials;
import com.evderex.mobile.tokens.sign.DYSign;

import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

/** Test helper: the device's part (Android ID, keystore) and DYSign's calls made synchronous. */
public final class SignCalls {
	/**
	 * Same host as the ENV_UAT base URL that BraviNorTest checks.
	 */
	public static final String SERVER = "https://uat.wallet-test.example/dyadic-mobile-server";

	/** What a listener received. */
	public static final class Result {
		/**
		 * Written on the callback's thread and read after await; the latch's countDown and await
		 * make the writes visible.
		 */
		public DYStatus status;
		public byte[] signature;
	}

	private SignCalls() {
	}

	/** Sets up the device as a phone has it: the Android keystore and an Android ID. */
	public static Context setUpDevice() {
		Context app = RuntimeEnvironment.getApplication();
		AndroidKeyStoreProvider.install();
		// A fixed Android ID, so every test runs as the same device.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		return app;
	}

	/** Sets up the device, clears the process-wide server info cache, and inits. */
	public static Context initDevice(X509Certificate certificate) {
		Context app = setUpDevice();
		// Cleared so this init starts without server info cached by an earlier test or server.
		DYMobile.serverInfos.clear();
		// Asserts code 0 so a failed setup stops the test here.
		assertEquals(0, DYMobile.getInstance().init(app, SERVER, null, "app", certificate).getCode());
		return app;
	}

	public static DYStatus createToken(DYCredentials credentials, Map<String, String> configParams) throws InterruptedException {
		Result result = new Result();
		CountDownLatch done = new CountDownLatch(1);
		// Fixed label and user; only the credentials and config parameters vary between callers.
		DYSign.getInstance().createSignToken("label", "user", credentials, configParams, (status, token) -> {
			result.status = status;
			done.countDown();
		});
		// Fails the test if no callback arrives within 120 s; otherwise returns the callback's
		// status.
		assertTrue("no answer", done.await(120, TimeUnit.SECONDS));
		return result.status;
	}

	public static Result sign(byte[] data, DYCredentials credentials) throws InterruptedException {
		Result result = new Result();
		CountDownLatch done = new CountDownLatch(1);
		DYSign.getInstance().sign(data, credentials, null, (status, signature) -> {
			result.status = status;
			result.signature = signature;
			done.countDown();
		});
		assertTrue("no answer", done.await(120, TimeUnit.SECONDS));
		return result;
	}

	public static DYStatus refresh() throws InterruptedException {
		DYStatus[] result = new DYStatus[1];
		CountDownLatch done = new CountDownLatch(1);
		DYSign.getInstance().refresh(status -> {
			result[0] = status;
			done.countDown();
		});
		assertTrue("no answer", done.await(120, TimeUnit.SECONDS));
		return result[0];
	}

	public static DYStatus delete() throws InterruptedException {
		DYStatus[] result = new DYStatus[1];
		CountDownLatch done = new CountDownLatch(1);
		DYSign.getInstance().deleteSignToken(status -> {
			result[0] = status;
			done.countDown();
		});
		assertTrue("no answer", done.await(120, TimeUnit.SECONDS));
		return result[0];
	}

	/** Deletes the sign token, then puts the phone's stored copy of it back as a restored backup would. */
	public static DYStatus deleteAndRestoreStoredCopy() throws InterruptedException {
		// Snapshot of the encrypted storage preferences taken before the delete.
		SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("dyencryptedstorage", Context.MODE_PRIVATE);
		Map<String, ?> copy = store.getAll();
		DYStatus deleted = delete();
		SharedPreferences.Editor editor = store.edit();
		// Every entry is written back as a String, so a value of another type would throw
		// ClassCastException; commit writes at once, before the status is returned.
		copy.forEach((key, value) -> editor.putString(key, (String) value));
		editor.commit();
		return deleted;
	}

	/** Signs data with the credentials and checks the signature with the token's public key. */
	public static void signsVerifiably(String algorithm, byte[] data, DYCredentials credentials) throws Exception {
		// The status code must be 0, and its description is the failure message.
		Result result = sign(data, credentials);
		assertEquals(result.status.getDescription(), 0, result.status.getCode());
		PublicKey key = DYSign.getInstance().getPublicKey();
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(key);
		verifier.update(data);
		// The signature must verify with the token's public key under the algorithm the caller
		// names.
		assertTrue("signature does not verify", verifier.verify(result.signature));
	}
}
