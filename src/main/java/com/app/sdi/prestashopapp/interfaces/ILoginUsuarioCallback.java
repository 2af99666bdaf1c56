/*
 * Login callback that splits success by user type, Empleado or Cliente, plus one failure method
 * with no data.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.Empleado;

public interface ILoginUsuarioCallback {
    void loginEmpleadoOK(Empleado empleado);
    void loginClienteOK(Cliente cliente);
    void loginUsuarioKO();
}
