package com.rest_registration.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's registration on the device: the e-mail it holds (hidden, as the device shows it) and
 * how far registration has come.
 */
public class ARMRegistrationStatus implements Serializable {
  @SerializedName("email")
  private String email = null;

  /**
   * Gson matches these constant names to the JSON text exactly. A value that is not listed here is
   * read as null.
   */
  public enum StatusEnum {
    unregistered_unauthenticated,
    registered_unauthenticated,
    registered_authenticated
  }

  @SerializedName("status")
  private StatusEnum status = null;

   /**
   * Get email
   * @return email
  **/
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

   /**
   * Get status
   * @return status
  **/
  public StatusEnum getStatus() {
    return status;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ARMRegistrationStatus {\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("  status: ").append(status).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
