/*
 * Dialog callback with only an accept action, taking no arguments.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface IDialogAceptarCallBack {
    void aceptarDialog();
}
