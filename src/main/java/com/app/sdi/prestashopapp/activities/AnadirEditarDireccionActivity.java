/*
 * Shows a form for creating a customer's postal address, or for editing one passed in as JSON, and
 * sends it to the server. The country and state lists come from the shop's web service as XML.
 * onCreate picks the mode from the "address" extra, fills the fields, decides which fields are
 * shown or editable and starts the country request. Choosing a country starts a state request,
 * whose answer fills the second spinner. Pressing accept runs validarDatosFormulario, which hands
 * off to crearDireccionCliente or actualizarDireccionCliente; both build their body with
 * construirDatosNuevaDireccion. Store settings in SharedPreferences and the customer in
 * Common.clienteSeleccionado decide whether the DNI field is shown, checked and sent.
 */
package com.app.sdi.prestashopapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.helpers.ValidadorFormatoPrestashop;
import com.app.sdi.prestashopapp.interfaces.ICreacionDireccionCallback;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCallBack;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.Pais;
import com.app.sdi.prestashopapp.models.Provincia;
import com.app.sdi.prestashopapp.repository.DireccionRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsPaisesPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProvinciasPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections4.IterableUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnadirEditarDireccionActivity extends AppCompatActivity {

    private EditText etDniDireccionPedido, etNombreDireccionPedido, etApellidoDireccionPedido, etTelefonoDireccionPedido, etCalleDireccionPedido, etCiudadDireccionPedido, etCodigoPostalDireccionPedido;
    private Spinner spinnerPaises, spinnerProvincias;
    private View contenedorProgressBarDireccionPedido, contenedorSpinnerProvincias;
    /**
     * Preferences file "SymPrestapp", opened in onCreate. It supplies the theme colours, idEmpresa
     * and the store flags that control the DNI field and whether editing is allowed.
     */
    private SharedPreferences sp;
    /**
     * onCreate sets exactly one of these two flags to true: creation when no "address" extra could
     * be read, update otherwise. Every later branch on the mode reads them.
     */
    private boolean esCrearDireccion;
    private boolean esActualizarDireccion;
    private Toolbar toolbar;
    private ImageView logoToolbar;
    private Button btnAceptar;
    /**
     * Address being edited, parsed from the "address" extra; it is null in creation mode. Its
     * country and state ids are used to preselect both spinners once their lists arrive.
     */
    private Direccion direccionSeleccionada;
    private ArrayList<Pais> paises;
    private ArrayAdapter<Pais> adapterPaises;
    private ArrayList<Provincia> provincias;
    private ArrayAdapter<Provincia> adapterProvincias;
    /**
     * The XML parser objects are rebuilt on every country or state answer and stored here. Each
     * callback parses into them before reading, so nothing carries over between answers.
     */
    private Document dom;
    private DocumentBuilder builder;
    private DocumentBuilderFactory factory;
    /**
     * Set by the country spinner's listener. construirDatosNuevaDireccion reads its id, so a
     * country must have been selected before anything is sent.
     */
    private Pais paisSeleccionado;
    /**
     * It stays null when the chosen country has no states; the request body then sends "0" as the
     * state.
     */
    private Provincia provinciaSeleccionada;
    /**
     * Counts the state requests started so far. A state answer is used only if its own number
     * still equals this value.
     */
    private int peticionesProvincias;
    private LinearLayout lyContenedorDni, lyMenu;
    private TextView tituloFormulario;
    private ImageView imgFlechaNavegacionAtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any helper that reads store settings, since toolbar colour, button
        // colour and field setup all read sp.
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_anadir_editar_direccion);
        guardarReferenciasViews();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Common.mostrarLogoToolbar(this, logoToolbar);
        logoToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AnadirEditarDireccionActivity.this, HomeActivity.class);
                startActivity(i);
                finish();
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Without a saved primary colour the toolbar keeps its layout background; Color.parseColor
        // is reached only with a non-empty value.
        if (!sp.getString("colorPrimario", "").equals("")) {
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
        }
        Common.gestionarEventoClickContactoToolbar(this);

        lyMenu.setOnClickListener((View v) -> {
            Common.mostrarMenu(this);
        });
        
        imgFlechaNavegacionAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        establecerColorBotonAceptar(btnAceptar);
        Intent intent = getIntent();
        Gson gson = new Gson();
        // Gson returns null for a missing extra, so a missing "address" leads to creation mode.
        direccionSeleccionada = gson.fromJson(intent.getStringExtra("address"), Direccion.class);
        if (direccionSeleccionada == null) {
            esActualizarDireccion = false;
            esCrearDireccion = true;
            tituloFormulario.setText(getResources().getString(R.string.addDireccion));
        } else {
            esActualizarDireccion = true;
            esCrearDireccion = false;
            // The title reflects whether the store allows editing addresses. The fields themselves
            // are locked later, in configurarCamposFormulario.
            if (!ParametrosTiendaEnMiddleware.esPermitidoEditarDirecciones(sp)) {
                tituloFormulario.setText(getResources().getString(R.string.noEdicionDireccion));
            } else {
                tituloFormulario.setText(getResources().getString(R.string.editarDireccion));
            }
            etNombreDireccionPedido.setText(direccionSeleccionada.getFirstname());
            etApellidoDireccionPedido.setText(direccionSeleccionada.getLastname());
            etDniDireccionPedido.setText(direccionSeleccionada.getDni());
            etTelefonoDireccionPedido.setText(direccionSeleccionada.getPhone());
            etCalleDireccionPedido.setText(direccionSeleccionada.getCalle());
            etCiudadDireccionPedido.setText(direccionSeleccionada.getCity());
            etCodigoPostalDireccionPedido.setText(direccionSeleccionada.getPostcode());
        }
        // Runs after the mode flags and the field values are set, because it branches on the mode
        // and may disable the filled fields.
        configurarCamposFormulario();

        // The adapters are bound to these lists. The network callbacks fill the lists in place and
        // then call notifyDataSetChanged, so the lists must never be replaced by new instances.
        paises = new ArrayList<>();
        adapterPaises = new ArrayAdapter<>(this, R.layout.item_spinner, paises);
        adapterPaises.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPaises.setAdapter(adapterPaises);
        provincias = new ArrayList<>();
        adapterProvincias = new ArrayAdapter<>(this, R.layout.item_spinner, provincias);
        adapterProvincias.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProvincias.setAdapter(adapterProvincias);
        // Starts loading countries. States load only after a country is selected, through the
        // listener below.
        obtenerPaises();

        spinnerPaises.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Each selection, including one made from code by setSelection, starts a fresh
                // state request for that country.
                paisSeleccionado = paises.get(position);
                obtenerProvincias(paisSeleccionado.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        spinnerProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The state list is emptied whenever a new country is chosen, so a position may
                // arrive while the list is empty. This guard avoids reading from an empty list.
                if (provincias.size() > 0) {
                    provinciaSeleccionada = provincias.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this path submits, and only after every check passes.
                validarDatosFormulario();
            }
        });
    }

    private void guardarReferenciasViews() {
        toolbar = findViewById(R.id.toolbarSinCarritoNiLogo);
        lyMenu = findViewById(R.id.lyMenu);
        logoToolbar = findViewById(R.id.ivToolbarLogo);
        tituloFormulario = findViewById(R.id.titleActivity);
        imgFlechaNavegacionAtras = findViewById(R.id.arrow);
        lyContenedorDni = findViewById(R.id.editDNI);
        etNombreDireccionPedido = findViewById(R.id.etNombreDireccionPedido);
        etApellidoDireccionPedido = findViewById(R.id.etApellidoDireccionPedido);
        etDniDireccionPedido = findViewById(R.id.etDniDireccionPedido);
        etTelefonoDireccionPedido = findViewById(R.id.etTelefonoDireccionPedido);
        etCalleDireccionPedido = findViewById(R.id.etCalleDireccionPedido);
        etCiudadDireccionPedido = findViewById(R.id.etCiudadDireccionPedido);
        etCodigoPostalDireccionPedido = findViewById(R.id.etCodigoPostalDireccionPedido);
        spinnerPaises = findViewById(R.id.country);
        spinnerProvincias = findViewById(R.id.state);
        contenedorSpinnerProvincias = findViewById(R.id.editState);
        btnAceptar = findViewById(R.id.btnAceptar);
        contenedorProgressBarDireccionPedido = findViewById(R.id.contenedorProgressBarDireccionPedido);
    }

    /**
     * Decides which fields are shown or editable from the mode, the store's single-billing-address
     * setting and, when editing, the "modoEdicionDireccion" extra.
     */
    private void configurarCamposFormulario() {
        if (esCrearDireccion) {
            // On creation the DNI is hidden only when the store uses a single billing address and
            // this customer already has one. esNecesarioValidarNIF and
            // construirDatosNuevaDireccion use the same condition to skip the DNI.
            if (ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp) && Common.clienteSeleccionado.tieneDireccionFacturacionUnica()) {
                lyContenedorDni.setVisibility(View.GONE);
            }
        } else if (esActualizarDireccion) {
            // This may be null if the extra is absent; neither comparison below then matches, and
            // the form stays editable.
            ElegirDireccionActivity.ModoEdicionDireccion modoEdicionDireccion = (ElegirDireccionActivity.ModoEdicionDireccion) getIntent().getSerializableExtra("modoEdicionDireccion");
            if (ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)) {
                if (modoEdicionDireccion == ElegirDireccionActivity.ModoEdicionDireccion.EDICION_DIRECCION_ENTREGA) {
                    lyContenedorDni.setVisibility(View.GONE);
                } else if (modoEdicionDireccion == ElegirDireccionActivity.ModoEdicionDireccion.EDICION_DIRECCION_FACTURACION) {
                    // With a single billing address, the billing address is shown read-only. A
                    // delivery address stays editable but has no DNI.
                    deshabilitarEdicionFormulario();
                }
            } else {
                if (!ParametrosTiendaEnMiddleware.esPermitidoEditarDirecciones(sp)) {
                    // Without single billing, the store's edit permission locks or unlocks the
                    // whole form.
                    deshabilitarEdicionFormulario();
                }
            }
        }
    }

    /**
     * Locks every input and removes the accept button, so the form can only be viewed. The text
     * colour is set again because disabled EditTexts otherwise use their disabled colour.
     */
    private void deshabilitarEdicionFormulario() {
        etNombreDireccionPedido.setEnabled(false);
        etNombreDireccionPedido.setTextColor(ContextCompat.getColor(this, R.color.textoSobreBlanco));

        etApellidoDireccionPedido.setEnabled(false);
        etApellidoDireccionPedido.setTextColor(ContextCompat.getColor(this,R.color.textoSobreBlanco));

        etDniDireccionPedido.setEnabled(false);
        etDniDireccionPedido.setTextColor(ContextCompat.getColor(this,R.color.textoSobreBlanco));

        etTelefonoDireccionPedido.setEnabled(false);
        etTelefonoDireccionPedido.setTextColor(ContextCompat.getColor(this,R.color.textoSobreBlanco));

        etCalleDireccionPedido.setEnabled(false);
        etCalleDireccionPedido.setTextColor(ContextCompat.getColor(this,R.color.textoSobreBlanco));

        etCiudadDireccionPedido.setEnabled(false);
        etCiudadDireccionPedido.setTextColor(ContextCompat.getColor(this,R.color.textoSobreBlanco));

        etCodigoPostalDireccionPedido.setEnabled(false);
        etCodigoPostalDireccionPedido.setTextColor(ContextCompat.getColor(this,R.color.textoSobreBlanco));

        spinnerPaises.setEnabled(false);

        spinnerProvincias.setEnabled(false);

        btnAceptar.setVisibility(View.GONE);
    }

    /**
     * Checks the trimmed field values in a fixed order: required fields first, then name formats,
     * then the NIF. The else-if chain stops at the first failure, so only one field shows an error
     * at a time.
     */
    private void validarDatosFormulario() {
        String nombre = etNombreDireccionPedido.getText().toString().trim();
        String apellidos = etApellidoDireccionPedido.getText().toString().trim();
        String dni = etDniDireccionPedido.getText().toString().trim();
        String direccion = etCalleDireccionPedido.getText().toString().trim();
        String ciudad = etCiudadDireccionPedido.getText().toString().trim();
        String postcode = etCodigoPostalDireccionPedido.getText().toString().trim();
        String telefono = etTelefonoDireccionPedido.getText().toString().trim();
        boolean datosFormularioCorrectos = true;
        if (nombre.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etNombreDireccionPedido, getString(R.string.requiredFirstname));
        } else if (apellidos.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etApellidoDireccionPedido, getString(R.string.requiredLastname));

        } else if (telefono.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etTelefonoDireccionPedido, getString(R.string.requiredTelefono));

        } else if (direccion.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etCalleDireccionPedido, getString(R.string.requiredAddress));
        } else if (ciudad.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etCiudadDireccionPedido, getString(R.string.requiredCity));
        } else if (postcode.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etCodigoPostalDireccionPedido, getString(R.string.requiredCP));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoNombreCliente(nombre)) {
            mostrarMensajeErrorEnCampoFormulario(etNombreDireccionPedido, getString(R.string.formatoNombreUsuarioIncorrecto));
        } else if (!ValidadorFormatoPrestashop.esFormatoValidoApellidoCliente(apellidos)) {
            mostrarMensajeErrorEnCampoFormulario(etApellidoDireccionPedido, getString(R.string.formatoApellidoUsuarioIncorrecto));
        } else if(esNecesarioValidarNIF()){
            // For example, with an empty DNI the required message is set and the flag turns false.
            // The format check still runs; if it fails, its message replaces the first one on the
            // same field. Either way nothing is submitted.
            if(dni.isEmpty()){
                mostrarMensajeErrorEnCampoFormulario(etDniDireccionPedido, getString(R.string.requiredDNI));
                datosFormularioCorrectos = false;
            }
            if(!ValidadorFormatoPrestashop.esValidoNIFNIECIF(dni)){
                mostrarMensajeErrorEnCampoFormulario(etDniDireccionPedido, getString(R.string.formatoNifIncorrecto));
            } else {
                if(datosFormularioCorrectos){
                    if (esActualizarDireccion) {
                        actualizarDireccionCliente();
                    } else {
                        crearDireccionCliente();
                    }
                }
            }
        } else {
            // No NIF check applies in this branch, for example a delivery address under single
            // billing, so the form is sent straight away.
            if (esActualizarDireccion) {
                actualizarDireccionCliente();
            } else {
                crearDireccionCliente();
            }
        }

    }

    /**
     * Returns whether the DNI must be present and valid. In creation it is true unless single
     * billing is on and the customer already has a billing address. In update it is true only when
     * single billing is off.
     */
    private boolean esNecesarioValidarNIF(){
        if(esCrearDireccion){
            return !ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp) || !Common.clienteSeleccionado.tieneDireccionFacturacionUnica();
        } else {
            if(esActualizarDireccion){
                return !ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp);
            } else {
                return true;
            }
        }
    }

    /**
     * setError shows the message on the field. requestFocus then moves the cursor there, so the
     * failing field is the one in view.
     */
    private void mostrarMensajeErrorEnCampoFormulario(EditText editText, String msg) {
        editText.setError(msg);
        editText.requestFocus();
    }

    /**
     * Uses the saved secondary colour, or the app's blue when none is stored.
     */
    private void establecerColorBotonAceptar(Button boton) {
        String color = sp.getString("colorSecundario", "");
        if (!color.equals("")) {
            boton.setBackgroundColor(Color.parseColor(color));
        } else {
            boton.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }

    /**
     * Builds the request body shared by creation and update; all values are trimmed field texts or
     * ids converted to strings. Update identifies the address by idAddress, while creation
     * attaches it to the selected customer by idCustomer.
     */
    private JsonObject construirDatosNuevaDireccion(boolean esActualizacion) {
        JsonObject datosNuevaDireccion = new JsonObject();
        datosNuevaDireccion.addProperty("idEmpresa", sp.getString("idEmpresa", ""));
        if(esActualizacion){
            datosNuevaDireccion.addProperty("idAddress", String.valueOf(direccionSeleccionada.getId()));
            // With single billing on, an update never sends a DNI, matching the hidden or locked
            // DNI field in update mode.
            if(!ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)){
                datosNuevaDireccion.addProperty("dni", etDniDireccionPedido.getText().toString().trim());
            }
        } else {
            datosNuevaDireccion.addProperty("idCustomer", String.valueOf(Common.clienteSeleccionado.getId()));
            // Marks the new address as the invoice address only when the store uses single billing
            // and the customer has none yet, so it becomes that customer's billing address.
            if(ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp) && !Common.clienteSeleccionado.tieneDireccionFacturacionUnica()){
                datosNuevaDireccion.addProperty("invoice", true);
            }
            // The DNI is left out only in the case where the field was hidden, which is single
            // billing on with an existing billing address. In every other case the DNI is sent.
            if((ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp) && !Common.clienteSeleccionado.tieneDireccionFacturacionUnica())
                    || !ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)){
                datosNuevaDireccion.addProperty("dni", etDniDireccionPedido.getText().toString().trim());
            }
        }
        datosNuevaDireccion.addProperty("lastname", etApellidoDireccionPedido.getText().toString().trim());
        datosNuevaDireccion.addProperty("firstname", etNombreDireccionPedido.getText().toString().trim());
        datosNuevaDireccion.addProperty("direccion", etCalleDireccionPedido.getText().toString().trim());
        datosNuevaDireccion.addProperty("cp", etCodigoPostalDireccionPedido.getText().toString().trim());
        datosNuevaDireccion.addProperty("city", etCiudadDireccionPedido.getText().toString().trim());
        datosNuevaDireccion.addProperty("phone", etTelefonoDireccionPedido.getText().toString().trim());
        datosNuevaDireccion.addProperty("country", String.valueOf(paisSeleccionado.getId()));
        // A country without states leaves provinciaSeleccionada null, and "0" is sent in its
        // place.
        datosNuevaDireccion.addProperty("state", provinciaSeleccionada != null ? String.valueOf(provinciaSeleccionada.getId()) : "0");

        return datosNuevaDireccion;
    }

    /**
     * Shows the progress overlay and hands the body to DireccionRepository. The callback hides the
     * overlay on both outcomes.
     */
    private void crearDireccionCliente() {
        contenedorProgressBarDireccionPedido.setVisibility(View.VISIBLE);
        DireccionRepository.crearDireccion(construirDatosNuevaDireccion(false), this, new ICreacionDireccionCallback() {
            @Override
            public void crearDireccionOKCallback(int idDireccionCreada) {
                contenedorProgressBarDireccionPedido.setVisibility(View.GONE);
                DialogUtils.crearAlertDialogGenericoAceptar(AnadirEditarDireccionActivity.this, getString(R.string.direccion_creada_ok), ContextCompat.getColor(AnadirEditarDireccionActivity.this, R.color.mensaje_dialog_creacion_direccion_ok), ContextCompat.getColor(AnadirEditarDireccionActivity.this, R.color.boton_dialog_creacion_direccion_ok), new IDialogAceptarCallBack() {
                    @Override
                    public void aceptarDialog() {
                        // The activity closes only after the user accepts the success dialog.
                        enviarEstadoCreacionDireccionOK();
                    }
                });
            }

            @Override
            public void crearDireccionKOCallback() {
                contenedorProgressBarDireccionPedido.setVisibility(View.GONE);
                // On failure the dialog's accept does nothing, so the form stays open with its
                // data and can be sent again.
                DialogUtils.crearAlertDialogGenericoAceptar(AnadirEditarDireccionActivity.this, getString(R.string.direccion_creada_no_ok), ContextCompat.getColor(AnadirEditarDireccionActivity.this, R.color.mensaje_dialog_creacion_direccion_no_ok), ContextCompat.getColor(AnadirEditarDireccionActivity.this, R.color.boton_dialog_creacion_direccion_no_ok), new IDialogAceptarCallBack() {
                    @Override
                    public void aceptarDialog() {

                    }
                });
            }
        });
    }

    /**
     * Sends the update body as JSON to Common.urlUpdateAddress with the stored token in the
     * Authorization header. The callback treats only an HTTP 200 status as success.
     */
    private void actualizarDireccionCliente() {
        contenedorProgressBarDireccionPedido.setVisibility(View.VISIBLE);
        Ion.with(getApplicationContext())
                .load(Common.urlUpdateAddress)
                .setHeader("Authorization", Common.token)
                .setJsonObjectBody(construirDatosNuevaDireccion(true))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // result is null when the request itself failed
                        if (result != null && result.getHeaders().code() == 200) {
                            contenedorProgressBarDireccionPedido.setVisibility(View.GONE);
                            // The success dialog's colours come from the "color3" preference
                            // rather than from colour resources as in the other dialogs.
                            int color = Color.parseColor(sp.getString("color3", ""));
                            DialogUtils.crearAlertDialogGenericoAceptar(AnadirEditarDireccionActivity.this, getString(R.string.direccion_actualizada_ok), color, color, new IDialogAceptarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    enviarEstadoActualizacionDireccionOK();
                                }
                            });
                        } else {
                            contenedorProgressBarDireccionPedido.setVisibility(View.GONE);
                            DialogUtils.crearAlertDialogGenericoAceptar(AnadirEditarDireccionActivity.this, getString(R.string.direccion_actualizada_no_ok), ContextCompat.getColor(AnadirEditarDireccionActivity.this, R.color.mensaje_dialog_actualizacion_cliente_no_ok), ContextCompat.getColor(AnadirEditarDireccionActivity.this, R.color.boton_dialog_actualizacion_cliente_no_ok), new IDialogAceptarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                }
                            });
                        }
                    }
                });
    }

    private void enviarEstadoCreacionDireccionOK() {
        // Returns RESULT_OK to the starting activity and closes the form. This runs only from a
        // success dialog.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void enviarEstadoActualizacionDireccionOK() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Requests the country list, using the API key as both user name and password for basic
     * authentication. The answer is parsed as XML into paises, sorted, and used to preselect a
     * country.
     */
    private void obtenerPaises() {
        // This overlay stays up after the countries load. obtenerProvincias hides it once a state
        // answer has been parsed.
        contenedorProgressBarDireccionPedido.setVisibility(View.VISIBLE);
        String url = BuilderUrlsPaisesPrestashop.construirURLObtenerPaises(true);
        Ion.with(getApplicationContext())
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            factory = DocumentBuilderFactory.newInstance();
                            builder = factory.newDocumentBuilder();
                            // If the request failed and result is null, this call throws. The
                            // failure then goes to the catch block and its retry dialog.
                            InputStream targetStream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                            dom = builder.parse(targetStream);
                            int numNodes = dom.getElementsByTagName("country").getLength();
                            // A readable answer with no country elements offers the same retry or
                            // leave choice as a failed request.
                            if (numNodes == 0) {
                                DialogUtils.crearAlertDialogGenericoAceptarCancelar(AnadirEditarDireccionActivity.this, getResources().getString(R.string.errorCargaFormularioCliente), new IDialogAceptarCancelarCallBack() {
                                    @Override
                                    public void aceptarDialog() {
                                        obtenerPaises();
                                    }

                                    @Override
                                    public void cancelarDialog() {
                                        finish();
                                    }
                                });
                            } else if (numNodes > 0) {
                                NodeList list = dom.getElementsByTagName("country");
                                // New countries are appended; nothing clears paises first. This
                                // loop adds to whatever the list already holds.
                                for (int i = 0; i < list.getLength(); i++) {
                                    Node nNode = list.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        int id = 0;
                                        String name = "";

                                        // A missing id child leaves id at 0, and a missing name
                                        // leaves an empty name; such entries are still added. The
                                        // name is the text of the first language element inside
                                        // name.
                                        if (eElement.getElementsByTagName("id").item(0) != null) {
                                            id = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getTextContent());
                                        }
                                        if (eElement.getElementsByTagName("name").item(0) != null) {
                                            Element elementoHijoNombre = (Element) eElement.getElementsByTagName("name").item(0);
                                            NodeList nodoLanguage = elementoHijoNombre.getElementsByTagName("language");
                                            if (nodoLanguage.getLength() > 0) {
                                                name = nodoLanguage.item(0).getTextContent();
                                            }
                                        }
                                        Pais country = new Pais(id, name);
                                        paises.add(country);
                                    }
                                }
                                Locale currentLocale = Common.getCurrentLocale(AnadirEditarDireccionActivity.this);
                                Collections.sort(paises, new Comparator<Pais>() {
                                    @Override
                                    public int compare(Pais p1, Pais p2) {
                                        // The collator uses the app's current locale, so names
                                        // sort by that language's rules. With NO_DECOMPOSITION,
                                        // accented characters are compared without first being
                                        // normalised.
                                        Collator collator = Collator.getInstance(currentLocale);
                                        collator.setDecomposition(Collator.NO_DECOMPOSITION);
                                        return collator.compare(p1.getName(), p2.getName());
                                    }
                                });
                                adapterPaises.notifyDataSetChanged();
                                // country selected by default
                                Pais pais = IterableUtils.find(paises, pais1 -> pais1.getId() == 6);
                                if (pais != null) {
                                    spinnerPaises.setSelection(paises.indexOf(pais));
                                }
                                // When editing, only the address's own country is searched for.
                                // When creating, direccionSeleccionada is null, so the first
                                // country whose name matches the locale's display country,
                                // ignoring case, is selected instead.
                                for (Pais paisPos : paises) {
                                    if (direccionSeleccionada != null && direccionSeleccionada.getIdCountry() == paisPos.getId()) {
                                        spinnerPaises.setSelection(paises.indexOf(paisPos));
                                        break;
                                    } else {
                                        if (!esActualizarDireccion) {
                                            if (paisPos.getName().equalsIgnoreCase(currentLocale.getDisplayCountry())) {
                                                spinnerPaises.setSelection(paises.indexOf(paisPos));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception ends here, whether from a null answer, bad XML or a
                            // non-numeric id. It is recorded to Crashlytics.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            // A failed or unreadable answer offers the same choice as an empty list.
                            ofrecerReintentar(() -> obtenerPaises());
                        }
                    }
                });
    }

    /**
     * Offers to repeat a request whose answer failed or could not be read: accept repeats it,
     * cancel leaves the form.
     */
    private void ofrecerReintentar(Runnable peticion) {
        // Accept runs the given request again. Another failure will reach this dialog again.
        DialogUtils.crearAlertDialogGenericoAceptarCancelar(AnadirEditarDireccionActivity.this, getResources().getString(R.string.errorCargaFormularioCliente), new IDialogAceptarCancelarCallBack() {
            @Override
            public void aceptarDialog() {
                peticion.run();
            }

            @Override
            public void cancelarDialog() {
                finish();
            }
        });
    }

    /**
     * Loads the states of one country and shows the state spinner only if there are any. The
     * request counter lets an answer for an older selection be ignored.
     */
    private void obtenerProvincias(int idPais) {
        // Old states are removed and their spinner hidden before the request. A stale state can
        // then never be sent with the new country while the answer is pending.
        if (provincias.size() > 0) {
            provincias.clear();
            adapterProvincias.notifyDataSetChanged();
            contenedorSpinnerProvincias.setVisibility(View.GONE);
        }
        contenedorProgressBarDireccionPedido.setVisibility(View.VISIBLE);


        String url = BuilderUrlsProvinciasPrestashop.construirURLObtenerProvinciasDePais(String.valueOf(idPais), true);
        // For example, if request 1 is for the spinner's first selection and request 2 follows
        // from setSelection, the counter is 2 when request 1's answer arrives. That answer is then
        // dropped.
        final int peticion = ++peticionesProvincias;
        Ion.with(getApplicationContext())
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Only the answer to the latest request counts: an earlier one is for a
                        // country selection that has since been made again or changed.
                        if (peticion != peticionesProvincias) return;
                        try {
                            factory = DocumentBuilderFactory.newInstance();
                            builder = factory.newDocumentBuilder();
                            InputStream targetStream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                            dom = builder.parse(targetStream);
                            int numNodes = dom.getElementsByTagName("state").getLength();
                            if (numNodes == 0) {
                                // No states: clearing the selection makes the request body send
                                // "0" as the state.
                                provinciaSeleccionada = null;
                                contenedorSpinnerProvincias.setVisibility(View.GONE);
                            } else if (numNodes > 0) {
                                // The list is cleared again because an answer may arrive after the
                                // clearing done when the request started.
                                provincias.clear();
                                NodeList list = dom.getElementsByTagName("state");
                                for (int i = 0; i < list.getLength(); i++) {
                                    Node nNode = list.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        int id = 0;
                                        String name = "";

                                        if (eElement.getElementsByTagName("id").item(0) != null) {
                                            id = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getTextContent());
                                        }
                                        if (eElement.getElementsByTagName("name").item(0) != null) {
                                            // Unlike countries, the state name is the full text of
                                            // the name element, with no language child.
                                            name = eElement.getElementsByTagName("name").item(0).getTextContent();
                                        }
                                        Provincia state = new Provincia(id, name);
                                        provincias.add(state);
                                    }
                                }
                                Collections.sort(provincias, new Comparator<Provincia>() {
                                    @Override
                                    public int compare(Provincia p1, Provincia p2) {
                                        Collator collator = Collator.getInstance(Common.getCurrentLocale(AnadirEditarDireccionActivity.this));
                                        collator.setDecomposition(Collator.NO_DECOMPOSITION);
                                        return collator.compare(p1.getName(), p2.getName());
                                    }
                                });
                                adapterProvincias.notifyDataSetChanged();
                                // provinciaSeleccionada is set directly rather than through the
                                // spinner listener. The body is then correct even before the
                                // spinner reports a selection. It defaults to the first state in
                                // sorted order and is replaced by the address's own state when one
                                // matches.
                                provinciaSeleccionada = provincias.get(0);
                                if (direccionSeleccionada != null) {
                                    for (Provincia provinciaPos : provincias) {
                                        if (provinciaPos.getId() == direccionSeleccionada.getIdState()) {
                                            provinciaSeleccionada = provinciaPos;
                                            spinnerProvincias.setSelection(provincias.indexOf(provinciaPos));
                                            break;
                                        }
                                    }
                                }
                                // The spinner becomes visible only after its list is filled and a
                                // state is chosen.
                                contenedorSpinnerProvincias.setVisibility(View.VISIBLE);
                            }
                            // This line is reached only when parsing succeeds. Any exception skips
                            // it and is recorded to Crashlytics, and the retry dialog shows.
                            contenedorProgressBarDireccionPedido.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            // A failed or unreadable answer offers the same choice as an empty list.
                            ofrecerReintentar(() -> obtenerProvincias(idPais));
                        }
                    }
                });
    }
}
