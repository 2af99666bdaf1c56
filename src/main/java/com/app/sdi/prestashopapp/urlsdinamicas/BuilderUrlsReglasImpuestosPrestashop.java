package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;
import android.text.TextUtils;

import com.app.sdi.prestashopapp.helpers.Common;

import java.util.List;

/**
 * Clase para construir las url para las reglas de impuestos de Prestashop
 */
public class BuilderUrlsReglasImpuestosPrestashop {

    /**
     * Método para construir la URL de una regla de e impuesto pasado el ID del grupo de regla de impuestos.
     *
     * @param listadoGrupoReglasImpuestos Listado con los ID de los grupos de reglas de impuestos del producto.
     * @param idPais                      Identificador del país.
     * @param idProvincia                 Identificador de la provincia del cliente.
     * @return URL de una regla de e impuesto pasado el ID del grupo de regla de impuestos.
     */
    public static String construirUrlReglaImpuesto(List<String> listadoGrupoReglasImpuestos, String idPais, String idProvincia) {
        // The resource name is appended to the base as plain text instead of with appendPath, so
        // the base string's own ending decides how the two join.
        String urlAPIPrestashopRulesSet = Common.urlAPIPrestashop + "tax_rules?";

        // Group ids are joined with "|" inside brackets: "1" and "3" give
        // "filter[id_tax_rules_group]=[1|3]". An empty list gives "[]".
        String tax_rules_set = TextUtils.join("|", listadoGrupoReglasImpuestos);

        // Country and state are passed as given, with no brackets added.
        return Uri.parse(urlAPIPrestashopRulesSet).buildUpon()
                .appendQueryParameter("display", "full")
                .appendQueryParameter("filter[id_tax_rules_group]", "[" + tax_rules_set + "]")
                .appendQueryParameter("filter[id_country]", idPais)
                .appendQueryParameter("filter[id_state]", idProvincia)
                .build().toString();
    }
}
