/*
 * Holds one merge suggestion read from JSON: a stand value, a staged contact id, a representative
 * image and an integer quality. Getters cover the three strings. quality is reachable only through
 * equals, hashCode and toString, which all use the four fields in the same order.
 */
package com.rest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class MyMeMergingSuggestion implements Serializable {

	@SerializedName("stand")
	private String						stand								= null;

	@SerializedName("staged_contact")
	private String						stagedContact				= null;

	@SerializedName("staged_image")
	private String						stagedImage					= null;

	/**
	 * Boxed Integer, so JSON without quality leaves null rather than 0, and toString prints null.
	 */
	@SerializedName("quality")
	private Integer						quality							= null;

	/**
	 * Returns the stand string as parsed, or null when the key is absent.
	 */
	public String getStand() {
		return stand;
	}

	/**
	 * the staged contact id
	 **/
	public String getStagedContact() {
		return stagedContact;
	}

	/**
	 * A representative image
	 **/
	public String getStagedImage() {
		return stagedImage;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || MyMeMergingSuggestion.class != o.getClass()) {
			return false;
		}
		MyMeMergingSuggestion arMMergingSuggestion =
		    (MyMeMergingSuggestion) o;
		// Two suggestions are equal only when all four fields match, so the same contact and image
		// with a different quality count as different.
		return Objects.equals(stand, arMMergingSuggestion.stand) &&
		    Objects.equals(stagedContact, arMMergingSuggestion.stagedContact) &&
		    Objects.equals(stagedImage, arMMergingSuggestion.stagedImage) &&
		    Objects.equals(quality, arMMergingSuggestion.quality);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + Objects.hashCode(stand);
		result = 31 * result + Objects.hashCode(stagedContact);
		result = 31 * result + Objects.hashCode(stagedImage);
		result = 31 * result + Objects.hashCode(quality);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class MyMeMergingSuggestion {\n");

		sb.append("  stand: ").append(stand).append("\n");
		sb.append("  stagedContact: ").append(stagedContact).append("\n");
		sb.append("  stagedImage: ").append(stagedImage).append("\n");
		sb.append("  quality: ").append(quality).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
