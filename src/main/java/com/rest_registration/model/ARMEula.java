package com.rest_registration.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The EULA the device offers: where to read it, its version and whether it was accepted.
 * Serializable, because it travels to OngoingEulaActivity as an intent extra.
 */
public class ARMEula implements Serializable {
  @SerializedName("url_string")
  private String urlString = null;

  @SerializedName("version")
  private String version = null;

  /**
   * The app offers the EULA again only when this is false.
   */
  @SerializedName("accepted")
  private Boolean accepted = null;

   /**
   * Address of the EULA text; null or empty when the device has no EULA to offer.
   * @return urlString
  **/
  public String getUrlString() {
    return urlString;
  }

   /**
   * Version that userAcceptedEulaPost reports as accepted.
   * @return version
  **/
  public String getVersion() {
    return version;
  }

   /**
   * Whether the user already accepted this version.
   * @return accepted
  **/
  public Boolean getAccepted() {
    return accepted;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ARMEula {\n");
    sb.append("  urlString: ").append(urlString).append("\n");
    sb.append("  version: ").append(version).append("\n");
    sb.append("  accepted: ").append(accepted).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
