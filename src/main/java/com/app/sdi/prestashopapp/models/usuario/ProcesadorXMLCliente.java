/*
 * Turns a customer element from an XML response into a Cliente. It reads the basic fields and
 * collects every group id under groups. The customer is marked as having negotiated payment terms
 * when one of those ids equals the group id stored in the SymPrestapp shared preferences. The
 * password comes from the caller, not from the XML.
 */
package com.app.sdi.prestashopapp.models.usuario;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcesadorXMLCliente {

    public static Cliente procesarXMLCliente(Activity activity, Element elementCustomer, String password) {

        // Each lookup takes the first matching descendant in document order. A missing tag makes
        // item(0) null and throws NullPointerException.
        String nombre = elementCustomer.getElementsByTagName("firstname")
                .item(0).getTextContent();
        String apellidos = elementCustomer.getElementsByTagName("lastname")
                .item(0).getTextContent();
        String email = elementCustomer.getElementsByTagName("email").item(0)
                .getTextContent();
        // getElementsByTagName searches all descendants, so the customer's own id element must
        // come before the ids nested under groups.
        String idCliente = elementCustomer.getElementsByTagName("id").item(0)
                .getTextContent();
        String idIdioma = elementCustomer.getElementsByTagName("id_lang").item(0)
                .getTextContent();

        // Grupos
        String idGrupoPorDefecto = elementCustomer.getElementsByTagName("id_default_group").item(0)
                .getTextContent();

        // Ahora procesamos el listado de grupos
        Element elementGroups = (Element) elementCustomer.getElementsByTagName("groups").item(0);

        List<Integer> idsGrupos = new ArrayList<Integer>();

        // Without a groups element, the list stays empty and the customer belongs to no group.
        if (elementGroups != null) {
            NodeList elementGruposIteradorClientes = elementGroups
                    .getElementsByTagName("group");

            for (int k = 0; k < elementGruposIteradorClientes.getLength(); k++) {
                Node nodeGroup = elementGruposIteradorClientes
                        .item(k);

                if (nodeGroup.getNodeType() == Node.ELEMENT_NODE) {

                    Element elementGroup = (Element) nodeGroup;

                    String idGrupo = elementGroup.getElementsByTagName("id").item(0)
                            .getTextContent();

                    idsGrupos.add(Integer.parseInt(idGrupo));
                }
            }
        }

        // Comprobamos si el cliente pertenece al grupo de condiciones de pago negociadas
        boolean condicionesPagoNegociadas = idsGrupos.contains(activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE)
                .getInt("idGrupoCondicionesNegociadas", 0));

        // Integer.parseInt throws NumberFormatException on non-numeric ids. The group object,
        // carrier and addresses are not set here, so they keep the builder's null and false
        // defaults.
        Cliente cliente = new Cliente.ClienteBuilder()
                .setNombre(nombre)
                .setApellidos(apellidos)
                .setEmail(email)
                .setPassword(password)
                .setId(Integer.parseInt(idCliente))
                .setIdIdioma(idIdioma)
                .setIdGroupDefault(Integer.parseInt(idGrupoPorDefecto))
                .setCondicionesPagoNegociadas(condicionesPagoNegociadas)
                .setIdsGrupos(idsGrupos)
                .crearCliente();

        return cliente;
    }
}
