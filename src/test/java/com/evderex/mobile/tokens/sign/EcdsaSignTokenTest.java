/*
 * Runs the ECDSA sign-token lifecycle through SignCalls and DYSign. It creates a token with a PIN,
 * signs twice, refreshes, and signs again. It then deletes the token and restores a stored copy,
 * after which a refresh returns 25 instead of 0. A second test checks that a sign call with the
 * wrong kind of credentials answers its callback exactly once with code 27, while the token still
 * signs with the kind it was created with.
 */
package com.evderex.mobile.tokens.sign;

import static org.junit.Assert.assertEquals;

import com.evderex.mobile.DYStatus;
import com.evderex.mobile.SignCalls;
import com.evderex.mobile.WithSigningServer;
import com.evderex.mobile.credentials.DYNoCredentials;
import com.evderex.mobile.credentials.DYPinCredentials;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ECDSA sign tokens through DYSign against the signing-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EcdsaSignTokenTest extends WithSigningServer {
	/**
	 * These creation options select the ECDSA token type. The RSA tests pass null here.
	 */
	private static final Map<String, String> ECDSA = Collections.singletonMap("SIGN_TOKEN_TYPE", "ECDSA");
	private final byte[] data = "pay 100 to 900045".getBytes();

	@Test
	public void ecdsaTokenSignsRefreshesAndIsDeleted() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYPinCredentials("4821"), ECDSA).getCode());
		DYPinCredentials pin = new DYPinCredentials("4821");
		SignCalls.signsVerifiably("SHA256withECDSA", data, pin);
		SignCalls.signsVerifiably("SHA256withECDSA", data, pin);
		assertEquals(0, SignCalls.refresh().getCode());
		SignCalls.signsVerifiably("SHA256withECDSA", data, new DYPinCredentials("4821"));
		// Once the stored copy is back in place, the refresh below no longer succeeds.
		assertEquals(0, SignCalls.deleteAndRestoreStoredCopy().getCode());
		assertEquals(25, SignCalls.refresh().getCode());
	}

	@Test
	public void mismatchedCredentialsAreRefusedOnce() throws Exception {
		assertEquals(0, SignCalls.createToken(new DYNoCredentials(), ECDSA).getCode());
		List<DYStatus> answers = new CopyOnWriteArrayList<>();
		// The callback only records each status it receives. The list is copy-on-write because the
		// callback may arrive on another thread.
		DYSign.getInstance().sign(data, new DYPinCredentials("1234"), null, (status, signature) -> answers.add(status));
		SignCalls.signsVerifiably("SHA256withECDSA", data, new DYNoCredentials());
		// Exactly one answer shows that the refused request was reported once and not repeated.
		assertEquals(1, answers.size());
		assertEquals(27, answers.get(0).getCode());
	}
}
