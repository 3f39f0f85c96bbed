/*
 * Carries credentials for connecting a social account: user name, password, social site type and
 * an MFA code, all written with snake-case JSON keys. Setters exist for the first three; mfaCode
 * is filled only by deserialization, so instances built in code serialize it as null.
 */
package com.rest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class ARMSocialConnectParams implements Serializable {

	@SerializedName("user_name")
	private String							userName					= null;

	@SerializedName("password")
	private String							password					= null;

	/**
	 * Written as the enum constant's name, for example google_photos.
	 */
	@SerializedName("social_type")
	private ARMSocialType				socialType				= null;

	@SerializedName("mfa_code")
	private String							mfaCode						= null;

	/**
	 * user name for the website
	 **/
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * password for the website
	 **/
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * the website from which the profile is extracted
	 **/
	public void setSocialType(ARMSocialType socialType) {
		this.socialType = socialType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || ARMSocialConnectParams.class != o.getClass()) {
			return false;
		}
		ARMSocialConnectParams armSocialConnectParams = (ARMSocialConnectParams) o;
		// All four fields take part, including password and mfaCode, so two requests that differ
		// only in MFA code are unequal.
		return Objects.equals(this.userName, armSocialConnectParams.userName) &&
		    Objects.equals(this.password, armSocialConnectParams.password) &&
		    Objects.equals(this.socialType, armSocialConnectParams.socialType) &&
		    Objects.equals(this.mfaCode, armSocialConnectParams.mfaCode);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + Objects.hashCode(userName);
		result = 31 * result + Objects.hashCode(password);
		result = 31 * result + Objects.hashCode(socialType);
		result = 31 * result + Objects.hashCode(mfaCode);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ARMSocialConnectParams {\n");

		sb.append("  userName: ").append(userName).append("\n");
		// The masking covers only this dump: a set password prints as ****, an unset one as null,
		// while equals, hashCode and JsonUtil.serialize still use the real value.
		sb.append("  password: ").append(password == null ? null : "****").append("\n");
		sb.append("  socialType: ").append(socialType).append("\n");
		// Follows the same masking rule as the password line above.
		sb.append("  mfaCode: ").append(mfaCode == null ? null : "****").append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
