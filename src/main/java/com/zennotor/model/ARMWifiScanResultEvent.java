/*
 * Holds one scan-result event read from JSON. Gson fills the private fields by reflection under
 * the snake_case keys, and equals, hashCode and toString all use both fields.
 */
package com.zennotor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * ARMWifiScanResultEvent
 */
public class ARMWifiScanResultEvent implements Serializable {
  @SerializedName("event_name")
  private String eventName = null;

  /**
   * A key missing from the JSON leaves this field null, so getResults may return null rather than
   * an empty list.
   */
  @SerializedName("results")
  private List<ARMWifiScanResultEventResults> results = null;

   /**
   * Get results
   * @return results
  **/
  public List<ARMWifiScanResultEventResults> getResults() {
    return results;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || ARMWifiScanResultEvent.class != o.getClass()) {
      return false;
    }
    ARMWifiScanResultEvent aRMWifiScanResultEvent = (ARMWifiScanResultEvent) o;
    return 
        Objects.equals(this.eventName, aRMWifiScanResultEvent.eventName) &&
        Objects.equals(this.results, aRMWifiScanResultEvent.results);
  }

  @Override
  public int hashCode() {
    // 527 is 17 times 31; with both fields null the hash is 527 times 31, which is 16337.
    return (527 + Objects.hashCode(eventName)) * 31 + Objects.hashCode(results);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ARMWifiScanResultEvent {\n");
    sb.append("  eventName: ").append(eventName).append("\n");
    sb.append("  results: ").append(results).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
