/*
 * Describes an event that names a person as a MyMeContact, along with a list of similar people
 * given as strings, an event name and a timestamp. JsonUtil can parse it as a single typed object
 * or as a typed list. Gson builds the nested person by reflection over MyMeContact.
 */
package com.rest.model;

import com.google.gson.annotations.SerializedName;
import com.jalmetia.syncDocs.faces.MyMeContact;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class ARMPersonInFrontOfYouEvent implements Serializable {

	@SerializedName("person")
	private MyMeContact				person						= null;

	@SerializedName("similar_people")
	private List<String>			similarPeople				= null;

	@SerializedName("event_name")
	private String						eventName					= null;

	/**
	 * Boxed Long, so an absent timestamp stays null rather than 0.
	 */
	@SerializedName("timestamp")
	private Long							timestamp					= null;

	/**
	 * Get person
	 **/
	public MyMeContact getPerson() {
		return person;
	}

	/**
	 * Get similar people
	 **/
	public List<String> getSimilarPeople() {
		// Returns the field itself, so a caller that modifies the list changes this event; the
		// value is null when the JSON omits similar_people.
		return similarPeople;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || ARMPersonInFrontOfYouEvent.class != o.getClass()) {
			return false;
		}
		ARMPersonInFrontOfYouEvent armPersonInFrontOfYouEvent = (ARMPersonInFrontOfYouEvent) o;
		// person is compared through MyMeContact's own equals, so equality of the nested contact
		// depends on that class; the list compares element by element, in order.
		return Objects.equals(person, armPersonInFrontOfYouEvent.person) &&
		    Objects.equals(similarPeople, armPersonInFrontOfYouEvent.similarPeople) &&
		    Objects.equals(eventName, armPersonInFrontOfYouEvent.eventName) &&
		    Objects.equals(timestamp, armPersonInFrontOfYouEvent.timestamp);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + Objects.hashCode(person);
		result = 31 * result + Objects.hashCode(similarPeople);
		result = 31 * result + Objects.hashCode(eventName);
		result = 31 * result + Objects.hashCode(timestamp);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ARMPersonInFrontOfYouEvent {\n");

		sb.append("  person: ").append(person).append("\n");
		sb.append("  similarPeople: ").append(similarPeople).append("\n");
		sb.append("  eventName: ").append(eventName).append("\n");
		sb.append("  timestamp: ").append(timestamp).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
