/*
 * Holds a Wi-Fi connection state. ssid and state can be set through setters, while ipAddress is
 * filled only by Gson from the ip_address key; equals, hashCode and toString cover all three
 * fields.
 */
package com.zennotor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * ARMWifiState
 */
public class ARMWifiState implements Serializable {
  @SerializedName("ssid")
  private String ssid = null;

  /**
   * Gets or Sets state
   */
  public enum StateEnum {
    disabled,
    disconnected,
    connecting,
    connected
  }

  /**
   * Gson maps the JSON state string to a StateEnum constant by exact name; an unrecognised string
   * leaves this null.
   */
  @SerializedName("state")
  private StateEnum state = null;

  @SerializedName("ip_address")
  private String ipAddress = null;

   /**
   * Get ssid
   * @return ssid
  **/
  public String getSsid() {
    return ssid;
  }

  public void setSsid(String ssid) {
    this.ssid = ssid;
  }

   /**
   * The current state of the Wi-Fi connection.
   * @return state
  **/
  public StateEnum getState() {
    return state;
  }

  public void setState(StateEnum state) {
    this.state = state;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The exact class check means an instance of a subclass never equals an ARMWifiState.
    if (o == null || ARMWifiState.class != o.getClass()) {
      return false;
    }
    ARMWifiState aRMWifiState = (ARMWifiState) o;
    return 
        Objects.equals(this.ssid, aRMWifiState.ssid) &&
        Objects.equals(this.state, aRMWifiState.state) &&
        Objects.equals(this.ipAddress, aRMWifiState.ipAddress);
  }

  @Override
  public int hashCode() {
    // With all fields null the result is 527 times 961, which is 506447.
    return ((527 + Objects.hashCode(ssid)) * 31 + Objects.hashCode(state)) * 31 + Objects.hashCode(ipAddress);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ARMWifiState {\n");
    sb.append("  ssid: ").append(ssid).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("  ipAddress: ").append(ipAddress).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
