package com.evderex.mobile.credentials;

/**
 * Credentials that apply themselves without waiting for the user, so they also serve the proxy
 * mode.
 */
public abstract class DYNonBlockingCredentials extends DYCredentials {

	/**
	 * Whether the signing key made at enrollment requires user authentication to be used.
	 */
	protected boolean enableUserAuthenticationCheck = false;
}
