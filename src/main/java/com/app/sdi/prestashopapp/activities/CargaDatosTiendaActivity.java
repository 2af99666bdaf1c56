/*
 * Runs the startup sequence that loads a shop's configuration before the app shows its first real
 * screen. Each step is an asynchronous Ion request whose callback starts the next one: instance
 * check, instance parameters, default shop configuration, menu links, product features, feature
 * values, hidden features, then navigation to login or home. Results go into the preferences file
 * opened in onCreate and into static fields of Common, and later steps read them back, such as the
 * API URL and key stored by guardarParametrosInstanciaTienda. When any request returns null or a
 * status other than 200, an accept/cancel dialog appears; accept repeats only that request and
 * cancel closes the activity.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.interfaces.CallBackModoVisualizacionPrecios;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.notificaciones.MNotificationManager;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsConfiguracionPrestashop;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * No step has a retry limit: accepting a dialog reruns the failed request as many times as the
 * user chooses, and the steps before it are not repeated.
 */
public class CargaDatosTiendaActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the chain starts; every later callback writes to or reads from
     * it, so no step may run before that assignment.
     */
    private SharedPreferences sp;
    /**
     * Sent as the email body parameter to the first two middleware calls; it selects which shop
     * instance is checked and loaded, and onCreate passes no other value.
     */
    private static String emailInstanciaEntornoProd = "tienda@tienda.example";


    /**
     * Sets up the layout, the preferences handle and the notification channel, then starts the
     * chain; all remaining work happens inside request callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carga_datos_tienda);
        // Private preferences file that holds every value this chain saves, from instance
        // parameters to the visitor's price mode.
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        // El canal de las notificaciones de la app ha de existir antes de la primera.
        MNotificationManager.getInstance().configurarNotificacionesApp(this);
        // Must come after sp is assigned, because the callbacks it triggers write into sp.
        existeInstanciaTienda(emailInstanciaEntornoProd);
    }

    /**
     * First step: asks the middleware, with Common.token as Authorization header, whether an
     * instance exists for the given email, and either stops the app or moves on to the parameters.
     */
    private void existeInstanciaTienda(String emailInstanciaTienda) {
        Ion.with(getApplicationContext())
                .load(Common.urlExisteTienda)
                .setHeader("Authorization", Common.token)
                .setBodyParameter("email", emailInstanciaTienda)
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // A null result covers a request that failed before any response arrived; a
                // non-200 status is handled the same way.
                if(result == null || result.getHeaders().code() != 200){
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                            getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    // Retries with the same email that the failed call used.
                                    existeInstanciaTienda(emailInstanciaTienda);
                                }

                                @Override
                                public void cancelarDialog() {
                                    finish();
                                }
                            });
                }else{
                    // Boolean.parseBoolean returns true only for "true" in any letter case, so
                    // "false", "1", an empty body or any other text counts as a missing or
                    // inactive shop.
                    boolean existeInstancia = Boolean.parseBoolean(result.getResult());
                    if(!existeInstancia){
                        // Handler bound to the looper of the thread running this callback; it
                        // closes the activity once the message has had time to be read.
                        final Handler handler = new Handler();
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.lyRootCargaDatosTienda), getString(R.string.tienda_no_existe_o_no_activa), Snackbar.LENGTH_INDEFINITE);
                        // The indefinite length is overridden with 4000 ms, the same delay as the
                        // handler below, so the message and the activity close together about four
                        // seconds after the answer.
                        snackbar.setDuration(4000);
                        snackbar.show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                snackbar.dismiss();
                                finish();
                            }
                        }, 4000);
                    }
                    else{
                        // Only a confirmed instance moves on to loading its parameters.
                        obtenerParametrosInstanciaTienda(emailInstanciaTienda);
                    }
                }
            }
        });
    }

    /**
     * Second step: fetches the instance parameters as JSON text, stores them through
     * guardarParametrosInstanciaTienda and, only when that throws no JSONException, starts the
     * default configuration request.
     */
    private void obtenerParametrosInstanciaTienda(String emailInstanciaTienda) {
        Ion.with(getApplicationContext())
                .load(Common.urlParametrosTienda)
                .setHeader("Authorization", Common.token)
                .setBodyParameter("email", emailInstanciaTienda)
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(result == null || result.getHeaders().code() != 200){
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                            getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    obtenerParametrosInstanciaTienda(emailInstanciaTienda);
                                }

                                @Override
                                public void cancelarDialog() {
                                    finish();
                                }
                            });
                }else{
                    try {
                        // Saving must come first because the next request builds its credentials
                        // from Common.apiKey, which this call sets.
                        guardarParametrosInstanciaTienda(result.getResult());
                        obtenerConfiguracionPorDefectoTienda();
                    } catch (JSONException ex) {
                        // A JSONException (body not an array, empty array, missing key or wrong
                        // type) gets the same retry dialog and is also reported to Crashlytics
                        // below.
                        DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                                getString(R.string.error_obtener_parametros_tienda_symfony),
                                new IDialogAceptarCancelarCallBack() {
                                    @Override
                                    public void aceptarDialog() {
                                        obtenerParametrosInstanciaTienda(emailInstanciaTienda);
                                    }

                                    @Override
                                    public void cancelarDialog() {
                                        finish();
                                    }
                                });
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }
        });
    }

    /**
     * Copies the first object of the JSON array into Common and into the preferences; later
     * elements are ignored. A missing key makes getString, getInt or getBoolean throw
     * JSONException before apply runs, so none of these preference edits are applied, while the
     * Common fields assigned before the failing key keep their new values.
     */
    public void guardarParametrosInstanciaTienda(String resultado) throws JSONException {
        JSONArray jsonArray = new JSONArray(resultado);
        JSONObject respuesta = jsonArray.getJSONObject(0);
        // Common receives the base URL, the API URL (base plus "/api/") and both keys at once,
        // because the later requests in this activity read them from Common rather than from the
        // preferences.
        Common.urlPS = respuesta.getString("url");
        Common.urlAPIPrestashop = Common.urlPS + "/api/";
        Common.apiKey = respuesta.getString("clavews");
        Common.cookieKey = respuesta.getString("cookiekey");
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("idEmpresa", respuesta.getString("id"));
        edit.putString("nombreEmpresa", respuesta.getString("instancia"));
        edit.putString("urlPs", respuesta.getString("url"));
        edit.putString("urlApi", respuesta.getString("url") + "/api/");
        edit.putInt("idShop", respuesta.getInt("idshop"));
        edit.putString("claveWs", respuesta.getString("clavews"));
        edit.putString("cookieKey", respuesta.getString("cookiekey"));
        edit.putString("emailEmpresa", respuesta.getString("emailActivo"));
        // org.json returns a JSON null as the text "null" from getString, so each optional field
        // compares against that text and stores an empty string or 0 in its place.
        String titulo = respuesta.getString("titulo");
        edit.putString("tituloListadoProductosPrincipal", titulo.equals("null") ? "" : titulo);
        edit.putString("tipoBanner", !respuesta.getString("tipoBanner").equals("null") ? respuesta.getString("tipoBanner") : "");
        // The id arrives as text and is parsed with Integer.parseInt; a JSON null becomes 0.
        edit.putInt("idEnlaceBanner", !respuesta.getString("idEnlaceBanner").equals("null") ? Integer.parseInt(respuesta.getString("idEnlaceBanner")) : 0);
        edit.putInt("nivelCategoriaPadreProducto", respuesta.getInt("numCatPadre"));
        // A non-null value is read with getInt, which also accepts a number sent as a string.
        edit.putInt("idCategoriaDestacados", !respuesta.getString("idCategoriaDestacadas").equals("null") ? respuesta.getInt("idCategoriaDestacadas") : 0);
        // The phrases arrive as one string split on '#', so "a#b#c" gives three entries; they are
        // appended to Common.frases, which is not cleared here. When the value is "null", the
        // frases key is left as it was.
        if(!respuesta.getString("frases").equals("null")){
            edit.putString("frases", respuesta.getString("frases"));
            String[] split = respuesta.getString("frases").split("#");
            List<String> frases = Arrays.asList(split);
            Common.frases.addAll(frases);
        }
        edit.putString("nombreFicheroImagenLogo", !respuesta.getString("logotipo").equals("null") ? respuesta.getString("logotipo") : "");
        edit.putString("colorPrimario", !respuesta.getString("colorPrimario").equals("null") ? respuesta.getString("colorPrimario") : "");
        edit.putString("colorSecundario", !respuesta.getString("colorSecundario").equals("null") ? respuesta.getString("colorSecundario") : "");
        edit.putString("colorPrimario", !respuesta.getString("colorPrimario").equals("null") ? respuesta.getString("colorPrimario") : "");
        edit.putString("colorSecundario", !respuesta.getString("colorSecundario").equals("null") ? respuesta.getString("colorSecundario") : "");
        String color3 = respuesta.getString("color3");
        // Only the literal "null" triggers a fallback: color3 then takes the raw colorSecundario
        // text, which may itself be "null"; any other value, "#000000" included, is stored
        // unchanged.
        edit.putString("color3", color3.equals("null") && !color3.equals("#000000") ? respuesta.getString("colorSecundario") : color3);
        String color4 = respuesta.getString("color4");
        // The fallback is the app's colorPrimary resource written as "#" plus Integer.toHexString
        // of its ARGB int, so an opaque color gives eight hex digits with alpha first, for example
        // 0xFF112233 becomes "#ff112233".
        edit.putString("color4", color4.equals("null") && !color4.equals("#000000") ? "#" + Integer.toHexString(getResources().getColor(R.color.colorPrimary)) : color4);
        String color5 = respuesta.getString("color5");
        // Same rule as color4, with the rojo color resource as fallback.
        edit.putString("color5", color5.equals("null") && !color5.equals("#000000") ? "#" + Integer.toHexString(getResources().getColor(R.color.rojo)) : color5);
        edit.putString("nombreFicheroImagenBanner", !respuesta.getString("banner").equals("null") ? respuesta.getString("banner") : "");
        edit.putInt("idGrupoCondicionesNegociadas", !respuesta.getString("idGrupoCondicionesNegociadas").equals("null") ? Integer.parseInt(respuesta.getString("idGrupoCondicionesNegociadas")) : 0);
        edit.putString("urlRecuperarContrasena", !respuesta.getString("urlRecuperarContrasena").equals("null") ? respuesta.getString("urlRecuperarContrasena") : "");
        // Boolean.parseBoolean gives true only for "true" in any case; "null", "1" or any other
        // text gives false, so these flags default to off.
        edit.putBoolean("mostrarPreciosEspecificosEnFichaProducto", Boolean.parseBoolean(respuesta.getString("precioEspecificosEnFicha")));
        edit.putBoolean("multiplosUnidadesDeProductos", Boolean.parseBoolean(respuesta.getString("multiplos")));
        edit.putString("paypalClienteId", !respuesta.getString("paypalClienteId").equals("null") ? respuesta.getString("paypalClienteId") : "");
        edit.putString("lorlavanLicencia", !respuesta.getString("lorlavanAndroid").equals("null") ? respuesta.getString("lorlavanAndroid") : "");
        edit.putString("lorlavanFuc", !respuesta.getString("fuc").equals("null") ? respuesta.getString("fuc") : "");
        edit.putString("lorlavanTerminal", !respuesta.getString("terminal").equals("null") ? respuesta.getString("terminal") : "");
        // The contact fields have no "null" check, so a JSON null is stored as the text "null".
        edit.putString("emailContacto", respuesta.getString("emailContacto"));
        edit.putString("telefonoContacto", respuesta.getString("telefonoContacto"));
        edit.putString("telefonoWhatsapp", respuesta.getString("telefonoWhatsapp"));
        // getBoolean accepts a JSON boolean or the strings "true" and "false"; anything else, JSON
        // null included, throws JSONException and abandons the whole save.
        edit.putBoolean("mostrarReferencia", respuesta.getBoolean("referenceProduct"));
        edit.putBoolean("mostrarStock", respuesta.getBoolean("showStock"));
        edit.putBoolean("mostrarArticulosNoDisponiblesParaVenta", Boolean.parseBoolean(respuesta.getString("mostrarArticulosSinVenta")));
        edit.putBoolean("modob2b", respuesta.getBoolean("modo_b2b"));
        edit.putBoolean("permitidoMostrarDireccionesEntrega", respuesta.getBoolean("showAddress"));
        edit.putBoolean("permitidoMostrarDireccionesFacturacion", respuesta.getBoolean("showInvoice"));
        edit.putBoolean("permitidoEditarDirecciones", respuesta.getBoolean("editAddress"));
        // apply writes to disk in the background but updates the in-memory values at once, so
        // later steps can read these keys back through sp right away.
        edit.apply();
    }

    /**
     * Third step: reads the shop's configuration list as XML from the URL built by
     * BuilderUrlsConfiguracionPrestashop, using Common.apiKey as both user name and password of
     * basic authentication, and stores the recognised entries.
     */
    private void obtenerConfiguracionPorDefectoTienda() {
        String urlObtenerConfiguracionesPorDefecto = BuilderUrlsConfiguracionPrestashop.construirURLConfigInicial();
        Ion.with(getApplicationContext())
                .load(urlObtenerConfiguracionesPorDefecto)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (result == null || result.getHeaders().code() != 200) {
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                            getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    obtenerConfiguracionPorDefectoTienda();
                                }

                                @Override
                                public void cancelarDialog() {
                                    finish();
                                }
                            });
                } else {
                    try {
                        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                        // The text is re-encoded as UTF-8 bytes because the DOM parser reads from
                        // a stream.
                        InputStream is = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                        Document documento = docBuilder.parse(is);
                        // getElementsByTagName searches all descendants, so each configuration
                        // element is visited wherever it sits in the document.
                        NodeList nodos = documento.getElementsByTagName("configuration");
                        SharedPreferences.Editor editor = sp.edit();

                        for (int i = 0; i < nodos.getLength(); i++) {
                            Element nodo = (Element) nodos.item(i);
                            // Only the first name and value children are read. An element lacking
                            // either makes item(0) return null, the call throws
                            // NullPointerException, and the catch below turns it into the retry
                            // dialog; entries already put in the editor are then lost because
                            // apply is never reached.
                            String parametro = nodo.getElementsByTagName("name").item(0).getTextContent();
                            // Names not matched in this chain are skipped. Ids are stored as
                            // strings; the flag entries become booleans that are true only for the
                            // exact text "1", so "0", "" or "true" give false.
                            if ("PS_CARRIER_DEFAULT".equals(parametro)) {
                                String carrier = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("idCarrier", carrier);
                            } else if ("PS_CURRENCY_DEFAULT".equals(parametro)) {
                                String currency = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("idCurrencyDefault", currency);
                            } else if ("PS_OS_BANKWIRE".equals(parametro)) {
                                String state = nodo.getElementsByTagName("value").item(0).getTextContent();
                                // The PS_OS_BANKWIRE value is saved under idCurrentState, a key
                                // that does not echo the entry's name.
                                editor.putString("idCurrentState", state);
                            } else if ("PS_COUNTRY_DEFAULT".equals(parametro)) {
                                String country = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("idCountryDefault", country);
                            } else if ("PS_SHOP_STATE_ID".equals(parametro)) {
                                String stateShop = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("idStateShop", stateShop);
                            } else if ("PS_LANG_DEFAULT".equals(parametro)) {
                                String langDefault = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("idLangDefault", langDefault);
                            } else if ("PS_UNIDENTIFIED_GROUP".equals(parametro)) {
                                String idGroupVisitor = nodo.getElementsByTagName("value").item(0).getTextContent();
                                // This visitor group id is what the anonymous path at the end
                                // parses into the visitor's group.
                                editor.putString("idGroupVisitor", idGroupVisitor);
                            } else if ("PS_CUSTOMER_GROUP".equals(parametro)) {
                                String idGroupCustomer = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("idGrupoClientes", idGroupCustomer);
                            } else if ("PS_SHOP_NAME".equals(parametro)) {
                                String shopName = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("nombreTienda", shopName);
                            } else if ("PSAPP_ONLYONEINVOICEADDRESS_ENABLED".equals(parametro)) {
                                String onlyOneAddress = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putBoolean("conDireccionFacturacionUnicaActivada", onlyOneAddress.equals("1"));
                            } else if ("PS_STOCK_MANAGEMENT".equals(parametro)) {
                                String stockManagement = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putBoolean("esTiendaConGestionDeStockEnPrestashop", stockManagement.equals("1"));
                            } else if ("PS_DISPLAY_QTIES".equals(parametro)) {
                                String showStock = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putBoolean("mostrarStockProductos", showStock.equals("1"));
                            } else if ("PS_ORDER_OUT_OF_STOCK".equals(parametro)) {
                                String purchaseOutStock = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putBoolean("permitirVentasFueraDeStock", purchaseOutStock.equals("1"));
                            }

                            else if ("PS_VERSION_DB".equals(parametro)) {
                                String versionPrestashop = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putString("versionPrestashop", versionPrestashop);
                            }else if ("PS_CATALOG_MODE".equals(parametro)) {
                                String esTiendaEnModoCatalogo = nodo.getElementsByTagName("value").item(0).getTextContent();
                                editor.putBoolean("esTiendaEnModoCatalogo", esTiendaEnModoCatalogo.equals("1"));
                            }
                        }

                        // One apply after the loop stores all matched entries together.
                        editor.apply();

                        // idEmpresa was written by guardarParametrosInstanciaTienda; the empty
                        // default appears only if that key is absent.
                        String idEmpresa = sp.getString("idEmpresa", "");
                        obtenerUrlsWebTiendaParaMenuApp(idEmpresa);

                    } catch (Exception ex) {
                        DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                                getString(R.string.error_obtener_parametros_tienda_symfony),
                                new IDialogAceptarCancelarCallBack() {
                                    @Override
                                    public void aceptarDialog() {
                                        obtenerConfiguracionPorDefectoTienda();
                                    }

                                    @Override
                                    public void cancelarDialog() {
                                        finish();
                                    }
                                });
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }
        });
    }

    /**
     * Fourth step: gets the menu links for the instance id appended to Common.urlEnlacesMenuAPP
     * and keeps them in the preferences as JSON text.
     */
    private void obtenerUrlsWebTiendaParaMenuApp(String idInstanciaTienda) {
        Ion.with(this)
                .load(Common.urlEnlacesMenuAPP + idInstanciaTienda)
                .setHeader("Authorization", Common.token)
                .asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonArray> result) {
                if(result == null || result.getHeaders().code() != 200){
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                            getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    obtenerUrlsWebTiendaParaMenuApp(idInstanciaTienda);
                                }

                                @Override
                                public void cancelarDialog() {
                                    finish();
                                }
                            });
                }
                else{
                    // An empty array leaves any previously stored UrlsMenuTiendaPrestashop value
                    // as it was; either way the chain continues.
                    if(result.getResult().size() > 0){
                        SharedPreferences.Editor edit = sp.edit();
                        // JsonArray.toString gives the JSON form of the array, so the stored text
                        // can be parsed back into the same elements.
                        edit.putString("UrlsMenuTiendaPrestashop", result.getResult().toString());
                        edit.apply();
                    }
                    obtenerCaracteristicasProductos();
                }
            }
        });
    }

    /**
     * Fifth step: fetches the product features as XML and fills
     * Common.caracteristicasProductosEnPrestashop with feature id to name entries.
     */
    private void obtenerCaracteristicasProductos(){
        Ion.with(this)
                .load(Common.urlAPIPrestashop + Common.urlPrestashopCaracteristicasProductos)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(result == null || result.getHeaders().code() != 200){
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                            getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    obtenerCaracteristicasProductos();
                                }

                                @Override
                                public void cancelarDialog() {
                                    finish();
                                }
                            });
                }else{
                    InputStream is = null;
                    try {
                        // A new map replaces the old one before parsing, so a retry does not keep
                        // entries from an earlier attempt.
                        Common.caracteristicasProductosEnPrestashop = new HashMap<>();
                        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                        is = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                        Document documento = docBuilder.parse(is);

                        NodeList nodos = documento.getElementsByTagName("product_feature");

                        // With no product_feature elements, the value and hidden-feature steps are
                        // skipped and navigation starts directly.
                        if(nodos.getLength() == 0){
                            cargarSiguientePantalla();
                        }else{
                            for (int i = 0; i < nodos.getLength(); i++) {
                                Element nodo = (Element) nodos.item(i);
                                Node nodoIdCaracteristica = nodo.getElementsByTagName("id").item(0);
                                Element nodoElementNombre = (Element) nodo.getElementsByTagName("name").item(0);
                                NodeList nodosIdiomas = nodoElementNombre.getElementsByTagName("language");
                                // A feature is kept only when it has an id element and its name
                                // has at least one language child; the key is the trimmed id
                                // parsed as int and the value the trimmed text of the first
                                // language. For example id " 7 " with languages "Red" and "Rouge"
                                // stores 7 -> "Red", and a repeated id replaces the earlier name.
                                if(nodoIdCaracteristica != null && nodosIdiomas.getLength() != 0){
                                    int idCaracteristica = Integer.parseInt(nodoIdCaracteristica.getTextContent().trim());
                                    String nombreCaracteristica = nodosIdiomas.item(0).getTextContent().trim();
                                    Common.caracteristicasProductosEnPrestashop.put(idCaracteristica, nombreCaracteristica);
                                }else{
                                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                                            getString(R.string.error_obtener_parametros_tienda_symfony),
                                            new IDialogAceptarCancelarCallBack() {
                                                @Override
                                                public void aceptarDialog() {
                                                    obtenerCaracteristicasProductos();
                                                }

                                                @Override
                                                public void cancelarDialog() {
                                                    finish();
                                                }
                                            });
                                }
                            }
                            obtenerValoresCaracteristicasProductos();
                        }
                    } catch (ParserConfigurationException | SAXException | IOException ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    finally {
                        // The byte stream is closed in finally whether parsing succeeded or not;
                        // closing a ByteArrayInputStream has no effect, and an IOException here is
                        // only recorded.
                        if(is != null){
                            try {
                                is.close();
                            } catch (IOException ioException) {
                                FirebaseCrashlytics.getInstance().recordException(ioException);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sixth step: works like the fifth but reads product_feature_value elements into
     * Common.valoresCaracteristicasProductosEnPrestashop, then moves on to the hidden features.
     */
    private void obtenerValoresCaracteristicasProductos(){
        Ion.with(this)
                .load(Common.urlAPIPrestashop + Common.urlPrestashopValoresCaracteristicasProductos)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(result == null || result.getHeaders().code() != 200){
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                            getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    obtenerValoresCaracteristicasProductos();
                                }

                                @Override
                                public void cancelarDialog() {
                                    finish();
                                }
                            });
                }else{
                    InputStream is = null;
                    try {
                        // Recreated before parsing so each attempt starts from an empty map.
                        Common.valoresCaracteristicasProductosEnPrestashop = new HashMap<>();
                        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                        is = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                        Document documento = docBuilder.parse(is);

                        NodeList nodos = documento.getElementsByTagName("product_feature_value");

                        // No values means the hidden-feature step is skipped and navigation starts
                        // directly.
                        if(nodos.getLength() == 0){
                            cargarSiguientePantalla();
                        }else{
                            for (int i = 0; i < nodos.getLength(); i++) {
                                Element nodo = (Element) nodos.item(i);
                                Node nodoIdCaracteristica = nodo.getElementsByTagName("id").item(0);
                                Element nodoElementNombre = (Element) nodo.getElementsByTagName("value").item(0);
                                NodeList nodosIdiomas = nodoElementNombre.getElementsByTagName("language");
                                // The key is the trimmed id child parsed as int and the text is
                                // the first language inside the value child; for example id "12"
                                // with a first language "XL" stores 12 -> "XL", and a later
                                // duplicate id overwrites it.
                                if(nodoIdCaracteristica != null && nodosIdiomas.getLength() != 0){
                                    int idCaracteristica = Integer.parseInt(nodoIdCaracteristica.getTextContent().trim());
                                    String nombreCaracteristica = nodosIdiomas.item(0).getTextContent().trim();
                                    Common.valoresCaracteristicasProductosEnPrestashop.put(idCaracteristica, nombreCaracteristica);
                                }else{
                                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                                            getString(R.string.error_obtener_parametros_tienda_symfony),
                                            new IDialogAceptarCancelarCallBack() {
                                                @Override
                                                public void aceptarDialog() {
                                                    obtenerValoresCaracteristicasProductos();
                                                }

                                                @Override
                                                public void cancelarDialog() {
                                                    finish();
                                                }
                                            });
                                }
                            }
                            // Reached only after the loop has gone through every value element.
                            obtenerCaracteristicasProductoOcultas();
                        }
                    } catch (ParserConfigurationException | SAXException | IOException ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    finally {
                        if(is != null){
                            try {
                                is.close();
                            } catch (IOException ioException) {
                                FirebaseCrashlytics.getInstance().recordException(ioException);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Seventh step: reads from the middleware a JSON array of objects, collects their idFeature
     * numbers into a fresh Common.idsCaracteristicasProductoOcultas list and then moves on to
     * navigation.
     */
    private void obtenerCaracteristicasProductoOcultas(){
        Ion.with(getApplicationContext())
                .load(Common.urlCaracteristicasProductoOcultas + ParametrosTiendaEnMiddleware.getIdEmpresa(sp))
                .setHeader("Authorization", Common.token)
                .asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonArray> result) {
                if(result == null || result.getHeaders().code() != 200){
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this,
                            getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    obtenerCaracteristicasProductoOcultas();
                                }

                                @Override
                                public void cancelarDialog() {
                                    finish();
                                }
                            });
                }else{
                    // Recreated on each success so repeated runs start empty; an empty array
                    // leaves it empty and the chain still goes on.
                    Common.idsCaracteristicasProductoOcultas = new ArrayList<>();
                    Gson gson = new Gson();
                    // Ion has already delivered a JsonArray; passing it through Gson yields the
                    // array the loop walks.
                    JsonArray caracteristicas = gson.fromJson(result.getResult(), JsonArray.class);
                    for(JsonElement elem : caracteristicas){
                        // Each element must be an object with a numeric idFeature; for example
                        // [{"idFeature":3},{"idFeature":5}] gives the list [3, 5].
                        int idFeature = elem.getAsJsonObject().get("idFeature").getAsInt();
                        Common.idsCaracteristicasProductoOcultas.add(idFeature);
                    }
                    cargarSiguientePantalla();
                }
            }
        });
    }

    /**
     * Last step, reached from either empty XML branch or after the hidden features: a user marked
     * as logged in, and any user of a B2B shop, go to LoginUsuarioActivity; everyone else
     * continues as an anonymous visitor.
     */
    private void cargarSiguientePantalla() {
        Intent i;
        if(sp.getBoolean("loginCorrecto", false) || ParametrosTiendaEnMiddleware.esTiendaB2B(sp)){
            i = new Intent(this, LoginUsuarioActivity.class);
            startActivity(i);
            // Finishing removes this loading screen, so Back does not return to it.
            finish();
        }
        else{
            cargaSiguientePantallaUsuarioAnonimo();
        }
    }

    /**
     * Asks ClienteRepository for the price display mode of the group stored as idGroupVisitor by
     * the configuration step, then builds a visitor customer from that group and opens
     * HomeActivity.
     */
    private void cargaSiguientePantallaUsuarioAnonimo() {
        ClienteRepository.obtenerModoVisualizacionPrecios(this, sp.getString("idGroupVisitor", ""), new CallBackModoVisualizacionPrecios() {
            @Override
            public void respuestaOK(GrupoCliente grupoClienteEncontrado) {
                GrupoCliente.ModoVisualizacionPrecios modoVisualizacionPrecios = grupoClienteEncontrado.getModoVisualizacionPrecios();
                // The visitor gets id 0, the default language from idLangDefault, and the visitor
                // group both as default group and as the only entry of its group list; the stored
                // id text is parsed as an integer, so it must be numeric.
                Common.clienteSeleccionado = new Cliente.ClienteBuilder()
                        .setId(0)
                        .setNombre("Visitante")
                        .setApellidos("Visitante")
                        .setIdGroupDefault(Integer.parseInt(sp.getString("idGroupVisitor", "")))
                        .setIdIdioma(sp.getString("idLangDefault", ""))
                        .setIdsGrupos(new ArrayList<>(Collections.singletonList(Integer.valueOf(sp.getString("idGroupVisitor", "")))))
                        .setGrupoCliente(grupoClienteEncontrado)
                        .crearCliente();
                Common.clienteSeleccionado.setGrupoCliente(grupoClienteEncontrado);
                SharedPreferences.Editor edit = sp.edit();
                // Stores the numeric id of the group's price display mode under
                // modoVisualizacionPreciosUsuarioVisitante.
                edit.putInt("modoVisualizacionPreciosUsuarioVisitante", modoVisualizacionPrecios.getIdModoVisualizacionPrecios());
                edit.apply();
                Intent i = new Intent(CargaDatosTiendaActivity.this, HomeActivity.class);
                startActivity(i);
                // Closes the loading screen once HomeActivity has been started.
                finish();
            }

            @Override
            public void respuestaKO() {
                // A failed lookup offers the retry dialog; accept repeats only this lookup, not
                // the loading chain before it.
                DialogUtils.crearAlertDialogGenericoAceptarCancelar(CargaDatosTiendaActivity.this, getString(R.string.error_obtencion_modo_visualizacion_precios), new IDialogAceptarCancelarCallBack() {
                    @Override
                    public void aceptarDialog() {
                        cargaSiguientePantallaUsuarioAnonimo();
                    }

                    @Override
                    public void cancelarDialog() {
                        finish();
                    }
                });
            }
        });
    }
}
