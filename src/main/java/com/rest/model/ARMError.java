/*
 * Carries an error reported over JSON: a name, a message, a domain, a retriable flag and a typed
 * error kind. equals, hashCode and toString all cover the same five fields, so objects parsed from
 * identical JSON compare equal.
 */
package com.rest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class ARMError implements Serializable {

	@SerializedName("name")
	private String						 name							= null;

	@SerializedName("message")
	private String						 message					= null;

	@SerializedName("domain")
	private String						 domain						= null;

	/**
	 * Boxed so that a missing or null retriable stays null instead of defaulting to false.
	 */
	@SerializedName("retriable")
	private Boolean						 retriable				= null;

	/**
	 * Gson matches error_type text against these constant names exactly, so "PNR_failed" parses
	 * but "pnr_failed" yields a null errorType.
	 */
	public enum ErrorTypeEnum {
		wifi_failed, PNR_failed, arm_no_internet, PNR_Timeout, arm_unauthorized, arm_UUID_not_exist, mobile_no_internet, data_too_big;
	}

	@SerializedName("error_type")
	private ErrorTypeEnum	errorType	= null;

	/**
	 * the error message
	 **/
	public String getMessage() {
		return message;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || ARMError.class != o.getClass()) {
			return false;
		}
		ARMError armError = (ARMError) o;
		return Objects.equals(name, armError.name) &&
		    Objects.equals(message, armError.message) &&
		    Objects.equals(domain, armError.domain) &&
		    Objects.equals(retriable, armError.retriable) &&
		    Objects.equals(errorType, armError.errorType);
	}

	@Override
	public int hashCode() {
		// Folds in the fields in the same order equals compares them; each step multiplies the
		// running value by 31 before adding the next field's hash, with null counted as 0.
		int result = 17;
		result = 31 * result + Objects.hashCode(name);
		result = 31 * result + Objects.hashCode(message);
		result = 31 * result + Objects.hashCode(domain);
		result = 31 * result + Objects.hashCode(retriable);
		result = 31 * result + Objects.hashCode(errorType);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ARMError {\n");

		sb.append("  name: ").append(name).append("\n");
		sb.append("  message: ").append(message).append("\n");
		sb.append("  domain: ").append(domain).append("\n");
		sb.append("  retriable: ").append(retriable).append("\n");
		sb.append("  errorType: ").append(errorType).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
