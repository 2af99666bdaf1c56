/*
 * Gson model that toSignedJson serializes: the signature goes to firma and the signed JSON text
 * goes to mensaje.
 */
package com.lorlavan.tpvvinapplibrary.data.model;

import com.google.gson.annotations.SerializedName;

public class SignedRequest
{

  @SerializedName("firma")
  private String signature;

  @SerializedName("mensaje")
  private String message;

  public SignedRequest(String signature, String message)
  {
    this.signature = signature;
    this.message = message;
  }
}
