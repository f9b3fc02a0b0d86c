package com.evderex.mobile.credentials;

/**
 * Credentials that wait for the user (e.g. a fingerprint) before a request can be sent.
 */
public abstract class DYBlockingCredentials extends DYCredentials {
}
