/*
 * Shows the store login screen, themes it from values kept in the "SymPrestapp" preferences, and
 * sends typed or stored credentials to ClienteRepository.loginUsuario. onCreate runs a fixed setup
 * sequence. Views are looked up first, then the B2B flag decides whether the back arrow and the
 * registration button show. Colours and the logo are applied, the ILoginUsuarioCallback is built,
 * and listeners are attached. Last, an automatic re-login is tried when "loginCorrecto" is stored
 * as true. Results come back only through the callback: client and employee successes go to
 * LoginHelper, and failures go to gestionarLoginIncorrecto, which resets the flag and restores the
 * form.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.InfoHelper;
import com.app.sdi.prestashopapp.helpers.LoginHelper;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.interfaces.ILoginUsuarioCallback;
import com.app.sdi.prestashopapp.models.DatosContacto;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.Empleado;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Holds its view references and preferences in fields filled during onCreate, so every method
 * below assumes onCreate has already run buscarVistas and set sp.
 */
public class LoginUsuarioActivity extends AppCompatActivity {

    // UI references.
    private EditText mEmail;
    private EditText mPasswordView;
    private FancyButton btLogin;
    private FancyButton btRegistro;
    private TextView textViewOlvidoContrasena;
    private SharedPreferences sp;

    private ConstraintLayout contenedorLogin;
    private LinearLayout lyInfoLogin;
    private LinearLayout lyContenedorProgressBarLogin;
    /**
     * Separate from lyContenedorProgressBarLogin so the automatic re-login at start-up can show
     * its own indicator; both are hidden again on a failed login.
     */
    private LinearLayout lyContenedorProgressbarReLogin;
    private ImageView flechaAtras, imgLogoEmpresa;
    /**
     * Built by inicializarCallback and passed to every login request, both manual and automatic;
     * while it is unset a request would receive null.
     */
    private ILoginUsuarioCallback callback;
    //LAYOUT RAIZ DE LA PANTALLA
    private FrameLayout lyRaizLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_usuario);

        // Mode 0 is MODE_PRIVATE; sp must be assigned here before any of the setup methods below,
        // since nearly all of them read preferences.
        sp = getSharedPreferences("SymPrestapp", 0);

        //Buscamos las vistas de la activity.
        buscarVistas();
        // Runs after buscarVistas because it and the following setup calls dereference the view
        // fields that buscarVistas assigns.
        configurarVisibilidadFlechaNavegarAtras();
        configurarBotonInfo();
        //Mostramos el logotipo de la tienda
        mostrarLogoLogin();
        //Cambiamos el color de fondo del formulario de login
        mostrarColorFondoFormularioLogin();
        //Cambiamos el color del botón de iniciar sesión
        cambiarColorBotonIniciarSesion();
        // Called again by configurarVisibilidadBotonRegistro for non-B2B stores, so the button
        // colour is set before its visibility is decided either way.
        cambiarColorBotonRegistro();
        //Instanciar el callback para conexcion con middleware
        inicializarCallback();
        //Configurar visibilidad del botón registro.
        configurarVisibilidadBotonRegistro();
        //Gestionar los diferentes eventos de la activity.
        gestionarEventos();
        //Comprobar si hay que realizar un relogin automático de un usuario.
        comprobarReLoginUsuario();
    }

    private void buscarVistas() {
        lyRaizLogin = (FrameLayout) findViewById(R.id.lyRaizLogin);
        // Set up the login form.
        mPasswordView = (EditText) findViewById(R.id.password);
        mEmail = (EditText) findViewById(R.id.email);
        //Contenedor principal de los datos del login
        contenedorLogin = (ConstraintLayout) findViewById(R.id.contenedorLogin);
        //Botón de login
        btLogin = (FancyButton) findViewById(R.id.email_sign_in_button);
        //Botón de Registro
        btRegistro = (FancyButton) findViewById(R.id.btnRegistro);
        //Logotipo de la empresa
        imgLogoEmpresa = (ImageView) findViewById(R.id.logoEmpresa);
        //Flecha atrás
        flechaAtras = (ImageView) findViewById(R.id.flechaAtrasLogin);
        //LAYOUT INFO
        lyInfoLogin = (LinearLayout) findViewById(R.id.lyInfoLogin);
        //TEXTVIEW OLVIDO CONTRASEÑA
        textViewOlvidoContrasena = (TextView) findViewById(R.id.olvide_contrasena);
        //ProgressBar ha mostrar mientras se realiza el login
        lyContenedorProgressBarLogin = (LinearLayout) findViewById(R.id.lyContenedorProgressBarLogin);
        //ProgressBar ha mostrar mientras se realiza el relogin automático
        lyContenedorProgressbarReLogin = (LinearLayout) findViewById(R.id.lyContenedorProgressbarReLogin);
    }

    private void configurarVisibilidadFlechaNavegarAtras() {
        // INVISIBLE rather than GONE keeps the arrow's space in the layout for B2B stores, so the
        // surrounding header does not shift.
        if (ParametrosTiendaEnMiddleware.esTiendaB2B(sp))
            flechaAtras.setVisibility(View.INVISIBLE);
        else
            flechaAtras.setVisibility(View.VISIBLE);
    }

    private void configurarBotonInfo() {
        // A fresh dialog is built on every tap, and the contact data is read from preferences at
        // that moment, so stored changes show the next time it is opened.
        lyInfoLogin.setOnClickListener(v -> {
            // Creamos el AlertDialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Obtenemos el inflador de la actividad
            LayoutInflater inflater = this.getLayoutInflater();

            //Inflamos el layout para el dialog
            final View vistaDialog = inflater.inflate(R.layout.dialog_info_login, null);
            builder.setView(vistaDialog);

            // The dialog is created before the close listener so the lambda can capture it;
            // tapping lyCerrar dismisses it only if it is still showing.
            AlertDialog dialog = builder.create();

            LinearLayout lyCerrar = vistaDialog.findViewById(R.id.lyCerrar);
            lyCerrar.setOnClickListener(view -> {
                if (dialog.isShowing())
                    dialog.dismiss();

            });

            LinearLayout lyWeb = vistaDialog.findViewById(R.id.lyWeb);
            TextView tvWeb = vistaDialog.findViewById(R.id.tvWeb);
            ImageView imgLlamar = vistaDialog.findViewById(R.id.imgLlamar);
            ImageView imgEmail = vistaDialog.findViewById(R.id.imgEmail);
            ImageView imgWhatsapp = vistaDialog.findViewById(R.id.imgWhatsapp);

            tvWeb.setText(Common.urlPS);
            lyWeb.setOnClickListener(view -> {
                // ACTION_VIEW lets the system pick an app, usually a browser, for the same
                // Common.urlPS address shown in tvWeb.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.urlPS));
                startActivity(intent);
            });

            IconicsDrawable iconoLlamar = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_phone);
            IconicsDrawable iconoEmail = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_envelope1);
            IconicsDrawable iconoWhatsapp = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_whatsapp);

            imgLlamar.setImageDrawable(iconoLlamar);
            imgEmail.setImageDrawable(iconoEmail);
            imgWhatsapp.setImageDrawable(iconoWhatsapp);

            DatosContacto datosContacto = InfoHelper.obtenerDatosContacto(sp);

            LinearLayout layoutLlamar = vistaDialog.findViewById(R.id.layoutLlamar);
            LinearLayout layoutEmail = vistaDialog.findViewById(R.id.layoutEmail);
            LinearLayout layoutWhatsapp = vistaDialog.findViewById(R.id.layoutWhatsapp);
            // Call, email and WhatsApp rows are each wired by InfoHelper from the same
            // DatosContacto, and the dialog is shown only after all three are set.
            InfoHelper.configurarAccionLlamada(this, datosContacto, layoutLlamar);
            InfoHelper.configurarAccionEmail(this, datosContacto, layoutEmail);
            InfoHelper.configurarAccionWhatsApp(this, datosContacto, layoutWhatsapp);
            dialog.show();
        });
    }

    public void mostrarLogoLogin() {
        // Without a stored logo file name nothing is loaded and the layout's own image stays.
        if (!sp.getString("nombreFicheroImagenLogo", "").isEmpty()) {
            // The URL is plain concatenation: middleware base, logo path, then the stored file
            // name, with no separator added here.
            String urlImagenLogo = Common.urlAPIMiddleware + Common.urlLogotipo +
                    sp.getString("nombreFicheroImagenLogo", "");

            // The application context ties the Glide request to the app rather than to this
            // activity; sizeMultiplier(.35f) loads the image at 35% of the target view's size.
            Glide.with(getApplicationContext())
                    .load(urlImagenLogo)
                    .fitCenter()
                    .sizeMultiplier(.35f)
                    .into(imgLogoEmpresa);
        }
    }

    private void mostrarColorFondoFormularioLogin() {
        // An empty stored value keeps the layout's background; otherwise the string is passed to
        // Color.parseColor as stored.
        if (!sp.getString("colorPrimario", "").equals(""))
            contenedorLogin.setBackgroundColor(Color.parseColor(sp.getString("colorPrimario", "")));
    }

    private void cambiarColorBotonIniciarSesion() {
        // Falls back to R.color.blue when no secondary colour is stored; the registration button
        // below uses the same rule.
        String colorGuardado = sp.getString("colorSecundario", "");
        if (!colorGuardado.equals("")) {
            btLogin.setBackgroundColor(Color.parseColor(colorGuardado));
        } else {
            btLogin.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }

    private void configurarVisibilidadBotonRegistro() {
        // B2B stores hide registration with GONE, so the button takes no space at all.
        if (ParametrosTiendaEnMiddleware.esTiendaB2B(sp))
            btRegistro.setVisibility(View.GONE);
        else {
            cambiarColorBotonRegistro();
            btRegistro.setVisibility(View.VISIBLE);
        }
    }

    private void cambiarColorBotonRegistro() {
        String colorGuardado = sp.getString("colorSecundario", "");
        if (!colorGuardado.equals("")) {
            btRegistro.setBackgroundColor(Color.parseColor(colorGuardado));
        } else {
            btRegistro.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }

    private void inicializarCallback() {
        LoginHelper.setActivity(this);
        // Only loginUsuarioKO is handled inside the activity; both success cases hand the stored
        // preferences and the returned user to LoginHelper, which was given this activity just
        // above.
        callback = new ILoginUsuarioCallback() {
            @Override
            public void loginClienteOK(Cliente cliente) {
                LoginHelper.gestionarLoginCorrectoCliente(sp, cliente);
            }

            @Override
            public void loginEmpleadoOK(Empleado empleado) {
                LoginHelper.gestionarLoginCorrectoEmpleado(sp, empleado);
            }

            @Override
            public void loginUsuarioKO() {
                gestionarLoginIncorrecto();
            }
        };
    }

    private void gestionarEventos() {
        gestionarEventoOnClickBtRegistro();
        gestionarEventoOnClickBtLogin();
        gestionarEventoOnClickFlechaAtras();
        gestionarEventoOnClickOlvidoContrasena();
    }

    private void gestionarEventoOnClickBtRegistro() {
        //Abrir pantalla para registrarse el usuario.
        btRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent registrarUsuario = new Intent(LoginUsuarioActivity.this, RegistroClienteActivity.class);
                startActivity(registrarUsuario);
            }
        });
    }

    private void gestionarEventoOnClickBtLogin() {
        //Iniciar proceso de logueo al servicio.
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email is checked before password, so at most one field shows an error and takes
                // focus per tap.
                if (mEmail.getText().toString().equals("")) {
                    mEmail.setError(getResources().getString(R.string.requiredEmail));
                    mEmail.requestFocus();
                } else if (mPasswordView.getText().toString().equals("")) {
                    mPasswordView.setError(getResources().getString(R.string.requiredPasswd));
                    mPasswordView.requestFocus();
                } else {
                    // The button is disabled and the progress shown before the request starts, so
                    // repeated taps cannot launch a second login; only gestionarLoginIncorrecto
                    // re-enables it here.
                    btLogin.setEnabled(false);
                    btLogin.setClickable(false);
                    lyContenedorProgressBarLogin.setVisibility(View.VISIBLE);

                    String user = mEmail.getText().toString().trim();
                    String password = mPasswordView.getText().toString();
                    loginUsuario(user, password);
                }
            }
        });
    }

    private void gestionarEventoOnClickFlechaAtras() {
        flechaAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish is called explicitly after onBackPressed so the login screen closes even
                // if the back handling does not end it.
                onBackPressed();
                finish();
            }
        });

    }

    private void gestionarEventoOnClickOlvidoContrasena() {
        //Establecer evento onclick para el botón olvido contraseña
        textViewOlvidoContrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent recuperarContrasena = new Intent(LoginUsuarioActivity.this, RecuperarContrasenaUsuarioActivity.class);
                startActivity(recuperarContrasena);
            }
        });
    }

    private void comprobarReLoginUsuario() {
        // The stored flag decides whether to re-login; if it is false or absent, the user sees the
        // empty form.
        boolean sesionIniciada = sp.getBoolean("loginCorrecto", false);

        if (sesionIniciada) {
            lyContenedorProgressbarReLogin.setVisibility(View.VISIBLE);

            // Reuses the stored email and password, defaulting to empty strings, and reports
            // through the same callback as a manual login.
            loginUsuario(sp.getString("emailCliente", ""), sp.getString("passCliente", ""));
        }
    }

    /**
     * Clearing "loginCorrecto" means the next onCreate will not attempt an automatic re-login with
     * the stored credentials.
     */
    public void gestionarLoginIncorrecto() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("loginCorrecto", false);
        editor.apply();

        //Rehabilitamos los botones.
        btLogin.setEnabled(true);
        btLogin.setClickable(true);
        lyContenedorProgressBarLogin.setVisibility(View.GONE);
        // Both progress containers are hidden because this method ends manual and automatic
        // attempts alike.
        lyContenedorProgressbarReLogin.setVisibility(View.GONE);

        // Anchored to the root FrameLayout, and coloured with snackBarLoginError after creation by
        // tinting its view.
        Snackbar snackbar = Snackbar.make(lyRaizLogin, getString(R.string.login_incorrecto), Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.snackBarLoginError));
        snackbar.show();
    }

    private void loginUsuario(String nombreUsuario, String password) {
        // The activity itself is passed as the context together with the shared callback; the
        // result arrives only through that callback.
        ClienteRepository.loginUsuario(this, nombreUsuario, password, callback);
    }

}
