/*
 * Dialog callback with accept and cancel actions, neither taking arguments.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface IDialogAceptarCancelarCallBack {
    void aceptarDialog();
    void cancelarDialog();
}
