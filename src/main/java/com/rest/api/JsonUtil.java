/*
 * Converts objects to and from JSON with a Gson setup that keeps null fields and uses one date
 * pattern. Serialization goes through serialize. The two deserialize methods pick a target Type by
 * matching the simple name of the given class against a fixed set of names, ignoring case. Both
 * lookups use the same set of names, so a model added to one needs a branch in the other. Names
 * mapped to Object, and any name not listed, produce Gson's generic maps, lists, strings, numbers
 * and booleans instead of model objects.
 */
package com.rest.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtil {

	/**
	 * Shared and mutable: every getGson call builds a new Gson from this builder, so any later
	 * change to it applies to every Gson created afterwards.
	 */
	public static GsonBuilder gsonBuilder;

	static {
		gsonBuilder = new GsonBuilder();
		// Without this, Gson drops null fields; with it, an ARMError holding only a message
		// serializes name, domain, retriable and error_type as JSON null.
		gsonBuilder.serializeNulls();
		// Applies to java.util.Date values in both directions; Z writes the zone as an offset such
		// as +0200, and text that does not fit the pattern fails to parse.
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	}

	/**
	 * Builds a fresh instance on each call rather than caching one, so every call sees the
	 * builder's current settings.
	 */
	public static Gson getGson() {
		return gsonBuilder.create();
	}

	public static String serialize(Object obj) {
		return getGson().toJson(obj);
	}

	/**
	 * T is inferred from the assignment target and is not checked against cls; the runtime value
	 * comes from getListTypeForDeserialization, so ARMImage.class yields an ArrayList of ARMImage.
	 */
	public static <T> T deserializeToList(String jsonString, Class cls) {
		return getGson().fromJson(jsonString, getListTypeForDeserialization(cls));
	}

	/**
	 * Works like the list variant but for a single value; "ARMUser" resolves to Object, so a JSON
	 * object comes back as a Gson map rather than a typed instance.
	 */
	public static <T> T deserializeToObject(String jsonString, Class cls) {
		return getGson().fromJson(jsonString, getTypeForDeserialization(cls));
	}

	/**
	 * Matching uses only getSimpleName and ignores case, so classes with the same simple name in
	 * different packages resolve to the same element type.
	 */
	public static Type getListTypeForDeserialization(Class cls) {

		String className = cls.getSimpleName();

		if ("APIVersion".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.APIVersion>>() {
			}.getType();
		}

		if ("ARMConnectionFailureEvent".equalsIgnoreCase(className)) {
			// This name and the others mapped to List<Object> parse to lists of generic values; by
			// Gson's default, a JSON number inside such a list becomes a Double.
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		if ("ARMDiffSyncDocumentName".equalsIgnoreCase(className)) {
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		if ("ARMError".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.ARMError>>() {
			}.getType();
		}

		if ("ARMImage".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.ARMImage>>() {
			}.getType();
		}

		if ("ARMMsgToMobileEvent".equalsIgnoreCase(className)) {
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		if ("ARMPersonInFrontOfYouEvent".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.ARMPersonInFrontOfYouEvent>>() {
			}.getType();
		}

		if ("ARMProcessStatusEvent".equalsIgnoreCase(className)) {
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		if ("ARMRefreshDbIsNeededEvent".equalsIgnoreCase(className)) {
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		if ("ARMRestoreStateEvent".equalsIgnoreCase(className)) {
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		if ("ARMSocialConnectParams".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.ARMSocialConnectParams>>() {
			}.getType();
		}

		if ("ARMSocialNetworkLoginStatus".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.ARMSocialNetworkLoginStatus>>() {
			}.getType();
		}

		if ("ARMSocialType".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.ARMSocialType>>() {
			}.getType();
		}

		if ("ARMUploadStateEvent".equalsIgnoreCase(className)) {
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		if ("ARMUser".equalsIgnoreCase(className)) {
			return new TypeToken<List<Object>>() {
			}.getType();
		}

		// This method also has a MyMeMetadata branch, so such lists get typed elements.
		// getTypeForDeserialization does map MyMeMetadata.
		if ("MyMeContact".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.jalmetia.syncDocs.faces.MyMeContact>>() {
			}.getType();
		}

		if ("MyMeFace".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.jalmetia.syncDocs.faces.MyMeFace>>() {
			}.getType();
		}

		if ("MyMeGroup".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.jalmetia.syncDocs.faces.MyMeGroup>>() {
			}.getType();
		}

		if ("MyMeMergingSuggestion".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.rest.model.MyMeMergingSuggestion>>() {
			}.getType();
		}

		if ("MyMeMetadata".equalsIgnoreCase(className)) {
			return new TypeToken<List<com.jalmetia.syncDocs.faces.MyMeMetadata>>() {
			}.getType();
		}

		// Any name not matched above, including a new model class until a branch is added, falls
		// back to a list of generic values instead of raising an error.
		return new TypeToken<List<Object>>() {
		}.getType();

	}

	/**
	 * Mirrors getListTypeForDeserialization branch for branch but returns the bare type instead of
	 * a List of it, so the two must be kept in step when adding a model.
	 */
	public static Type getTypeForDeserialization(Class cls) {

		String className = cls.getSimpleName();

		if ("APIVersion".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.APIVersion>() {
			}.getType();
		}

		if ("ARMConnectionFailureEvent".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("ARMDiffSyncDocumentName".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("ARMError".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.ARMError>() {
			}.getType();
		}

		if ("ARMImage".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.ARMImage>() {
			}.getType();
		}

		if ("ARMMsgToMobileEvent".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("ARMPersonInFrontOfYouEvent".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.ARMPersonInFrontOfYouEvent>() {
			}.getType();
		}

		if ("ARMProcessStatusEvent".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("ARMRefreshDbIsNeededEvent".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("ARMRestoreStateEvent".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("ARMSocialConnectParams".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.ARMSocialConnectParams>() {
			}.getType();
		}

		if ("ARMSocialNetworkLoginStatus".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.ARMSocialNetworkLoginStatus>() {
			}.getType();
		}

		if ("ARMSocialType".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.ARMSocialType>() {
			}.getType();
		}

		if ("ARMUploadStateEvent".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("ARMUser".equalsIgnoreCase(className)) {
			return new TypeToken<Object>() {
			}.getType();
		}

		if ("MyMeContact".equalsIgnoreCase(className)) {
			return new TypeToken<com.jalmetia.syncDocs.faces.MyMeContact>() {
			}.getType();
		}

		if ("MyMeFace".equalsIgnoreCase(className)) {
			return new TypeToken<com.jalmetia.syncDocs.faces.MyMeFace>() {
			}.getType();
		}

		if ("MyMeGroup".equalsIgnoreCase(className)) {
			return new TypeToken<com.jalmetia.syncDocs.faces.MyMeGroup>() {
			}.getType();
		}

		if ("MyMeMergingSuggestion".equalsIgnoreCase(className)) {
			return new TypeToken<com.rest.model.MyMeMergingSuggestion>() {
			}.getType();
		}

		if ("MyMeMetadata".equalsIgnoreCase(className)) {
			return new TypeToken<com.jalmetia.syncDocs.faces.MyMeMetadata>() {
			}.getType();
		}

		// Unmatched names deserialize as Object, so a JSON object becomes a map of its keys and a
		// JSON array becomes a list.
		return new TypeToken<Object>() {
		}.getType();
	}

}
