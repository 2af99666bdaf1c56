/*
 * Collects the first step of a customer registration. A spinner picks either a
 * private/self-employed customer or a company, and each choice swaps in its own form layout; the
 * Next button then checks that form field by field. At the same time the fragment fetches the
 * legal-condition links for the company saved in shared preferences and, if there are any, shows a
 * checkbox whose text holds one clickable link per entry. Once the form passes, the email is
 * looked up in the Prestashop customers web service; when no customer comes back, the fields are
 * packed into JSON and handed to the host listener to open the address step.
 */
package com.app.sdi.prestashopapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.ValidadorFormatoPrestashop;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.IRegistroClienteListener;
import com.app.sdi.prestashopapp.models.TipoCliente;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsClientePrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;

public class RegistroDatosClienteFragment extends Fragment {

    public static final String TAG = "FRAGMENT_REGISTRO_DATOS_CLIENTE";

    /**
     * Kept from getLayoutInflater() in gestionarEventoSpinnerTipoCliente so that each spinner
     * selection can inflate its form layout.
     */
    private LayoutInflater inflater;
    /**
     * Set in onAttach, which runs before onCreate. onCreate, the spinner adapter, the Toasts and
     * the network callbacks all depend on this value.
     */
    private Activity activity;
    /**
     * Preferences file "SymPrestapp". It supplies "colorPrimario" for the Next button and
     * "idEmpresa" for the legal-conditions request.
     */
    private SharedPreferences sp;

    // Componentes visuales
    private FancyButton btnSiguiente;
    private FrameLayout lyContenedorFormularioRegistroDatosUsuario, contenedorProgressBarRegistroCliente;
    private LinearLayout contenedorCheckCondicionesRegistro, lyContenedorActividad;
    /**
     * These fields point into whichever form layout was inflated last. They are reassigned on
     * every spinner selection, so they always refer to the currently shown form.
     */
    private EditText etDni, etNombre, etApellidos, etEmail, etContrasena, etNombreEmpresa, etActividadEmpresa;
    private Spinner spinnerTipoClienteRegistro;
    private TextView txtViewCondicionesRegistro;
    private CheckBox checkboxCondicionesLegales;

    // Listener para gestionar callbacks
    private IRegistroClienteListener listener;
    private Gson gson;
    /**
     * Entry of tiposCliente chosen in the spinner. It decides which validator runs and whether
     * "nombreEmpresa" is added to the output JSON.
     */
    private TipoCliente tipoClienteSeleccionado;
    private List<TipoCliente> tiposCliente;
    /**
     * Filled by Gson from the legal-conditions response. Each element becomes one clickable label
     * in txtViewCondicionesRegistro.
     */
    private List<ElementoURLCondicionesRegistro> urlsCondicionesRegistro;

    /**
     * Stays false until the conditions request returns a non-empty list. While it is false,
     * estanAceptadasCondicionesLegales lets the form pass without the checkbox.
     */
    private boolean existeUrlCondicionesRegistro;

    public static RegistroDatosClienteFragment newInstance() {
        return new RegistroDatosClienteFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is already set here because onAttach runs before onCreate.
        sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView;
        // Reuses the existing view if the fragment already has one; otherwise it inflates a new
        // one. Either way, the views are looked up again below.
        if (getView() != null) {
            rootView = getView();
        } else {
            rootView = inflater.inflate(R.layout.fragment_registro_datos_cliente, container, false);
        }

        // The views must be found before the spinner adapter and the button colour are set, since
        // both calls use these fields.
        buscarViews(rootView);

        gson = new Gson();

        configurarSpinnerTipoCliente();

        cambiarColorBotonSiguiente();

        return rootView;
    }

    private void buscarViews(View rootView) {
        lyContenedorFormularioRegistroDatosUsuario = rootView.findViewById(R.id.lyContenedorFormularioRegistroDatosUsuario);
        spinnerTipoClienteRegistro = rootView.findViewById(R.id.spinnerTipoClienteRegistro);
        contenedorCheckCondicionesRegistro = rootView.findViewById(R.id.contenedorCheckCondicionesRegistro);
        txtViewCondicionesRegistro = rootView.findViewById(R.id.txtViewCondicionesRegistro);
        checkboxCondicionesLegales = rootView.findViewById(R.id.checkboxCondicionesRegistro);
        btnSiguiente = rootView.findViewById(R.id.btnSiguiente);
        contenedorProgressBarRegistroCliente = rootView.findViewById(R.id.contenedorProgressBarRegistroClienteDatosUsuario);
    }

