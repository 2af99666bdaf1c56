/*
 * Gson model that maps the JSON field mensaje to message.
 */
package com.lorlavan.tpvvinapplibrary.data.model;

import com.google.gson.annotations.SerializedName;

public class MessageResponse
{

  @SerializedName("mensaje")
  public String message;
}
