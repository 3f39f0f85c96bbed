/*
 * Holds the API version string exchanged as JSON under the key version, with value equality and a
 * readable text dump.
 */
package com.rest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class APIVersion implements Serializable {

	/**
	 * The class has an implicit no-arg constructor, so Gson runs this initializer and JSON without
	 * a version key leaves "39.0.0" in place.
	 */
	@SerializedName("version")
	private String						version						= "39.0.0";

	/**
	 * version string
	 **/
	public String getVersion() {
		return version;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || APIVersion.class != o.getClass()) {
			return false;
		}
		APIVersion apIVersion = (APIVersion) o;
		return Objects.equals(version, apIVersion.version);
	}

	@Override
	public int hashCode() {
		// With version null, Objects.hashCode gives 0 and the result is 31 * 17 = 527.
		int result = 17;
		result = 31 * result + Objects.hashCode(version);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class APIVersion {\n");

		sb.append("  version: ").append(version).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
