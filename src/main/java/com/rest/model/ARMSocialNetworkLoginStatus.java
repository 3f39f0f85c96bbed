/*
 * Reports the login state for one social site: which ARMSocialType it concerns, a status from a
 * fixed set, and an updated_at number. Only the status has a getter; all three fields take part in
 * equals, hashCode and toString.
 */
package com.rest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class ARMSocialNetworkLoginStatus implements Serializable {

	@SerializedName("type")
	private ARMSocialType			type							= null;

	/**
	 * Status text must match a constant exactly; any other value parses as a null loginStatus
	 * rather than failing.
	 */
	public enum LoginStatusEnum {
		invalid_password, invalid_credentials, connected, other_failure;
	}

	@SerializedName("login_status")
	private LoginStatusEnum	 loginStatus			= null;

	/**
	 * Boxed, so a missing updated_at stays null; its unit is not fixed by this code.
	 */
	@SerializedName("updated_at")
	private Long						 updatedAt				= null;

	/**
	 * Get loginStatus
	 **/
	public LoginStatusEnum getLoginStatus() {
		return loginStatus;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || ARMSocialNetworkLoginStatus.class != o.getClass()) {
			return false;
		}
		ARMSocialNetworkLoginStatus armSocialNetworkLoginStatus = (ARMSocialNetworkLoginStatus) o;
		// type and loginStatus are enums, so Objects.equals compares them by identity.
		return Objects.equals(type, armSocialNetworkLoginStatus.type) && Objects.equals(loginStatus, armSocialNetworkLoginStatus.loginStatus) &&
		    Objects.equals(updatedAt, armSocialNetworkLoginStatus.updatedAt);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + Objects.hashCode(type);
		result = 31 * result + Objects.hashCode(loginStatus);
		result = 31 * result + Objects.hashCode(updatedAt);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ARMSocialNetworkLoginStatus {\n");

		sb.append("  type: ").append(type).append("\n");
		sb.append("  loginStatus: ").append(loginStatus).append("\n");
		sb.append("  updatedAt: ").append(updatedAt).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
