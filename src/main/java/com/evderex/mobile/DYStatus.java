package com.evderex.mobile;

/**
 * This class represents the status returned from Dyadic operations
 *
 */
public class DYStatus {
	/**
	 * The status code
	 */
	private final int code;
	/**
	 * The status description
	 */
	private final String description;
	/**
	 * The status suggestion
	 */
	private final String suggestion;

	public DYStatus(int code, String description, String suggestion) {
		this.code = code;
		this.description = description;
		this.suggestion = suggestion;
	}

	/**
	 * Returns the status code
	 * 
	 */
	public int getCode() {
		return this.code;
	}

	/**
	 * Returns the status description
	 * 
	 */
	public String getDescription() {
		if (DYMobileUtils.isNullOrEmpty(description))
			return "";
		return description;
	}

	/**
	 * Returns the status suggestion
	 * 
	 */
	public String getSuggestion() {
		return this.suggestion;
	}

	public DYStatus(int code, String description) {
		this.code = code;
		this.description = description;
		this.suggestion = "";
	}
}
