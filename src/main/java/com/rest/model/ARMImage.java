/*
 * Wraps one image value carried as a string under the JSON key image, readable and writable
 * through its accessors.
 */
package com.rest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class ARMImage implements Serializable {

	@SerializedName("image")
	private String						image							= null;

	public String getImage() {
		return image;
	}
	/**
	 * No check is made here; null is accepted and then serializes as JSON null through JsonUtil.
	 */
	public void setImage(String image) {
		this.image = image;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || ARMImage.class != o.getClass()) {
			return false;
		}
		ARMImage armImage = (ARMImage) o;
		return Objects.equals(image, armImage.image);
	}

	@Override
	public int hashCode() {
		// For a null image the result is 527; otherwise it is 527 plus the string's hash, wrapping
		// on int overflow.
		int result = 17;
		result = 31 * result + Objects.hashCode(image);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ARMImage {\n");

		sb.append("  image: ").append(image).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