    private void cambiarColorBotonSiguiente() {
        // The colour is applied only when a non-empty value is stored. Color.parseColor accepts
        // forms such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for text it
        // cannot parse.
        if (!sp.getString("colorPrimario", "").equals("")) {
            btnSiguiente.setBackgroundColor(Color.parseColor(sp.getString("colorPrimario", "")));
        }
    }

    private void configurarSpinnerTipoCliente() {


        // The list order sets the spinner positions: 0 is private/self-employed and 1 is company.
        // onItemSelected maps the position back through this list, so any reordering has to keep
        // both in step.
        tiposCliente = Arrays.asList(new TipoCliente[]{
                new TipoCliente(getString(R.string.tipoClienteParticularAutonomo),
                        TipoCliente.TIPO_CLIENTE_CLAVE.PARTICULAR_AUTONOMO),
                new TipoCliente(getString(R.string.tipoClienteEmpresa),
                        TipoCliente.TIPO_CLIENTE_CLAVE.EMPRESA)
        });

        // Crear el adaptador y asignarlo al Spinner
        ArrayAdapter<TipoCliente> dataAdapter = new ArrayAdapter<>(activity,
                R.layout.item_spinner, tiposCliente);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerTipoClienteRegistro.setAdapter(dataAdapter);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners are attached here, after onCreateView has found the views they refer to.
        // The conditions request starts at the same point.
        gestionarEventos();

        obtenerEnlacesCondicionesRegistro();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is assigned only when the host implements IRegistroClienteListener. The
        // link clicks and the move to the address step both call it.
        if (context instanceof IRegistroClienteListener) {
            listener = (IRegistroClienteListener) context;
        }

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding its host after detaching.
        listener = null;
    }

    private void gestionarEventos() {
        gestionarEventoBotonSiguiente();
        gestionarEventoSpinnerTipoCliente();
        gestionarEventosCheckBoxCondicionesRegistro(checkboxCondicionesLegales);
    }

