/*
 * Runs the address step of a customer sign-up. It fills a country spinner from an XML answer,
 * reloads a state spinner each time a country is picked, and on a click checks four text fields.
 * It then merges those fields with the earlier form's JSON from the arguments, creates the
 * customer, creates an address for the returned id, and logs the new user in. Each network step
 * starts the next from its callback, and a failure opens a dialog that repeats that step or
 * leaves. The steps share the selected country and state, the lists behind the spinners, and the
 * "SymPrestapp" preferences.
 */
package com.app.sdi.prestashopapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.HomeActivity;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.LoginHelper;
import com.app.sdi.prestashopapp.interfaces.CallBackModoVisualizacionPrecios;
import com.app.sdi.prestashopapp.interfaces.ICreacionClienteCallback;
import com.app.sdi.prestashopapp.interfaces.ICreacionDireccionCallback;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCallBack;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.ILoginUsuarioCallback;
import com.app.sdi.prestashopapp.interfaces.IObtenerDireccionesCallback;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.Pais;
import com.app.sdi.prestashopapp.models.Provincia;
import com.app.sdi.prestashopapp.models.TipoCliente;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.Empleado;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.app.sdi.prestashopapp.repository.DireccionRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsPaisesPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProvinciasPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.collections4.IterableUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegistroDatosDireccionFragment extends Fragment {
    /**
     * Key under which newInstance stores the earlier form JSON and onCreate reads it back.
     */
    private static final String JSON_DATOS_CLIENTE = "jsonDatosCliente";

    private Activity activity;
    /**
     * JSON text from the earlier sign-up step, parsed again each time it is needed. The code reads
     * the keys name, apellido, email, password and dni, and optionally tipoCliente, actividad and
     * nombreEmpresa.
     */
    private String jsonStringFormularioDatosCliente;
    private Gson gson;

    private EditText etDireccion;
    private EditText etCiudad;
    private EditText etCodigoPostal;
    private EditText etTelefono;
    private Spinner spinnerPaises;
    private Spinner spinnerProvincias;
    private LinearLayout contenedorLayoutProvincia;
    private FancyButton btnRegistrar;
    private View lyProgressBarFormulario;
    private View lyProgBarInicioSesionEnRegistroCliente;
    private TextView tvProgBarMensajeInicioSesion;
    private TextView  tvTituloFormularioDireccionRegistroUsuario;

    /**
     * Parser objects shared by the country and state callbacks; both recreate factory and builder
     * on each answer, and dom holds only the most recently parsed answer.
     */
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder;
    private Document dom;

    private SharedPreferences sp;

    /**
     * These lists are the same objects the two adapters wrap, so they are changed in place and
     * followed by notifyDataSetChanged; assigning new lists would leave the spinners showing the
     * old ones.
     */
    private ArrayList<Pais> paises;
    private ArrayList<Provincia> provincias;
    private ArrayAdapter<Pais> adapterPaises;
    private ArrayAdapter<Provincia> adapterProvincias;
    /**
     * Set by the country spinner listener and read when the address JSON is built.
     */
    private Pais paisSeleccionado;
    /**
     * Counts state requests; each request keeps its own number, and its answer is used only if no
     * newer request has raised the counter since.
     */
    private int peticionesProvincias;
    /**
     * Null while the chosen country has no states or its states are loading; the address then
     * sends state 0.
     */
    private Provincia provinciaSeleccionada;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RegistroDatosDireccionFragment.
     */
    public static RegistroDatosDireccionFragment newInstance(String jsonDatosCliente) {
        // The framework keeps the arguments when it recreates the fragment, so onCreate can always
        // read the JSON back from them.
        RegistroDatosDireccionFragment fragment = new RegistroDatosDireccionFragment();
        Bundle args = new Bundle();
        args.putString(JSON_DATOS_CLIENTE, jsonDatosCliente);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // gson and sp are set only when arguments exist, so the fragment must be created through
        // newInstance; later steps use both without checking.
        if (getArguments() != null) {
            jsonStringFormularioDatosCliente = getArguments().getString(JSON_DATOS_CLIENTE);
            gson = new Gson();
            sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        // Reuses a view that already exists; otherwise it inflates the layout.
        if (getView() != null) {
            view = getView();
        } else {
            view = inflater.inflate(R.layout.fragment_registro_datos_direccion, container, false);
        }
        // Views must be found first, because the title and button color below write to them.
        buscarViews(view);
        cambiarTituloFormulario();
        cambiarColorBotonRegistroCliente();
        return view;
    }

    private void buscarViews(View view) {
        tvTituloFormularioDireccionRegistroUsuario = (TextView) view.findViewById(R.id.tvTituloFormularioDireccionRegistroUsuario);
        etDireccion = (EditText) view.findViewById(R.id.direccion);
        etCiudad = (EditText) view.findViewById(R.id.ciudad);
        etCodigoPostal = (EditText) view.findViewById(R.id.codigopostal);
        etTelefono = (EditText) view.findViewById(R.id.telefono);
        spinnerPaises = (Spinner) view.findViewById(R.id.pais);
        spinnerProvincias = (Spinner) view.findViewById(R.id.provincia);
        contenedorLayoutProvincia = (LinearLayout) view.findViewById(R.id.linearState);
        btnRegistrar = (FancyButton) view.findViewById(R.id.btnRegistrarCliente);
        lyProgressBarFormulario = view.findViewById(R.id.lyProgBarFormularioDireccionRegistroCliente);
        lyProgBarInicioSesionEnRegistroCliente = view.findViewById(R.id.lyProgBarInicioSesionEnRegistroCliente);
        tvProgBarMensajeInicioSesion = (TextView) view.findViewById(R.id.txtViewProgBarMensaje);
    }

    private void cambiarTituloFormulario() {
        // The billing title is shown when the single billing address setting in the preferences is
        // on; the same setting fills the invoice flag of the address.
        if(ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)) {
            tvTituloFormularioDireccionRegistroUsuario.setText(getString(R.string.tvTituloFormularioDireccionFacturacionRegistroCliente));
        } else {
            tvTituloFormularioDireccionRegistroUsuario.setText(getString(R.string.tvTituloFormularioDireccionRegistroCliente));
        }
    }

    private void cambiarColorBotonRegistroCliente() {
        // An empty default means no color is stored; only a stored value such as "#3F51B5" is
        // parsed and applied to the button.
        if(!sp.getString("colorPrimario", "").equals("")) {
            btnRegistrar.setBackgroundColor(Color.parseColor(sp.getString("colorPrimario", "")));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adapters are attached before the listeners and before obtenerPaises, so the lists filled
        // by the callbacks are already on screen. The country listener is also in place before the
        // list loads, so the selection made after loading starts the first state request.
        construirSpinnerPaises();
        construirSpinnerProvincias();
        gestionarEventoItemSelectedSpinnerPais();
        configurarEventoItemSelectedSpinnerProvincia();
        configurarEventoOnClickBotonCrearCliente();

        //Consultar países de la API y cargarlos en el spinner.
        obtenerPaises();
    }

    private void construirSpinnerPaises() {
        paises = new ArrayList<>();
        adapterPaises = new ArrayAdapter<>(activity, R.layout.item_spinner, paises);
        adapterPaises.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPaises.setAdapter(adapterPaises);
    }

    private void construirSpinnerProvincias() {
        provincias = new ArrayList<>();
        adapterProvincias = new ArrayAdapter<>(activity, R.layout.item_spinner, provincias);
        adapterProvincias.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProvincias.setAdapter(adapterProvincias);
    }

    private void gestionarEventoItemSelectedSpinnerPais() {
        spinnerPaises.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the event while the list is empty; otherwise every selection, including
                // the setSelection calls made after loading, starts a new state request for that
                // country.
                if (paises.size() > 0) {
                    paisSeleccionado = paises.get(position);
                    obtenerProvincias(paisSeleccionado.getId());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void configurarEventoItemSelectedSpinnerProvincia() {
        spinnerProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The state only changes on a user or spinner selection; obtenerProvincias also
                // sets it directly.
                if (provincias.size() > 0) {
                    provinciaSeleccionada = provincias.get(position);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void configurarEventoOnClickBotonCrearCliente() {
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only validation runs here; the customer, address and login requests start from
                // validarDatosFormulario once every field is filled.
                validarDatosFormulario();

            }
        });
    }

    /**
     * Shows the progress layer, then requests the countries, sending the API key as both user and
     * password of basic authentication.
     */
    private void obtenerPaises() {
        lyProgressBarFormulario.setVisibility(View.VISIBLE);
        String url = BuilderUrlsPaisesPrestashop.construirURLObtenerPaises(true);

        Ion.with(activity)
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // The callback gets the whole answer as text and parses it as XML from
                            // its UTF-8 bytes.
                            factory = DocumentBuilderFactory.newInstance();
                            builder = factory.newDocumentBuilder();
                            // If result is null, getBytes throws and the catch below records the
                            // exception and offers the retry.
                            ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                            dom = builder.parse(stream);

                            int numeroNodosPais = dom.getElementsByTagName("country").getLength();
                            // An answer with no country elements opens a dialog: accept asks for
                            // the countries again, cancel goes back from the form.
                            if (numeroNodosPais == 0) {
                                DialogUtils.crearAlertDialogGenericoAceptarCancelar(activity, getResources().getString(R.string.errorCargaFormularioCliente),
                                        new IDialogAceptarCancelarCallBack() {
                                            @Override
                                            public void aceptarDialog() {
                                                obtenerPaises();
                                            }

                                            @Override
                                            public void cancelarDialog() {
                                                activity.onBackPressed();
                                            }
                                        });
                            } else if (numeroNodosPais > 0) {
                                int idPais = 0;
                                String nombrePais = "";
                                Element elem;
                                NodeList nodos = dom.getElementsByTagName("country");
                                Node nNode;
                                Element eElement;
                                NodeList listTemp;
                                // For each country element, the id comes from its first id child
                                // and the name from the first language element inside its name
                                // child. A missing child leaves 0 or "", and id text that is not a
                                // number throws into the catch below.
                                for (int i = 0; i < nodos.getLength(); i++) {
                                    nNode = nodos.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        // Reset for each element, so a country without an id or
                                        // name does not inherit the previous country's values.
                                        idPais = 0;
                                        nombrePais = "";

                                        elem = (Element) eElement.getElementsByTagName("id").item(0);
                                        if (elem != null) {
                                            idPais = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getTextContent());
                                        }

                                        elem = (Element) eElement.getElementsByTagName("name").item(0);
                                        if (elem != null) {
                                            listTemp = elem.getElementsByTagName("language");
                                            if (listTemp.getLength() > 0) {
                                                nombrePais = listTemp.item(0).getTextContent();
                                            }
                                        }
                                        Pais pais = new Pais(idPais, nombrePais);
                                        paises.add(pais);
                                    }
                                }
                                // The device locale is read once and used both for sorting and for
                                // matching the display country below.
                                Locale locale = Common.getCurrentLocale(activity);

                                // Sorts by name with a locale-aware collator rather than by raw
                                // character codes; a new collator is built for every comparison.
                                Collections.sort(paises, new Comparator<Pais>() {
                                    @Override
                                    public int compare(Pais t1, Pais t2) {
                                        Collator collator = Collator.getInstance(locale);
                                        collator.setDecomposition(Collator.NO_DECOMPOSITION);
                                        return collator.compare(t1.getName(), t2.getName());
                                    }
                                });
                                // The adapter is told of the sorted items before any setSelection,
                                // so positions taken with indexOf match what the spinner shows.
                                adapterPaises.notifyDataSetChanged();
                                Pais paisDefecto;
                                // The country whose id is 6 is selected first when the list
                                // contains it.
                                paisDefecto = IterableUtils.find(paises, candidato -> candidato.getId() == 6);
                                if (paisDefecto != null) {
                                    spinnerPaises.setSelection(paises.indexOf(paisDefecto));
                                }

                                // A country whose name equals the locale's display country,
                                // ignoring case, then replaces that default, and the first match
                                // wins. For example, with a display country of "France" an entry
                                // named "france" is selected. With no match the id 6 default
                                // stays, and with neither the spinner stays at position 0.
                                for (int i = 0; i < paises.size(); i++) {

                                    if (paises.get(i).getName().equalsIgnoreCase(locale.getDisplayCountry())) {
                                        spinnerPaises.setSelection(paises.indexOf(paises.get(i)));
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // The exception is recorded before the retry dialog opens, so each
                            // failed attempt is reported.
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
        // Callers pass a lambda that repeats their own request with the same input, for example
        // obtenerProvincias with the same country id.
        DialogUtils.crearAlertDialogGenericoAceptarCancelar(activity, getResources().getString(R.string.errorCargaFormularioCliente), new IDialogAceptarCancelarCallBack() {
            @Override
            public void aceptarDialog() {
                peticion.run();
            }

            @Override
            public void cancelarDialog() {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Loads the states of one country into the state spinner and shows the state section only when
     * the country has states.
     */
    private void obtenerProvincias(int idPais){
        // The previous country's states are dropped at once, so a stale state cannot be sent with
        // the new country while the request runs; the section stays hidden until the answer
        // arrives.
        if (provincias.size() > 0) {
            provincias.clear();
            provinciaSeleccionada = null;
            adapterProvincias.notifyDataSetChanged();
            contenedorLayoutProvincia.setVisibility(View.GONE);
        }

        lyProgressBarFormulario.setVisibility(View.VISIBLE);
        String url = BuilderUrlsProvinciasPrestashop.construirURLObtenerProvinciasDePais(String.valueOf(idPais), true);
        // Increment, then capture. For example, two quick selections get 1 and 2; if the answer to
        // 1 arrives after 2 was sent, 1 differs from the counter 2 and is dropped.
        final int peticion = ++peticionesProvincias;

        Ion.with(activity)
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
                            ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                            dom = builder.parse(stream);

                            int numeroNodosProvincia = dom.getElementsByTagName("state").getLength();
                            // With no states the section stays hidden and the address will send
                            // state 0.
                            if (numeroNodosProvincia == 0){
                                contenedorLayoutProvincia.setVisibility(View.GONE);
                                provinciaSeleccionada = null;
                            } else if(numeroNodosProvincia > 0){
                                contenedorLayoutProvincia.setVisibility(View.VISIBLE);
                                // Cleared again so the list holds only this answer's states, even
                                // if an earlier answer was added since the clear at the start.
                                provincias.clear();

                                int idProvincia = 0;
                                String nombreProvincia = "";
                                Element elem;
                                NodeList nodos = dom.getElementsByTagName("state");
                                Node nNode;
                                Element eElement;
                                for (int i = 0; i < nodos.getLength(); i++) {
                                    nNode = nodos.item(i);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        // Reset for each element, as in the country loop; here the
                                        // name is the whole text of the name child, with no
                                        // language element inside.
                                        idProvincia = 0;
                                        nombreProvincia = "";

                                        elem = (Element) eElement.getElementsByTagName("id").item(0);
                                        if (elem != null) {
                                            idProvincia = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getTextContent());
                                        }

                                        elem = (Element) eElement.getElementsByTagName("name").item(0);
                                        if (elem != null) {
                                            nombreProvincia = eElement.getElementsByTagName("name").item(0).getTextContent();
                                        }
                                        Provincia provincia = new Provincia(idProvincia, nombreProvincia);
                                        provincias.add(provincia);
                                    }
                                }
                                // Same locale-aware name order as the countries, with the locale
                                // read again for each comparison.
                                Collections.sort(provincias, new Comparator<Provincia>() {
                                    @Override
                                    public int compare(Provincia t1, Provincia t2) {
                                        Locale locale = Common.getCurrentLocale(activity);
                                        Collator collator = Collator.getInstance(locale);
                                        collator.setDecomposition(Collator.NO_DECOMPOSITION);
                                        return collator.compare(t1.getName(), t2.getName());
                                    }
                                });
                                adapterProvincias.notifyDataSetChanged();
                                // The first state after sorting is stored directly because it is
                                // the one the spinner shows at position 0. The spinner may not
                                // report a selection that stays at position 0.
                                provinciaSeleccionada = provincias.get(0);
                                contenedorLayoutProvincia.setVisibility(View.VISIBLE);
                            }

                            // obtenerPaises never hides this layer itself; it disappears once a
                            // state answer for the current country has been parsed.
                            lyProgressBarFormulario.setVisibility(View.GONE);

                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            // A failed or unreadable answer offers the same choice as an empty list.
                            ofrecerReintentar(() -> obtenerProvincias(idPais));
                        }
                    }
                });
    }

    /**
     * Checks the fields in order and stops at the first empty one after trimming. For example,
     * with an address filled in and the city blank, only the city gets an error, and only when all
     * four pass does the customer request start.
     */
    private void validarDatosFormulario() {
        String direccion = etDireccion.getText().toString().trim();
        String ciudad = etCiudad.getText().toString().trim();
        String codigoPostal = etCodigoPostal.getText().toString().trim();
        String telefono = etTelefono.getText().toString().trim();

        if (direccion.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etDireccion, getString(R.string.requiredAddress));
        } else if (ciudad.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etCiudad, getString(R.string.requiredCity));
        } else if (codigoPostal.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etCodigoPostal, getString(R.string.requiredCP));
        } else if (telefono.isEmpty()) {
            mostrarMensajeErrorEnCampoFormulario(etTelefono, getString(R.string.requiredTelefono));
        } else {
            // The earlier step's JSON is parsed here, and the customer JSON is built from it.
            JsonObject datosFormulario = gson.fromJson(jsonStringFormularioDatosCliente, JsonObject.class);
            JsonObject datosCliente = crearJsonDatosCliente(datosFormulario);
            crearCliente(datosCliente);
        }
    }

    private void mostrarMensajeErrorEnCampoFormulario(EditText campo, String mensaje) {
        // The error shows on the field itself, and focus moves there so the user lands on it.
        campo.setError(mensaje);
        campo.requestFocus();
    }

    /**
     * Creates the customer; on success its new id starts the address request, and on failure a
     * dialog repeats the request with the same JSON or finishes the activity.
     */
    private void crearCliente(JsonObject jsonDatosCliente){
        lyProgressBarFormulario.setVisibility(View.VISIBLE);

        ClienteRepository.crearCliente(jsonDatosCliente, activity, new ICreacionClienteCallback() {
            @Override
            public void callbackCreacionClienteOK(int idCustomer) {
                crearDireccionCliente(idCustomer);
            }

            @Override
            public void callbackCreacionClienteKO() {
                lyProgressBarFormulario.setVisibility(View.GONE);
                DialogUtils.crearAlertDialogGenericoAceptarCancelar(activity, getResources().getString(R.string.creacionClienteReintentar),
                        new IDialogAceptarCancelarCallBack() {
                            @Override
                            public void aceptarDialog() {
                                crearCliente(jsonDatosCliente);
                            }

                            @Override
                            public void cancelarDialog() {
                                activity.finish();
                            }
                        });
            }
        });
    }

    /**
     * Copies name, apellido, email and password from the earlier JSON; each key must be present,
     * because JsonObject.get returns null for an absent key. With an employee selected the group
     * comes from the int preference, so 0 becomes "0"; otherwise it is the string preference,
     * defaulting to "".
     */
    private JsonObject crearJsonDatosCliente(JsonObject datosFormulario) {
        JsonObject nuevoJSONDatosCliente = new JsonObject();
        nuevoJSONDatosCliente.addProperty("name", datosFormulario.get("name").getAsString());
        nuevoJSONDatosCliente.addProperty("apellido", datosFormulario.get("apellido").getAsString());
        nuevoJSONDatosCliente.addProperty("email", datosFormulario.get("email").getAsString());
        nuevoJSONDatosCliente.addProperty("password", datosFormulario.get("password").getAsString());
        nuevoJSONDatosCliente.addProperty("idGrupoCliente", Common.empleadoSeleccionado != null ?
                Integer.toString(sp.getInt("idGrupoCondicionesNegociadas", 0)) :
                        sp.getString("idGrupoClientes", ""));
        nuevoJSONDatosCliente.addProperty("idEmpresa", sp.getString("idEmpresa", ""));
        return nuevoJSONDatosCliente;
    }

    /**
     * Creates the address for the customer id returned by crearCliente; the same id is reused on
     * every retry.
     */
    private void crearDireccionCliente(int idCliente) {
        lyProgressBarFormulario.setVisibility(View.VISIBLE);
        DireccionRepository.crearDireccion(construirDatosNuevaDireccion(idCliente), activity, new ICreacionDireccionCallback() {
            @Override
            public void crearDireccionOKCallback(int idDireccion) {
                lyProgressBarFormulario.setVisibility(View.GONE);

                // The success text differs when an employee is selected, and it needs a tap on
                // accept before login starts.
                String mensaje = Common.empleadoSeleccionado != null ? getString(R.string.creacionClienteOKDesdeLista) : getString(R.string.creacionClienteOK);
                // The "color3" preference is parsed once and passed for both colors of the dialog.
                int colorDialogo = Color.parseColor(sp.getString("color3", ""));
                DialogUtils.crearAlertDialogGenericoAceptar(activity, mensaje, colorDialogo, colorDialogo, new IDialogAceptarCallBack() {
                    @Override
                    public void aceptarDialog() {
                        // The credentials are read again from the earlier JSON, with the password
                        // as the user typed it.
                        JsonObject datosFormulario = gson.fromJson(jsonStringFormularioDatosCliente, JsonObject.class);
                        String email = datosFormulario.get("email").getAsString();
                        String password = datosFormulario.get("password").getAsString();
                        loginNuevoUsuario(email, password, idCliente);
                    }
                });
            }
            @Override
            public void crearDireccionKOCallback(){
                mostrarErrorAlCrearDireccion(idCliente);
            }
        });
    }
    /**
     * Retrying only repeats the address request with the existing customer id, so the customer is
     * not created a second time; cancel finishes the activity.
     */
    private void mostrarErrorAlCrearDireccion(int idCliente) {
        lyProgressBarFormulario.setVisibility(View.GONE);
        DialogUtils.crearAlertDialogGenericoAceptarCancelar(activity, getResources().getString(R.string.creacionClienteReintentar),
                new IDialogAceptarCancelarCallBack() {
                    @Override
                    public void aceptarDialog() {
                        crearDireccionCliente(idCliente);
                    }

                    @Override
                    public void cancelarDialog() {
                        activity.finish();
                    }
                });
    }
    /**
     * Builds the address JSON from the earlier JSON, the trimmed text fields and the current
     * spinner selections; the text is read again here, so edits made after validation are sent.
     */
    private JsonObject construirDatosNuevaDireccion(int idCliente){
        JsonObject datosDireccion = new JsonObject();
        JsonObject datosFormulario = gson.fromJson(jsonStringFormularioDatosCliente, JsonObject.class);

        datosDireccion.addProperty("idEmpresa", sp.getString("idEmpresa", ""));
        datosDireccion.addProperty("idCustomer", idCliente);
        datosDireccion.addProperty("firstname", datosFormulario.get("name").getAsString());
        datosDireccion.addProperty("lastname", datosFormulario.get("apellido").getAsString());
        datosDireccion.addProperty("dni", datosFormulario.get("dni").getAsString());
        datosDireccion.addProperty("direccion", etDireccion.getText().toString().trim());
        datosDireccion.addProperty("phone", etTelefono.getText().toString().trim());
        datosDireccion.addProperty("cp", etCodigoPostal.getText().toString().trim());
        datosDireccion.addProperty("city", etCiudad.getText().toString().trim());
        // The country id comes from the last country spinner selection.
        datosDireccion.addProperty("country", paisSeleccionado.getId());
        // 0 stands for no state when the country has no states or none has been chosen.
        datosDireccion.addProperty("state", provinciaSeleccionada != null ? provinciaSeleccionada.getId() : 0);
        if (ConfiguracionTiendaPrestashop.tieneCampoTipoCliente() && datosFormulario.has("tipoCliente")) {
            // tipoCliente is stored as a JSON string inside the earlier JSON, so it is parsed
            // again into TipoCliente, and only the value of getClave is sent.
            TipoCliente tipoClienteSeleccionado = gson.fromJson(datosFormulario.get("tipoCliente").getAsString(), TipoCliente.class);
            datosDireccion.addProperty("tipoCliente", tipoClienteSeleccionado.getTipoCliente().getClave());
        }
        // actividad is sent only when the store setting allows it and the earlier JSON holds the
        // key.
        if (ConfiguracionTiendaPrestashop.tieneCampoActividadCliente()
                && datosFormulario.has("actividad")) {
            datosDireccion.addProperty("actividad", datosFormulario.get("actividad").getAsString());
        }
        // company is sent only when the earlier step stored nombreEmpresa.
        if (datosFormulario.has("nombreEmpresa")) {
            datosDireccion.addProperty("company", datosFormulario.get("nombreEmpresa").getAsString());
        }
        // The invoice flag uses the same preference that chose the form title.
        datosDireccion.addProperty("invoice", ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp));

        return datosDireccion;
    }

    /**
     * Logs in with the new credentials while a separate progress layer shows the login message.
     */
    private void loginNuevoUsuario(String email, String passwordSinCodificar, int idCliente) {
        lyProgBarInicioSesionEnRegistroCliente.setVisibility(View.VISIBLE);
        tvProgBarMensajeInicioSesion.setText(getString(R.string.iniciando_sesion));
        ClienteRepository.loginUsuario(activity, email, passwordSinCodificar, new ILoginUsuarioCallback() {
            @Override
            public void loginClienteOK(Cliente cliente) {
                // Without an employee, LoginHelper takes over with the preferences and the
                // customer; with one, the new customer's price mode and addresses are loaded
                // before the home screen opens.
                if(Common.empleadoSeleccionado == null) {
                    LoginHelper.gestionarLoginCorrectoCliente(sp, cliente);
                } else {
                    obtenerDireccionesNuevoCliente(cliente);
                }
            }

            @Override
            public void loginEmpleadoOK(Empleado empleado) {

            }

            @Override
            public void loginUsuarioKO() {
                // Without an employee a failed login is handled as a wrong login; with one, the
                // address retry dialog opens.
                if (Common.empleadoSeleccionado == null) {
                    gestionarLoginIncorrectoNuevoCliente();
                } else {
                    // The retry dialog targets the id returned when the customer was created.
                    mostrarErrorAlCrearDireccion(idCliente);
                }
            }
        });
    }

    /**
     * Stores loginCorrecto as false, then shows a short message and finishes the activity.
     */
    public void gestionarLoginIncorrectoNuevoCliente() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("loginCorrecto", false);
        editor.apply();

        // runOnUiThread runs the toast and finish on the main thread, whichever thread called
        // this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, getString(R.string.login_incorrecto), Toast.LENGTH_SHORT)
                        .show();
                activity.finish();
            }
        });
    }

    /**
     * Loads the customer's group, then its addresses, and opens the home screen; a failure at
     * either step is handled as a wrong login.
     */
    private void obtenerDireccionesNuevoCliente(Cliente cliente) {
        LoginHelper.setActivity(activity);
        ClienteRepository.obtenerModoVisualizacionPrecios(activity, String.valueOf(cliente.getIdGroupDefault()), new CallBackModoVisualizacionPrecios() {
            @Override
            public void respuestaOK(GrupoCliente grupoCliente) {
                // The group is stored on the customer before the addresses are requested, because
                // the address callback is nested inside this one.
                cliente.setGrupoCliente(grupoCliente);
                ClienteRepository.obtenerDireccionesCliente(cliente.getId(), activity, new IObtenerDireccionesCallback() {
                    @Override
                    public void callbackObtenerDireccionesOK(List<Direccion> direcciones) {
                        cliente.setDirecciones(direcciones);
                        Intent intent = new Intent(activity, HomeActivity.class);
                        // The home screen starts in a new task with the old task cleared, so back
                        // does not return to the sign-up screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void callbackObtenerDireccionesKO() {
                        gestionarLoginIncorrectoNuevoCliente();
                    }
                });
            }

            @Override
            public void respuestaKO() {
                gestionarLoginIncorrectoNuevoCliente();
            }
        });
    }
}
