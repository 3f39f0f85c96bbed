/*
 * Gson fills the one result field from the device's JSON, and toString prints it as an indented
 * block.
 */
package com.rest_registration.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of userConfirmPost: whether the verification code was right.
 */
public class InlineResponse200 implements Serializable {
  /**
   * Gson matches these constant names to the JSON text as written, so renaming a constant changes
   * which answers parse.
   */
  public enum ResultEnum {
    success,
    wrong_key
  }

  /**
   * Stays null when the answer has no "result" key.
   */
  @SerializedName("result")
  private ResultEnum result = null;

   /**
   * Get result
   * @return result
  **/
  public ResultEnum getResult() {
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class InlineResponse200 {\n");
    sb.append("  result: ").append(result).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