    private void gestionarEventoBotonSiguiente() {
        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only runs validation. The email lookup and the move to the next step happen
                // later, inside the validators' success path.
                validarDatosFormulario();
            }
        });
    }

    // Evento del spinner para selección de tipo cliente
    private void gestionarEventoSpinnerTipoCliente() {
        // Fetched once, before the listener is attached. Every later selection reuses this
        // inflater.
        inflater = getLayoutInflater();
        spinnerTipoClienteRegistro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                View tipoClienteSeleccionadoView;
                // En base al tipo de cliente seleccionado, cargar una vista u otra con los campos de rellenar requeridos
                tipoClienteSeleccionado = tiposCliente.get(position);

                // Removing the previous form first keeps only one form in the container. The et*
                // fields are then rebound to the new views.
                if (lyContenedorFormularioRegistroDatosUsuario != null) {
                    // Eliminar todas las vistas que hubiera dentro
                    lyContenedorFormularioRegistroDatosUsuario.removeAllViews();
                }

                // Mostrar los campos con dni, nombre y apellidos para rellenar
                if (tipoClienteSeleccionado.getTipoCliente() == TipoCliente.TIPO_CLIENTE_CLAVE.PARTICULAR_AUTONOMO) {
                    // The form is inflated with attachToRoot=false and added by hand, so the
                    // inflated root can still be used for the findViewById lookups below.
                    tipoClienteSeleccionadoView = inflater.inflate(R.layout.formulario_registro_datos_cliente_particular,
                            lyContenedorFormularioRegistroDatosUsuario, false);
                    lyContenedorFormularioRegistroDatosUsuario.addView(tipoClienteSeleccionadoView);
                } else if(tipoClienteSeleccionado.getTipoCliente() == TipoCliente.TIPO_CLIENTE_CLAVE.EMPRESA){
                    // En caso de ser una empresa, mostrar la misma vista más el campo adicional con el nombre de la empresa
                    tipoClienteSeleccionadoView = inflater.inflate(R.layout.formulario_registro_datos_cliente_empresa,
                            lyContenedorFormularioRegistroDatosUsuario, false);
                    lyContenedorFormularioRegistroDatosUsuario.addView(tipoClienteSeleccionadoView);
                } else{
                    tipoClienteSeleccionadoView = null;
                }

                if (tipoClienteSeleccionadoView != null) {
                    // Obtener los campos del formulario cargado
                    etDni = tipoClienteSeleccionadoView.findViewById(R.id.etDni);
                    etNombre = tipoClienteSeleccionadoView.findViewById(R.id.name);
                    etApellidos = tipoClienteSeleccionadoView.findViewById(R.id.ape);
                    etEmail = tipoClienteSeleccionadoView.findViewById(R.id.email);
                    etContrasena = tipoClienteSeleccionadoView.findViewById(R.id.pass);
                    // Campos adicionales
                    lyContenedorActividad = tipoClienteSeleccionadoView.findViewById(R.id.lyContenedorActividad);
                    etActividadEmpresa = tipoClienteSeleccionadoView.findViewById(R.id.etActividadEmpresa);
                    etNombreEmpresa = tipoClienteSeleccionadoView.findViewById(R.id.etNombreEmpresa);
                    // Comprobar si la tienda tiene activados ciertos campos opcionales, para mostrarlos
                    configurarCamposFormulario();
                } else {
                    // With no form loaded, the Next button is hidden, so validation cannot run
                    // against unbound fields.
                    btnSiguiente.setVisibility(View.GONE);
                    // Mostrar Toast de error si no se ha podido cargar correctamente el formulario
                    Toast.makeText(activity, getString(R.string.errorCargaFormularioRegistroTipoCliente), Toast.LENGTH_LONG).show();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    // Método para mantener oculto, o mostrar, aquellos campos adicionales si la tienda tiene configurado o no obligatorios, vinculados al tipo de cliente
    private void configurarCamposFormulario() {
        // The activity field is shown only when the store configuration has it enabled. The same
        // flag decides whether both validators require it and whether guardarDatosFormulario sends
        // it.
        if(!ConfiguracionTiendaPrestashop.tieneCampoActividadCliente()){
            lyContenedorActividad.setVisibility(View.GONE);
        }
        // Shows the button again in case an earlier failed form load hid it.
        btnSiguiente.setVisibility(View.VISIBLE);
    }


    // Gesionar evento al pulsar sobre los checkbox de condiciones legales a aceptar en el registro, y así poder hacer que puedan desaparecer los avisos de error del campo
    private void gestionarEventosCheckBoxCondicionesRegistro(CheckBox checkboxCondicionesLegales) {
        checkboxCondicionesLegales.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Volver a eliminar aviso de error cuando se haya marcado el checkbox
                checkboxCondicionesLegales.setError(null);
            }
        });
    }


    // Realiar validaciones específicas en diferentes campos del formulario
    private void validarDatosFormulario() {

        // Any type other than private/self-employed goes through the company validator. Both paths
        // end in existeCliente with the trimmed email.
        if(tipoClienteSeleccionado.getTipoCliente() == TipoCliente.TIPO_CLIENTE_CLAVE.PARTICULAR_AUTONOMO){
            if(esValidoFormularioTipoClienteParticularAutonomo()){
                // Si los datos rellenados por el usuario en el formulario son consistentes, validar el email por si ya existiera en la base de datos de Prestashop
                final String mail = etEmail.getText().toString().trim();
                existeCliente(mail);
            }
        } else {
            if(esValidoFormularioTipoClienteEmpresa()){
                // Si los datos rellenados por el usuario en el formulario son consistentes, validar el email por si ya existiera en la base de datos de Prestashop
                final String mail = etEmail.getText().toString().trim();
                existeCliente(mail);
            }
        }
    }

    /**
     * Método para validar los campos del formato para usuarios particulares / autónomos, por si cometen errores al rellenar el registro, mostrarles avisos con descripción del erro
     *
     * @return True o false según sea válido
     */
    private boolean esValidoFormularioTipoClienteParticularAutonomo() {
        // The checks form one else-if chain, so only the first failing field gets an error and the
        // focus. The order here is: first name, last name, tax id, activity (if enabled), email,
        // password, then legal conditions.
        boolean formularioValido = false;
        final String identificacionFiscal = etDni.getText().toString().trim();
        final String nombre = etNombre.getText().toString().trim();
        final String apellidos = etApellidos.getText().toString().trim();
        final String actividad = etActividadEmpresa.getText().toString().trim();
        final String mail = etEmail.getText().toString().trim();
        final String pass = etContrasena.getText().toString().trim();

        if (nombre.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etNombre, getString(R.string.requiredFirstname));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoNombreCliente(nombre)) {
            mostrarMensajeErrorEnCampoFormulario(etNombre, this.getString(R.string.formatoNombreUsuarioIncorrecto));
        } else if (apellidos.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etApellidos, getString(R.string.requiredLastname));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoApellidoCliente(apellidos)) {
            mostrarMensajeErrorEnCampoFormulario(etApellidos, this.getString(R.string.formatoApellidoUsuarioIncorrecto));
        } else if (identificacionFiscal.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etDni, getString(R.string.requiredDNI));
        } else if (!ValidadorFormatoPrestashop.esValidoNIFNIECIF(identificacionFiscal)) {
            mostrarMensajeErrorEnCampoFormulario(etDni, this.getString(R.string.formatoNifIncorrecto));
        } else if (ConfiguracionTiendaPrestashop.tieneCampoActividadCliente() && actividad.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etActividadEmpresa, getString(R.string.requiredActividadEmpresa));
        } else if (ConfiguracionTiendaPrestashop.tieneCampoActividadCliente() && !ValidadorFormatoPrestashop.esFormatoValidoActividadEmpresa(actividad)) {
            mostrarMensajeErrorEnCampoFormulario(etActividadEmpresa, this.getString(R.string.formatoActividadEmpresaIncorrecto));
        } else if (mail.isEmpty()) {

            mostrarMensajeErrorEnCampoFormulario(etEmail, getString(R.string.requiredEmail));

        } else if (!ValidadorFormatoPrestashop.esFormatoValidoEmail(mail)) {
            mostrarMensajeErrorEnCampoFormulario(etEmail, this.getString(R.string.formatoEmailIncorrecto));
        } else if (pass.isEmpty()) {

            mostrarMensajeErrorEnCampoFormulario(etContrasena, getString(R.string.requiredPasswd));
        } else if (!ValidadorFormatoPrestashop.tieneLongitudMinimaPassword(pass)) {
            mostrarMensajeErrorEnCampoFormulario(etContrasena, getString(R.string.errorLongitudPassword));

        } else if (!estanAceptadasCondicionesLegales()) {
            mostrarAdvertenciaCampoFormularioCondicionesLegales(checkboxCondicionesLegales);
        } else {
            formularioValido = true;
        }
        return formularioValido;
    }


    /**
     * Método para validar los campos del formato para usuarios empresas, por si cometen errores al rellenar el registro, mostrarles avisos con descripción del erro
     *
     * @return True o false según sea válido
     */
    private boolean esValidoFormularioTipoClienteEmpresa() {
        // Same chain as the private validator, but it starts with the company name. The order is:
        // company name, tax id, activity (if enabled), first name, last name, email, password,
        // then conditions.
        boolean formularioValido = false;
        final String nombreEmpresa = etNombreEmpresa.getText().toString().trim();
        final String identificacionFiscal = etDni.getText().toString().trim();
        final String nombre = etNombre.getText().toString().trim();
        final String apellidos = etApellidos.getText().toString().trim();
        final String actividad = etActividadEmpresa.getText().toString().trim();
        final String mail = etEmail.getText().toString().trim();
        final String pass = etContrasena.getText().toString().trim();

       if (nombreEmpresa.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etNombreEmpresa, getString(R.string.requiredNombreEmpresa));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoNombreEmpresa(nombreEmpresa)) {
            mostrarMensajeErrorEnCampoFormulario(etNombreEmpresa, this.getString(R.string.formatoNombreEmpresaIncorrecto));
        } else if (identificacionFiscal.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etDni, getString(R.string.requiredDNI));
        } else if (!ValidadorFormatoPrestashop.esValidoNIFNIECIF(identificacionFiscal)) {
            mostrarMensajeErrorEnCampoFormulario(etDni, this.getString(R.string.formatoNifIncorrecto));
        } else if (ConfiguracionTiendaPrestashop.tieneCampoActividadCliente() && actividad.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etActividadEmpresa, getString(R.string.requiredActividadEmpresa));
        } else if (ConfiguracionTiendaPrestashop.tieneCampoActividadCliente() && !ValidadorFormatoPrestashop.esFormatoValidoActividadEmpresa(actividad)) {
            mostrarMensajeErrorEnCampoFormulario(etActividadEmpresa, this.getString(R.string.formatoActividadEmpresaIncorrecto));
        } else if (nombre.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etNombre, getString(R.string.requiredFirstname));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoNombreCliente(nombre)) {
            mostrarMensajeErrorEnCampoFormulario(etNombre, this.getString(R.string.formatoNombreUsuarioIncorrecto));
        } else if (apellidos.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etApellidos, getString(R.string.requiredLastname));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoApellidoCliente(apellidos)) {
            mostrarMensajeErrorEnCampoFormulario(etApellidos, this.getString(R.string.formatoApellidoUsuarioIncorrecto));
        } else if (mail.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etEmail, getString(R.string.requiredEmail));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoEmail(mail)) {
            mostrarMensajeErrorEnCampoFormulario(etEmail, this.getString(R.string.formatoEmailIncorrecto));
        } else if (pass.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etContrasena, getString(R.string.requiredPasswd));
        } else if (!ValidadorFormatoPrestashop.tieneLongitudMinimaPassword(pass)) {
            mostrarMensajeErrorEnCampoFormulario(etContrasena, getString(R.string.errorLongitudPassword));

        } else if (!estanAceptadasCondicionesLegales()) {
            mostrarAdvertenciaCampoFormularioCondicionesLegales(checkboxCondicionesLegales);
        } else {
            formularioValido = true;
        }
        return formularioValido;


    }

    // Método para comprobar si se han aceptado las condiciones de registro de usuario, en caso de existir, antes de permitir continuar con el siguiente paso; en caso negativo, mostrar un mensaje Toast avisando de ello
    private boolean estanAceptadasCondicionesLegales() {
        // Comprobar que existe al menos una condición legal en el registro de usuario a la tienda
        if (existeUrlCondicionesRegistro) {
            // The checkbox is required only after the server has returned at least one condition.
            // An empty list, or a request still in progress, lets the form pass.
            if (!checkboxCondicionesLegales.isChecked()) {
                // Informar mediante un mensaje Toast que es obligatorio que acepte las condiciones legales establecidas por la empresa para registrarse en su tienda
                Toast.makeText(activity, getString(R.string.condicionesRegistroUsuarioObligatorias), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }


    private void mostrarAdvertenciaCampoFormularioCondicionesLegales(CheckBox checkbox) {
        // Setting an error on the checkbox and giving it focus points the user to it. The change
        // listener clears this error on the next toggle.
        checkbox.setError(getString(R.string.condicionesRegistroUsuarioObligatorias));
        checkbox.requestFocus();
    }

    /**
     * Método para mostrar al usuario el error o warning encontrado al rellenar el formulario de registro del cliente
     *
     * @param editText  componente donde se ha cometido el error
     * @param descError descripción del error
     */
    private void mostrarMensajeErrorEnCampoFormulario(EditText editText, String descError) {
        // Showing the error and then requesting focus moves the cursor to the first invalid field
        // found by the validator chain.
        editText.setError(descError);
        editText.requestFocus();
    }

    /**
     * Método para obtener los enlaces con las condiciones legales a marcar por el usuario en el formulario
     */
    private void obtenerEnlacesCondicionesRegistro() {
        // The progress overlay stays visible until a branch below hides it. The empty-list and
        // link-building paths both do this.
        contenedorProgressBarRegistroCliente.setVisibility(View.VISIBLE);
        // The endpoint is the common URL plus the stored company id, for example base + "7". If no
        // id is stored, the base URL is requested alone.
        String urlObtenerCondicionesRegistro = Common.urlEnlacesCondicionesRegistroCliente + sp.getString("idEmpresa", "");

        // Ion.with(this) ties the request to this fragment. The Authorization header carries
        // Common.token.
        Ion.with(this)
                .load(urlObtenerCondicionesRegistro)
                .setHeader("Authorization", Common.token)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            // A null result or any code other than 200 goes to the retry dialog
                            // below.
                            if (result != null && result.getHeaders().code() == 200) {
                                // The body must be a JSON array; anything else throws
                                // JSONException and is only recorded. The array is turned back
                                // into a string so that Gson can map it onto
                                // ElementoURLCondicionesRegistro objects.
                                JSONArray lista = new JSONArray(result.getResult());
                                String jsonString = lista.toString();
                                Type type = new TypeToken<ArrayList<ElementoURLCondicionesRegistro>>() {
                                }.getType();
                                urlsCondicionesRegistro = gson.fromJson(jsonString, type);
                                // An empty array hides both the overlay and the conditions
                                // checkbox and leaves existeUrlCondicionesRegistro false. A
                                // non-empty array turns the requirement on, and building the link
                                // text hides the overlay.
                                if (lista.length() == 0) {
                                    contenedorProgressBarRegistroCliente.setVisibility(View.GONE);
                                    desactivarCondicionesRegistro();
                                } else {
                                    activarCondicionesRegistro();
                                    construirTextoEnlacesCondicionesRegistro(urlsCondicionesRegistro);
                                }
                            } else {
                                // Accept calls this method again and so repeats the whole request.
                                // Cancel finishes the host activity and leaves the registration.
                                DialogUtils.crearAlertDialogGenericoAceptarCancelar(activity, getString(R.string.errorCargaFormularioCliente),
                                        new IDialogAceptarCancelarCallBack() {
                                            @Override
                                            public void aceptarDialog() {
                                                obtenerEnlacesCondicionesRegistro();
                                            }

                                            @Override
                                            public void cancelarDialog() {
                                                activity.finish();
                                            }
                                        });
                            }

                        } catch (JSONException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }

                    }
                });
    }


    private void desactivarCondicionesRegistro() {
        // These two methods keep the flag and the checkbox container in step. The validators read
        // the flag, and the user sees the container.
        existeUrlCondicionesRegistro = false;
        contenedorCheckCondicionesRegistro.setVisibility(View.GONE);
    }


    private void activarCondicionesRegistro() {
        existeUrlCondicionesRegistro = true;
        contenedorCheckCondicionesRegistro.setVisibility(View.VISIBLE);
    }

    /**
     * Appends each label after the "accept" text and joins them as a list. With A, B, C: i=0 adds
     * "A, ", i=1 adds "B", i=2 adds " y C", giving "…A, B y C". With two entries the result is "A
     * y B", and with one it is just "A".
     */
    private void construirTextoEnlacesCondicionesRegistro(List<ElementoURLCondicionesRegistro> urls) {
        Resources resources = getResources();
        String txtAcepto = resources.getString(R.string.acepto_terminos_registro_cliente);
        SpannableStringBuilder ssb = new SpannableStringBuilder(txtAcepto);
        for (int i = 0; i < urls.size(); i++) {
            String label = urls.get(i).getLabel();
            // The " y " joiner goes before the last label, and only when there are at least two
            // labels.
            if (urls.size() > 1 && i == urls.size() - 1) {
                ssb.append(" y ");
            }
            ssb.append(label);
            final String url = urls.get(i).getUrl();

            // The span runs from ssb.length()-label.length() to ssb.length(), so it covers only
            // the label just added. A click passes that entry's URL to the host's webview.
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    listener.addFragmentWebview(url);
                }
            }, ssb.length() - label.length(), ssb.length(), 0);
            // A comma follows every label except the last two. The second-to-last is joined to the
            // last by " y " instead.
            if (urls.size() > 2 && i < urls.size() - 2) {
                ssb.append(", ");
            }
            // LinkMovementMethod is what makes the ClickableSpans respond to taps. The text is set
            // again on each pass, so after the last pass the view shows the full sentence.
            txtViewCondicionesRegistro.setMovementMethod(LinkMovementMethod.getInstance());
            txtViewCondicionesRegistro.setText(ssb, TextView.BufferType.SPANNABLE);
        }
        contenedorProgressBarRegistroCliente.setVisibility(View.GONE);
    }

    /**
     * Método para comprobar que no existe un cliente con el mismo email en la tienda ya
     *
     * @param email email del nuevo cliente
     */
    private void existeCliente(String email) {
        // The overlay is shown while the lookup runs. Each result branch below hides it again.
        contenedorProgressBarRegistroCliente.setVisibility(View.VISIBLE);
        // The request URL is built from the email by BuilderUrlsClientePrestashop. The API key is
        // sent as both the user name and the password for basic authentication.
        final String URL = BuilderUrlsClientePrestashop.construirURLClientePorEmail(email, true);
        Ion.with(activity)
                .load(URL)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {

                        try {
                            if (result != null && result.getHeaders().code() == 200) {
                                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                DocumentBuilder db = dbf.newDocumentBuilder();
                                // The response is parsed as XML from its UTF-8 bytes. A body that
                                // is not valid XML throws, which the catch below reports to the
                                // user.
                                Document dom = db.parse(new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8)));
                                // No <customer> element means the email is free. Only then are the
                                // fields packed and handed to the host listener as a JSON string
                                // for the address step.
                                if (dom.getElementsByTagName("customer").getLength() == 0) {
                                    JsonObject user = guardarDatosFormulario();
                                    contenedorProgressBarRegistroCliente.setVisibility(View.GONE);
                                    // Llamar al listener para lanzar el siguiente fragment de dirección del usuario
                                    listener.addFragmentDireccionCliente(gson.toJson(user));
                                } else {
                                    contenedorProgressBarRegistroCliente.setVisibility(View.GONE);
                                    // The email is already registered, so the error goes on the
                                    // email field and the user stays on this step.
                                    mostrarMensajeErrorEnCampoFormulario(etEmail, getString(R.string.existeCustomer));
                                    etEmail.requestFocus();
                                }
                            } else {
                                // A null result or a code other than 200 only hides the overlay
                                // and shows a Toast. Nothing is sent to the listener.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        contenedorProgressBarRegistroCliente.setVisibility(View.GONE);
                                        Toast.makeText(activity, getString(R.string.errorComprobacionEmailRepetido), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            // Parse and configuration errors are recorded in Crashlytics and shown
                            // with the same Toast as a failed request.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            contenedorProgressBarRegistroCliente.setVisibility(View.GONE);
                            Toast.makeText(activity, getString(R.string.errorComprobacionEmailRepetido), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Método para obtener los datos del formulario que ha rellenado el cliente
     */
    private JsonObject guardarDatosFormulario() {
        JsonObject user = new JsonObject();
        user.addProperty("name", etNombre.getText().toString().trim());
        user.addProperty("apellido", etApellidos.getText().toString().trim());
        user.addProperty("email", etEmail.getText().toString().trim());
        user.addProperty("dni", etDni.getText().toString().trim());
        user.addProperty("password", etContrasena.getText().toString().trim());

        if (ConfiguracionTiendaPrestashop.tieneCampoTipoCliente()) {
            // The selected TipoCliente is serialised by Gson and stored as a string property. The
            // receiver therefore gets JSON text nested inside a string value.
            user.addProperty("tipoCliente", gson.toJson(tipoClienteSeleccionado));
        }

        if (ConfiguracionTiendaPrestashop.tieneCampoActividadCliente()) {
            user.addProperty("actividad", etActividadEmpresa.getText().toString().trim());
        }

        // The company name is included only for company customers, because only that form was
        // required to fill it in.
        if (tipoClienteSeleccionado.getTipoCliente() == TipoCliente.TIPO_CLIENTE_CLAVE.EMPRESA) {
            user.addProperty("nombreEmpresa", etNombreEmpresa.getText().toString().trim());
        }
        return user;
    }


    /**
     * Gson fills this class from each object in the conditions array by matching the field names
     * id, label and url. It sets fields directly, which is why the no-argument constructor is
     * enough and label needs no setter.
     */
    static class ElementoURLCondicionesRegistro {

        private int id;
        private String label;
        private String url;

        public ElementoURLCondicionesRegistro() {
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
