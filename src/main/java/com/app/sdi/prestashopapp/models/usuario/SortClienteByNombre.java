/*
 * Orders clients by name, ignoring case, in descending order, because the second client's name is
 * compared to the first's.
 */
package com.app.sdi.prestashopapp.models.usuario;

import java.util.Comparator;

public class SortClienteByNombre implements Comparator<Cliente> {

	@Override
	public int compare(Cliente cliente, Cliente otroCliente) {
		 return otroCliente.getNombre().compareToIgnoreCase(cliente.getNombre());
	}

}
