package com.app.sdi.prestashopapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.app.sdi.electrosa";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "electrosaProduccion";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.6.7";

  public static final String FLAVOR_entorno = "produccion";

  public static final String FLAVOR_tienda = "electrosa";

  public static final String USUARIO_API = "usuario.api@tienda.example";

  public static final String CIF = "";

  public static final String N_SERIE = "";
}
