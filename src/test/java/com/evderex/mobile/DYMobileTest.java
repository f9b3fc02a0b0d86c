/*
 * Tests DYMobile's init and destroy, its overloads and how it fetches, verifies and caches server
 * info, using the process that StandIns.startSigningServer starts with the options each test
 * gives. DYMobile.serverInfos is a static map shared by every test; SignCalls.initDevice clears it
 * before each init, so a test sees only what its own calls cached. tearDown stops the test's
 * server and destroys DYMobile if a test left it inited.
 */
package com.evderex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.communication.DYRestComm;
import com.evderex.mobile.credentials.DYNoCredentials;
import com.evderex.mobile.storage.DYEncryptedStorage;
import com.evderex.mobile.storage.DYStorage;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Init / destroy / updateServerInfo, and server info and client settings. */
@RunWith(RobolectricTestRunner.class)
public class DYMobileTest {
	/**
	 * The current test's server process; it stays null in tests that start none.
	 */
	private Process server;

	@After
	public void tearDown() throws Exception {
		StandIns.stop(server);
		// destroy is called only when a test left DYMobile inited.
		if (DYMobile.getInstance().isInitialized()) {
			DYMobile.getInstance().destroy();
		}
	}

	private static X509Certificate standInCertificate(Context app) throws Exception {
		// The certificate parsed straight from the asset, to compare with what init loads from the
		// same asset name.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(app.getAssets().open("standin.crt"));
	}

	@Test
	public void initFormsAndDestroy() throws Exception {
		// Without a certificate, init picks a DYRestComm and a DYEncryptedStorage by default.
		Context app = SignCalls.initDevice(null);
		DYMobile mobile = DYMobile.getInstance();
		assertTrue(mobile.getDYInitParams().comm instanceof DYRestComm);
		assertTrue(mobile.getDYInitParams().storage instanceof DYEncryptedStorage);

		List<String> told = new ArrayList<>();
		// destroy calls the registered callbacks in the order they were registered.
		mobile.register(() -> told.add("first"));
		mobile.register(() -> told.add("second"));
		mobile.destroy();
		assertEquals(Arrays.asList("first", "second"), told);
		assertFalse(mobile.isInitialized());

		DYComm comm = new DYRestComm(SignCalls.SERVER, null);
		DYStorage storage = new DYStorage(app);
		// Given an asset name, init loads it as a certificate equal to the one parsed directly.
		assertEquals(0, mobile.init(app, storage, comm, "app", "standin.crt").getCode());
		assertEquals(standInCertificate(app), mobile.getDYInitParams().certificate);
		mobile.destroy();

		// A missing certificate asset gives DY_ENOENT, both here and through the overload without
		// storage on a new DYMobile.
		assertEquals(DYCoreStatus.DY_ENOENT, mobile.init(app, storage, comm, "app", "missing.crt").getCode());
		assertEquals(DYCoreStatus.DY_ENOENT, new DYMobile().init(app, comm, "app", "missing.crt").getCode());
		// This overload takes a server URL, a settings map and an already parsed certificate.
		assertEquals(0, mobile.init(app, SignCalls.SERVER, Collections.singletonMap("client", "stream"), "app", standInCertificate(app)).getCode());
	}

	@Test
	public void serverInfoFetchedAtFirstEnrollmentCachedAndUpdatable() throws Exception {
		server = StandIns.startSigningServer();
		Context app = SignCalls.initDevice(null);
		// Creating a token fetches the server info into serverInfos.
		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), null).getCode());
		byte[] key1 = (byte[]) DYMobile.serverInfos.get("SERVER_INFO_KEYS").get("key1");
		assertEquals(67, key1.length);
		// the inner settings are cached, not their signed wrapper
		assertFalse(DYMobile.serverInfos.get("SERVER_INFO_CLIENT_SETTINGS").has("signature"));

		// One-element array so the lambda can hand the reply out; the latch makes await see it.
		JSONObject[] reply = new JSONObject[1];
		CountDownLatch done = new CountDownLatch(1);
		new DYRestComm(SignCalls.SERVER, null).loadServerInfo("app", (status, response) -> {
			reply[0] = response;
			done.countDown();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		DYMobile.getInstance().destroy();
		// initDevice clears the cache before this init with a certificate, so the unchanged key1
		// can only come from updateServerInfo accepting the raw reply.
		SignCalls.initDevice(standInCertificate(app));
		assertEquals(0, DYMobile.getInstance().updateServerInfo(reply[0]).getCode());
		assertArrayEquals(key1, (byte[]) DYMobile.serverInfos.get("SERVER_INFO_KEYS").get("key1"));
	}

	@Test
	public void verifiedInfoAndSettingsWithCertificateAndProofOfWork() throws Exception {
		// With the "--pow" option the server's client settings include pow_required.
		server = StandIns.startSigningServer("--pow", "12");
		Context app = SignCalls.initDevice(null);
		// The first init only supplies the context for reading the certificate asset; this second
		// init replaces it with one that verifies.
		SignCalls.initDevice(standInCertificate(app));
		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), null).getCode());
		assertTrue(DYMobile.serverInfos.get("SERVER_INFO_CLIENT_SETTINGS").has("pow_required"));
		// without a certificate the settings are cached unverified, in the same shape
		SignCalls.initDevice(null);
		// The second token is created with the is_pqc config parameter set.
		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), Collections.singletonMap("is_pqc", "true")).getCode());
		assertTrue(DYMobile.serverInfos.get("SERVER_INFO_CLIENT_SETTINGS").has("pow_required"));
	}

	@Test
	public void badlySignedOrExpiredInfoIsRefused() throws Exception {
		// Each case pairs a server option with the status code expected for it; iteration order
		// does not matter because each round restarts the server and initDevice clears the cache.
		for (Map.Entry<String, Integer> info : Map.of("bad-signature", 18, "expired", 19).entrySet()) {
			server = StandIns.startSigningServer("--info", info.getKey());
			Context app = SignCalls.initDevice(null);
			SignCalls.initDevice(standInCertificate(app));
			assertEquals(info.getKey(), (int) info.getValue(), SignCalls.createToken(new DYNoCredentials(), null).getCode());
			// Refused info leaves no keys cached.
			assertFalse(DYMobile.serverInfos.containsKey("SERVER_INFO_KEYS"));
			DYStatus[] reloaded = new DYStatus[1];
			CountDownLatch done = new CountDownLatch(1);
			// Reloading the settings reports the same code as the token creation.
			DYSettings.getInstance().reloadSettings((status, settings) -> {
				reloaded[0] = status;
				done.countDown();
			});
			assertTrue(done.await(60, TimeUnit.SECONDS));
			assertEquals(info.getKey(), (int) info.getValue(), reloaded[0].getCode());
			StandIns.stop(server);
		}
		// Cleared because each round already stopped its server, so tearDown has none left to
		// stop.
		server = null;
	}
}
