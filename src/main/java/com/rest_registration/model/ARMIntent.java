package com.rest_registration.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An intent (feature API) the device serves, with the version it speaks.
 */
public class ARMIntent implements Serializable {
  @SerializedName("name")
  private String name = null;

  @SerializedName("version")
  private String version = null;

   /**
   * Get name
   * @return name
  **/
  public String getName() {
    return name;
  }

   /**
   * Get version
   * @return version
  **/
  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ARMIntent {\n");
    sb.append("  name: ").append(name).append("\n");
    sb.append("  version: ").append(version).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
