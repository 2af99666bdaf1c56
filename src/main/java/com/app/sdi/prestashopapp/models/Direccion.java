/*
 * Client address model with ids for country, state and zone, plus name, street, postcode, city,
 * DNI and phone. Besides plain accessors it offers three lookups that query a remote web service
 * through Ion, parse the XML reply with DOM and write the result into this object: the country
 * name, or the zone id taken from either a state or a country. Each lookup returns at once and
 * fills its field later from the callback, so the getter shows the new value only after the reply
 * is handled. Equality and hashing use only the id.
 */
package com.app.sdi.prestashopapp.models;

import android.app.Activity;
import android.util.Log;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsPaisesPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProvinciasPrestashop;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Direccion {
    private int id;
    private int idCountry;
    private int idState;
    /**
     * Filled either through setIdZona or by the two zone lookups below.
     */
    private int idZone;
    private String lastname;
    private String firstname;
    private String calle;
    private String postcode;
    private String city;
    private String dni;
    private String phone;
    /**
     * Has no setter; only obtenerNombrePais writes it, from its asynchronous callback.
     */
    private String nameCountry;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCountry() {
        return idCountry;
    }

    public void setIdCountry(int pIdCountry) {
        this.idCountry = pIdCountry;
    }

    public int getIdState() {
        return idState;
    }

    public void setIdState(int pIdState) {
        this.idState = pIdState;
    }

    public int getIdZone() {
        return idZone;
    }

    public void setIdZona(int pIdZone) {
        this.idZone = pIdZone;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String pPhone) {
        this.phone = pPhone;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String pDni) {
        this.dni = pDni;
    }

    public String getNameCountry() {
        return nameCountry;
    }

    /**
     * Two addresses are equal when their ids match, whatever the other fields hold; addresses
     * still at the default id 0 all compare equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Direccion direccion = (Direccion) o;
        return id == direccion.id;
    }

    /**
     * Hashes only id, matching equals, so a Direccion keeps its hash slot even while its other
     * fields change.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Starts an asynchronous GET for country idPais and returns at once; on reply it stores the
     * country name in nameCountry. Any failure is caught and logged, leaving nameCountry
     * unchanged.
     */
    public void obtenerNombrePais(int idPais, Activity activity) {
        String urlPaises = BuilderUrlsPaisesPrestashop.construirURLObtenerPais(String.valueOf(idPais));

        // Uses HTTP basic auth with the trimmed API key as both user name and password.
        Ion.with(activity.getApplicationContext())
            .load(urlPaises)
            .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    // If the request failed, result is null and getBytes throws; the catch below
                    // logs it instead of letting it escape the callback.
                    try {
                        // The reply text is turned into UTF-8 bytes so the DOM parser can read it
                        // as a stream.
                        InputStream inputStream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));

                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = dbFactory.newDocumentBuilder();

                        Document mDoc = builder.parse(inputStream);
                        Node nNode;

                        // Only the first country element is used; an empty list leaves nameCountry
                        // as it was.
                        NodeList nodeListZone = mDoc.getElementsByTagName("country");
                        if (nodeListZone.getLength()>0) {
                            nNode = nodeListZone.item(0);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                // Takes the first name child, then the text of its first language
                                // child; if that language child is missing, item(0) yields null
                                // and the call throws, which is logged.
                                Element nodoPais = (Element) eElement.getElementsByTagName("name").item(0);

                                if (nodoPais != null) {
                                    nameCountry = nodoPais.getElementsByTagName("language").item(0).getTextContent();
                                }
                            }
                        }
                    } catch (Exception e2) {
                        Log.e("ERRORobtenerZona", e2.getMessage());
                    }
                }
            });
    }

    /**
     * Looks up state idProvincia asynchronously and, on reply, sets idZone from the state's
     * id_zone; it returns before the value is set.
     */
    public void obtenerZonaPorProvincia(int idProvincia, Activity activity) {
        String urlProvincias = BuilderUrlsProvinciasPrestashop.construirURLObtenerProvincia(String.valueOf(idProvincia));

        Ion.with(activity.getApplicationContext())
            .load(urlProvincias)
            .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String s) {
                    try {
                        InputStream inputStream = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));

                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = dbFactory.newDocumentBuilder();

                        Document mDoc = builder.parse(inputStream);
                        Node nNode;

                        NodeList nodeListState = mDoc.getElementsByTagName("state");
                        if (nodeListState.getLength()>0) {
                            nNode = nodeListState.item(0);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                // Reads the first id_zone inside the first state; a missing
                                // element or non-numeric text throws NullPointerException or
                                // NumberFormatException, both caught and logged, leaving idZone
                                // unchanged.
                                int idZona = Integer.parseInt(eElement.getElementsByTagName("id_zone").item(0).getTextContent());
                                setIdZona(idZona);
                            }
                        }

                    } catch (Exception e2) {
                        Log.e("obtenerZonaPorProvincia", e2.toString());
                    }
                }
            });
    }

    /**
     * Sends the same request as obtenerNombrePais, but reads a zone id from the reply instead of a
     * name.
     */
    public void obtenerZonaPorPais(int idPais, Activity activity) {
        String urlPaises = BuilderUrlsPaisesPrestashop.construirURLObtenerPais(String.valueOf(idPais));

        Ion.with(activity.getApplicationContext())
                .load(urlPaises)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String s) {
                        try {
                            InputStream inputStream = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));

                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = dbFactory.newDocumentBuilder();

                            Document mDoc = builder.parse(inputStream);

                            // Searches for id_zone anywhere in the document rather than under a
                            // country element, and takes the first match; no match leaves idZone
                            // unchanged.
                            NodeList nodeListZone = mDoc.getElementsByTagName("id_zone");
                            if (nodeListZone.getLength()>0) {
                                Element idZoneElement = (Element)nodeListZone.item(0);
                                // parseInt rejects surrounding whitespace, e.g. " 3", which then
                                // ends up in the catch and is only logged.
                                int idZona = Integer.parseInt(idZoneElement.getTextContent());
                                setIdZona(idZona);
                            }
                        } catch (Exception e2) {
                            Log.e("obtenerZonaPorPais", e2.toString());
                        }
                    }
                });
    }
}
