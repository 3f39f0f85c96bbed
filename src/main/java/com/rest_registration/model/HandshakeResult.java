package com.rest_registration.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The device's answer to the handshake: its WiFi state, the EULA it offers, the key it hands the
 * phone, the API version and intents it speaks, and the user's registration status.
 */
public class HandshakeResult implements Serializable {
  @SerializedName("is_wifi_connected")
  private Boolean isWifiConnected = null;

  @SerializedName("eula")
  private ARMEula eula = null;

  @SerializedName("pk_value")
  private String pkValue = null;

  @SerializedName("api_version")
  private String apiVersion = null;

  @SerializedName("intents")
  private List<ARMIntent> intents = null;

  @SerializedName("registration_status")
  private ARMRegistrationStatus registrationStatus = null;

   /**
   * Whether the device has a configured WiFi network.
   * @return isWifiConnected
  **/
  public Boolean isWifiConnected() {
    return isWifiConnected;
  }

   /**
   * Get eula
   * @return eula
  **/
  public ARMEula getEula() {
    return eula;
  }

   /**
   * Absent when the device hands out no new key.
   * @return pkValue
  **/
  public String getPkValue() {
    return pkValue;
  }

   /**
   * Main API version of the device, e.g. "39.0.0".
   * @return apiVersion
  **/
  public String getApiVersion() {
    return apiVersion;
  }

   /**
   * Get intents
   * @return intents
  **/
  public List<ARMIntent> getIntents() {
    return intents;
  }

   /**
   * Get registrationStatus
   * @return registrationStatus
  **/
  public ARMRegistrationStatus getRegistrationStatus() {
    return registrationStatus;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class HandshakeResult {\n");
    sb.append("  isWifiConnected: ").append(isWifiConnected).append("\n");
    sb.append("  eula: ").append(eula).append("\n");
    sb.append("  pkValue: ").append(pkValue).append("\n");
    sb.append("  apiVersion: ").append(apiVersion).append("\n");
    sb.append("  intents: ").append(intents).append("\n");
    sb.append("  registrationStatus: ").append(registrationStatus).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
