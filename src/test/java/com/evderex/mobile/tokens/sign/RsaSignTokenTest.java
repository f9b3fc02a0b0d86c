/*
 * Covers RSA sign tokens through DYSign and SignCalls. This includes creation, replacement by a
 * second creation, signing, refresh, deletion and local deletion. It also covers enrollment with
 * proof of work required while the server is stopped, signing after the SDK is destroyed, and PIN
 * and LDAP credentials. Every result is checked by its numeric status code: 0 means success, and
 * wrong credentials give 12.
 */
package com.evderex.mobile.tokens.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evderex.mobile.DYMobile;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.SignCalls;
import com.evderex.mobile.WithSigningServer;
import com.evderex.mobile.credentials.DYLDAPCredentials;
import com.evderex.mobile.credentials.DYNoCredentials;
import com.evderex.mobile.credentials.DYPinCredentials;
import com.evderex.mobile.tokens.DYInternalToken;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RSA sign tokens through DYSign, and the credentials, against the signing-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RsaSignTokenTest extends WithSigningServer {
	private final byte[] data = "pay 100 to 900045".getBytes();

	@Test
	public void rsaTokenLifecycle() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), null).getCode());
		String first = DYSign.getInstance().getFactory().listTokens().get(0).getUID();
		assertNull(DYSign.getInstance().getFactory().getTokenWithEntropy(first, "00"));
		// A second createToken replaces the first token: the list still holds one token, and its
		// UID differs from the first.
		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), null).getCode());
		assertEquals(1, DYSign.getInstance().getFactory().listTokens().size());
		assertNotEquals(first, DYSign.getInstance().getFactory().listTokens().get(0).getUID());

		assertTrue(DYSign.getInstance().signTokenExists());
		// Three signs in a row and then one after refresh. Each is checked against the public key
		// by signsVerifiably.
		for (int i = 0; i < 3; i++) {
			SignCalls.signsVerifiably("SHA256withRSA", data, new DYNoCredentials());
		}
		assertEquals(0, SignCalls.refresh().getCode());
		SignCalls.signsVerifiably("SHA256withRSA", data, new DYNoCredentials());

		assertEquals(0, SignCalls.delete().getCode());
		assertFalse(DYSign.getInstance().signTokenExists());
		// Once the token is deleted, a sign returns status 3.
		assertEquals(3, SignCalls.sign(data, new DYNoCredentials()).status.getCode());

		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), null).getCode());
		// deleteLocalToken returns no status, so signTokenExists is the only check that it worked.
		DYSign.getInstance().deleteLocalToken();
		assertFalse(DYSign.getInstance().signTokenExists());
	}

	@Test
	public void enrollmentWhenTheServerAskingProofOfWorkIsGoneReportsIt() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), null).getCode());
		// Sets pow_required in the cached client settings and then stops the server. Enrollment
		// therefore runs with proof of work required and nothing to answer it, and it returns 1.
		DYMobile.serverInfos.get("SERVER_INFO_CLIENT_SETTINGS").put("pow_required", true);
		stopServer();
		try {
			assertEquals(1, SignCalls.createToken(new DYNoCredentials(), null).getCode());
		} finally {
			// In finally, so the server is running again even if the assertion fails.
			startServer();
		}
	}

	@Test
	public void beforeInitSigningReportsIt() throws Exception {
		// After destroy, signing returns 20.
		DYMobile.getInstance().destroy();
		assertEquals(20, SignCalls.sign(data, new DYNoCredentials()).status.getCode());
	}

	@Test
	public void pinCredentialsRefuseAWrongPinAndChange() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYPinCredentials("1234"), null).getCode());
		SignCalls.signsVerifiably("SHA256withRSA", data, new DYPinCredentials("1234"));
		// A wrong PIN is refused with 12. The refresh that follows still returns 0, so the failed
		// attempt leaves the token usable.
		assertEquals(12, SignCalls.sign(data, new DYPinCredentials("9999")).status.getCode());
		assertEquals(0, SignCalls.refresh().getCode());

		// changePIN answers through a callback. The one-element array carries the status out of
		// the lambda, and the latch waits up to 60 seconds for it.
		DYStatus[] changed = new DYStatus[1];
		CountDownLatch done = new CountDownLatch(1);
		// The cast depends on the only listed token being a DYInternalToken, the type that
		// changePIN takes.
		DYInternalToken token = (DYInternalToken) DYSign.getInstance().getFactory().listTokens().get(0);
		DYPinCredentials.changePIN(new DYPinCredentials("1234"), new DYPinCredentials("5678"), token, status -> {
			changed[0] = status;
			done.countDown();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertEquals(0, changed[0].getCode());
		SignCalls.signsVerifiably("SHA256withRSA", data, new DYPinCredentials("5678"));
		// After the change the new PIN signs and the old PIN gets 12.
		assertEquals(12, SignCalls.sign(data, new DYPinCredentials("1234")).status.getCode());

		// Restoring the stored copy makes the next refresh return 25, just as in the ECDSA test.
		assertEquals(0, SignCalls.deleteAndRestoreStoredCopy().getCode());
		assertEquals(25, SignCalls.refresh().getCode());
	}

	@Test
	public void ldapCredentialsReachTheServer() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYLDAPCredentials("alice", "secret"), null).getCode());
		SignCalls.signsVerifiably("SHA256withRSA", data, new DYLDAPCredentials("alice", "secret"));
		// The same user with a wrong password is refused with 12, the same code a wrong PIN gets.
		assertEquals(12, SignCalls.sign(data, new DYLDAPCredentials("alice", "wrong")).status.getCode());
	}
}
