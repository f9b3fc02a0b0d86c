package com.evderex.mobile.tokens.sign;

public class DYSignStatus {
	
	/**
	 * Sign error codes are this base plus an offset, so DY_ESIGN_ALG_NOT_SUPPORTED is 196609.
	 */
	private static final int DYSIGNTATUS_ERROR_BASE = 196608;
	
	/**
	 * The signing algorithm requested is not supported at the moment
	 */
	public static final int DY_ESIGN_ALG_NOT_SUPPORTED = DYSIGNTATUS_ERROR_BASE + 1;
}
