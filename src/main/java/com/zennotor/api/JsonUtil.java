/*
 * Deserializes JSON text into the model classes with Gson. A shared builder, configured once at
 * class load, yields a new Gson per call. Both deserialize methods choose the target type by
 * comparing the given class's simple name with a fixed set of names. WifiError,
 * ARMConnectionFailureEvent and any unmatched name map to Object, so Gson returns generic maps and
 * primitives for them.
 */
package com.zennotor.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zennotor.model.ARMWifiScanResultEvent;
import com.zennotor.model.ARMWifiScanResultEventResults;
import com.zennotor.model.ARMWifiState;
import com.zennotor.model.ARMWifiStateChangedEvent;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtil {    	
	/**
	 * Public and mutable, so any later change to it affects every Gson that getGson creates
	 * afterwards.
	 */
	public static GsonBuilder gsonBuilder = new GsonBuilder();    
	static{
		gsonBuilder.serializeNulls(); 
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	}    
	
	/**
	 * Creates a new Gson on each call from the builder's settings at that moment.
	 */
	public static Gson getGson(){
		return gsonBuilder.create();
	}
	
	
	public static<T> T deserializeToList(String jsonString, Class cls) {
		return getGson().fromJson(jsonString, JsonUtil.getListTypeForDeserialization(cls));
	}
	
	/**
	 * The generic return is an unchecked cast, so a type mismatch only fails where the caller uses
	 * the result; null JSON text gives null.
	 */
	public static<T> T deserializeToObject(String jsonString, Class cls) {
		return getGson().fromJson(jsonString, JsonUtil.getTypeForDeserialization(cls));
	}
 

	
	/**
	 * Anonymous TypeToken subclasses keep the generic element type that erasure would drop.
	 * Matching ignores case and package, so ARMWifiState.class yields List<ARMWifiState>.
	 */
	public static Type getListTypeForDeserialization(Class cls) {
		String className = cls.getSimpleName();
		if ("ARMWifiState".equalsIgnoreCase(className))
			return new TypeToken<List<ARMWifiState>>(){}.getType();
		if ("WifiError".equalsIgnoreCase(className))
			return new TypeToken<List<Object>>(){}.getType();
		if ("ARMConnectionFailureEvent".equalsIgnoreCase(className))
			return new TypeToken<List<Object>>(){}.getType();
		if ("ARMWifiScanResultEvent".equalsIgnoreCase(className))
			return new TypeToken<List<ARMWifiScanResultEvent>>(){}.getType();
		if ("ARMWifiScanResultEventResults".equalsIgnoreCase(className))
			return new TypeToken<List<ARMWifiScanResultEventResults>>(){}.getType();
		if ("ARMWifiStateChangedEvent".equalsIgnoreCase(className))
			return new TypeToken<List<ARMWifiStateChangedEvent>>(){}.getType();

		return new TypeToken<List<Object>>(){}.getType();
	}
	
	public static Type getTypeForDeserialization(Class cls) {
		String className = cls.getSimpleName();
		if ("ARMWifiState".equalsIgnoreCase(className))
			return new TypeToken<ARMWifiState>(){}.getType();
		if ("WifiError".equalsIgnoreCase(className))
			return new TypeToken<Object>(){}.getType();
		if ("ARMConnectionFailureEvent".equalsIgnoreCase(className))
			return new TypeToken<Object>(){}.getType();
		if ("ARMWifiScanResultEvent".equalsIgnoreCase(className))
			return new TypeToken<ARMWifiScanResultEvent>(){}.getType();
		if ("ARMWifiScanResultEventResults".equalsIgnoreCase(className))
			return new TypeToken<ARMWifiScanResultEventResults>(){}.getType();
		if ("ARMWifiStateChangedEvent".equalsIgnoreCase(className))
			return new TypeToken<ARMWifiStateChangedEvent>(){}.getType();

		return new TypeToken<Object>(){}.getType();
	}

}
