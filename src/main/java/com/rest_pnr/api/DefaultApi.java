package com.rest_pnr.api;

import com.interfaces.Invoker;

/**
 * The person-recognition (PNR) API of the device. The phone declares the version it speaks as the
 * "PNR" intent, and the handshake compares it with the device's.
 */
public class DefaultApi {
  /**
   * Version of the PNR API this client speaks; only its major part must match the device's.
   */
  String apiVersion = "1.0.0";
  Invoker apiInvoker = null;

  public DefaultApi(Invoker inv) {
    apiInvoker = inv;
  }

  public String getApiVersion() {
    return apiVersion;
  }
}
