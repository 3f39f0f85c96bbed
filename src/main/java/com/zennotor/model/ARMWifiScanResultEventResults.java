/*
 * Describes one network in a scan result as read from JSON, with value-based equals, hashCode and
 * toString over all four fields; each field stays null when its key is absent.
 */
package com.zennotor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * ARMWifiScanResultEventResults
 */
public class ARMWifiScanResultEventResults implements Serializable {
  @SerializedName("ssid")
  private String ssid = null;

  /**
   * Gson matches these constants by exact name, so the JSON strings must be written as here; an
   * unrecognised string leaves encryption null.
   */
  public enum EncryptionEnum {
    not_encrypted,
    supported_encryption,
    unsupported_encryption
  }

  @SerializedName("encryption")
  private EncryptionEnum encryption = null;

  /**
   * BigDecimal keeps the number as written, and its equals counts scale, so strengths of 1.0 and
   * 1.00 make two results unequal.
   */
  @SerializedName("strength")
  private BigDecimal strength = null;

  /**
   * A Boolean rather than a boolean, so an absent key stays null instead of reading as false.
   */
  @SerializedName("is_known")
  private Boolean isKnown = null;

   /**
   * Get ssid
   * @return ssid
  **/
  public String getSsid() {
    return ssid;
  }

   /**
   * Get encryption
   * @return encryption
  **/
  public EncryptionEnum getEncryption() {
    return encryption;
  }

   /**
   * Get strength
   * @return strength
  **/
  public BigDecimal getStrength() {
    return strength;
  }

   /**
   * Get isKnown
   * @return isKnown
  **/
  public Boolean getIsKnown() {
    return isKnown;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || ARMWifiScanResultEventResults.class != o.getClass()) {
      return false;
    }
    ARMWifiScanResultEventResults aRMWifiScanResultEventResults = (ARMWifiScanResultEventResults) o;
    return 
        Objects.equals(this.ssid, aRMWifiScanResultEventResults.ssid) &&
        Objects.equals(this.encryption, aRMWifiScanResultEventResults.encryption) &&
        Objects.equals(this.strength, aRMWifiScanResultEventResults.strength) &&
        Objects.equals(this.isKnown, aRMWifiScanResultEventResults.isKnown);
  }

  @Override
  public int hashCode() {
    // With all four fields null this is 527 times 31 cubed, which is 15699857; larger inputs wrap
    // around in int arithmetic without error.
    return (((527 + Objects.hashCode(ssid)) * 31 + Objects.hashCode(encryption)) * 31
        + Objects.hashCode(strength)) * 31 + Objects.hashCode(isKnown);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ARMWifiScanResultEventResults {\n");
    sb.append("  ssid: ").append(ssid).append("\n");
    sb.append("  encryption: ").append(encryption).append("\n");
    sb.append("  strength: ").append(strength).append("\n");
    sb.append("  isKnown: ").append(isKnown).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
