/*
 * Wraps one state-change event read from JSON: an event name plus a nested ARMWifiState that Gson
 * builds from the value object.
 */
package com.zennotor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * ARMWifiStateChangedEvent
 */
public class ARMWifiStateChangedEvent implements Serializable {
  @SerializedName("event_name")
  private String eventName = null;

  @SerializedName("value")
  private ARMWifiState value = null;

   /**
   * Get value
   * @return value
  **/
  public ARMWifiState getValue() {
    return value;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || ARMWifiStateChangedEvent.class != o.getClass()) {
      return false;
    }
    ARMWifiStateChangedEvent aRMWifiStateChangedEvent = (ARMWifiStateChangedEvent) o;
    // Comparing value delegates to ARMWifiState.equals, so two events match only if ssid, state
    // and ipAddress all match, as well as eventName.
    return 
        Objects.equals(this.eventName, aRMWifiStateChangedEvent.eventName) &&
        Objects.equals(this.value, aRMWifiStateChangedEvent.value);
  }

  @Override
  public int hashCode() {
    // Null fields count as 0, so an event with both fields null hashes to 16337.
    return (527 + Objects.hashCode(eventName)) * 31 + Objects.hashCode(value);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ARMWifiStateChangedEvent {\n");
    sb.append("  eventName: ").append(eventName).append("\n");
    sb.append("  value: ").append(value).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
