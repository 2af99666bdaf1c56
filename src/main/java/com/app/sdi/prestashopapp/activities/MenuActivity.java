/*
 * Builds the main menu. The toolbar shows the current user's name or a sign-in prompt, next to a
 * favourites shortcut, history buttons and a RecyclerView of categories. The history buttons show
 * or hide depending on whether an employee or a client is selected in Common. Categories come from
 * Common.categorias and are browsed as a tree. When back is true, mostrarCategorias shows the
 * given category's children and a back arrow, and catBreadcrumbs holds the visited path with the
 * current category at its head. The arrow pops that stack and redraws the previous category or,
 * once the stack is empty, the root list. Colours come from the "SymPrestapp" preferences.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.CategoriasAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.models.Categoria;
import com.app.sdi.prestashopapp.models.usuario.Usuario;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class MenuActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LinearLayout lyTitulo;
    private LinearLayout layoutAtras;
    private LinearLayout lyFavoritos;
    private ImageView imgAtras;
    private ImageView imgAtrasCategorias;
    private ImageView imgUsuario;
    private ImageView imgFavoritos;
    private TextView tvNombre;
    private TextView tvEmail;
    private TextView tvNumFavoritos;
    private TextView tvFavoritos;
    private TextView tvTituloCategorias;
    private TextView tvVerTodo;
    private RecyclerView rvCategorias;
    /**
     * Starts empty and keeps that state if Common.categorias has nothing when cargarCategorias
     * runs; otherwise it becomes a reference to that same list.
     */
    private ArrayList<Categoria> categorias = new ArrayList<>();
    /**
     * Used as a stack: push adds to the head and getFirst reads the head, which the back arrow
     * treats as the category currently shown.
     */
    private Deque<Categoria> catBreadcrumbs = new ArrayDeque<>();
    /**
     * True while a subcategory level is displayed; mostrarCategorias reads it to choose between
     * the child view and the root view.
     */
    private boolean back;
    private ConstraintLayout lyDatosCliente;
    //BOTONES INFERIORES
    private ConstraintLayout lyHistCliente;
    private ImageView imgHistCliente;
    private TextView tvHistCliente;

    private ConstraintLayout lyHistPedidos;
    private ImageView imgHistPedidos;

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        // Views must be found before the configuration calls below, which all use the fields it
        // assigns.
        inicializarViews();
        configurarToolbar();
        configurarBtnHistCliente();
        configurarBtnHistPedidos();
        configurarFavoritos();


        // Carga lista de categorías
        cargarCategorias();

        // Muestra lista de categorías iniciales
        mostrarCategorias(null);

    }

    private void inicializarViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        layoutAtras = (LinearLayout) findViewById(R.id.layoutAtras);
        imgUsuario = (ImageView) findViewById(R.id.imgUsuario);
        lyTitulo = (LinearLayout) findViewById(R.id.lyTitulo);
        imgAtras = (ImageView) findViewById(R.id.imgAtras);
        imgAtrasCategorias = (ImageView) findViewById(R.id.imgAtrasCategorias);
        tvTituloCategorias = (TextView) findViewById(R.id.tvTituloCategorias);
        tvVerTodo = (TextView) findViewById(R.id.tvVerTodo);
        lyDatosCliente = (ConstraintLayout) findViewById(R.id.lyDatosCliente);
        tvNombre = (TextView) findViewById(R.id.tvNombre);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvNumFavoritos = (TextView) findViewById(R.id.tvNumFavoritos);
        lyFavoritos = (LinearLayout) findViewById(R.id.lyFavoritos);
        imgFavoritos = (ImageView) findViewById(R.id.imgFavoritos);
        tvFavoritos = (TextView) findViewById(R.id.tvFavoritos);
        rvCategorias = (RecyclerView) findViewById(R.id.rvCategorias);
        //Boton mis compras y mi cuenta
        lyHistCliente = (ConstraintLayout) findViewById(R.id.lyHistCliente);
        imgHistCliente = (ImageView) findViewById(R.id.imgHistCliente);
        tvHistCliente = (TextView) findViewById(R.id.tvHistCliente);
        //Boton pedidos clientes
        lyHistPedidos = (ConstraintLayout) findViewById(R.id.lyHistPedidos);
        imgHistPedidos = (ImageView) findViewById(R.id.imgHistPedidos);
    }

    /* ============================== TOOLBAR ============================== */

    // Método que configura la toolbar
    private void configurarToolbar() {
        configurarBotonAtras();
        mostrarDatosUsuarioCabecera();
        establecerEventoBotonLogin();
        mostrarImagenUsuario();
        configurarColorToolbar();
    }

    // Método que configura el botón "atrás" de la toolbar
    private void configurarBotonAtras() {
        IconicsDrawable flechaAtras = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_arrow_left);
        imgAtras.setImageDrawable(flechaAtras);

        layoutAtras.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    // Método que muestra los datos del usuario/cliente en la toolbar
    private void mostrarDatosUsuarioCabecera() {
        // A selected employee takes priority; the client is shown only while no employee is set.
        if (Common.empleadoSeleccionado == null)
            mostrarDatosUsuario(Common.clienteSeleccionado);
        else
            mostrarDatosUsuario(Common.empleadoSeleccionado);
    }

    // Método que muestra los datos del usuario/cliente auténticandose en la toolbar
    private void mostrarDatosUsuario(Usuario usuario) {
        boolean sesionIniciada = sp.getBoolean("loginCorrecto", false);

        if (sesionIniciada) { // Si se ha autenticanse
            // The name is bolded through HTML markup rendered by Html.fromHtml, e.g. first name
            // "Ana" and surname "Ruiz" give "Hola <b>Ana Ruiz</b>".
            String nombreCompleto = "Hola <b>" + usuario.getNombre() + " " + usuario.getApellidos() + "</b>";
            tvNombre.setText(Html.fromHtml(nombreCompleto));
            tvEmail.setText(usuario.getEmail());
        } else { // Si no se ha autenticanse
            tvNombre.setText(Html.fromHtml("<b>" + getString(R.string.action_sign_in) + "</b>"));
            // For B2B stores the email line keeps whatever text the layout gives it, since no
            // account-creation hint is shown.
            if (!ParametrosTiendaEnMiddleware.esTiendaB2B(sp))
                tvEmail.setText(getString(R.string.crear_usuario));
        }
    }

    // Método que establece el evento onClick para el botón de autenticación
    public void establecerEventoBotonLogin() {
        lyDatosCliente.setOnClickListener(view -> {
            // The login state is read at tap time, not at creation, so a session started later
            // sends the user to the profile.
            boolean sesionIniciada = sp.getBoolean("loginCorrecto", false);

            if (sesionIniciada) {
                Intent perfilUsuario = new Intent(this, PerfilUsuarioActivity.class);
                perfilUsuario.putExtra("perfil", true);
                // FLAG_ACTIVITY_SINGLE_TOP reuses the profile activity if it is already at the top
                // of the task instead of stacking another copy.
                perfilUsuario.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(perfilUsuario);
            } else {
                Intent autenticacion = new Intent(this, LoginUsuarioActivity.class);
                startActivity(autenticacion);
            }
        });
    }

    // Método que muestra el icono de usuario
    private void mostrarImagenUsuario() {
        IconicsDrawable personaLogueado = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_user_circle1);
        imgUsuario.setImageDrawable(personaLogueado);
    }

    // Metodo que configura el color de fondo de la toolbar
    private void configurarColorToolbar() {
        // A stored colour that Color.parseColor rejects is logged and the toolbar keeps its layout
        // background.
        try {
            if (!sp.getString("colorPrimario", "").equals(""))
                toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
        } catch (Exception exception) {
            Log.e("ColorInvalido", exception.getMessage());
        }
    }

    /* ============================== HEAD ============================== */

    // Método que configura las opciones de favoritos
    private void configurarFavoritos() {
        IconicsDrawable fav = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_star1);
        imgFavoritos.setImageDrawable(fav);
        imgFavoritos.setColorFilter(ContextCompat.getColor(this, R.color.fav_on));
        tvFavoritos.setTextColor(Color.parseColor(sp.getString("color4", "")));

        lyFavoritos.setOnClickListener(view -> {
            Intent iFavoritos = new Intent(this, ListadoProductosFavoritosActivity.class);
            startActivity(iFavoritos);
        });
        // The favourites counter is cleared, so no count is displayed.
        tvNumFavoritos.setText("");
    }

    /* ============================== FOOT ============================== */

    private void configurarBtnHistCliente() {
        // Hidden when neither an employee nor a client with a non-zero id is selected, or when the
        // store is in catalogue mode.
        if ((Common.empleadoSeleccionado == null && Common.clienteSeleccionado.getId() == 0) ||
                ConfiguracionTiendaPrestashop.esTiendaEnModoCatalogo(sp)) {
            lyHistCliente.setVisibility(View.GONE);
        } else {
            // Only clients get the order-history label; for an employee the layout's own text
            // stays.
            if (Common.empleadoSeleccionado == null)
                tvHistCliente.setText(R.string.historico_pedidos);

            IconicsDrawable userIcon = new IconicsDrawable(this)
                    .icon(FontAwesome.Icon.faw_history);
            imgHistCliente.setImageDrawable(userIcon);

            lyHistCliente.setOnClickListener(v -> {
                Intent iMiCuenta = new Intent(this, HistoricoPedidosActivity.class);
                // The extra "cliente" = true separates this entry from the employee orders button,
                // which opens the same activity with false.
                iMiCuenta.putExtra("cliente", true);
                iMiCuenta.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(iMiCuenta);
            });

            // The primary colour tints both the button background and its icon.
            int colorPrimario = Color.parseColor(sp.getString("colorPrimario", ""));

            lyHistCliente.setBackgroundTintList(ColorStateList.valueOf(colorPrimario));
            imgHistCliente.setColorFilter(colorPrimario);
        }
    }

    private void configurarBtnHistPedidos() {
        // Only shown when an employee is selected; clients never see the orders button.
        if (Common.empleadoSeleccionado == null)
            lyHistPedidos.setVisibility(View.GONE);
        else {
            IconicsDrawable carroIcon = new IconicsDrawable(this)
                    .icon(FontAwesome.Icon.faw_clipboard_list);
            imgHistPedidos.setImageDrawable(carroIcon);

            lyHistPedidos.setOnClickListener(view -> {
                Intent iHistPedidos = new Intent(this, HistoricoPedidosActivity.class);
                iHistPedidos.putExtra("cliente", false);
                iHistPedidos.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(iHistPedidos);
            });

            // Uses Common.getColorSecundario rather than reading preferences directly, and applies
            // it to background tint and icon alike.
            int colorSecundario = Common.getColorSecundario(this, sp);

            lyHistPedidos.setBackgroundTintList(ColorStateList.valueOf(colorSecundario));
            imgHistPedidos.setColorFilter(colorSecundario);
        }
    }

    /* ============================== BODY ============================== */

    // Método que carga la lista de categorías ya obtenidas
    private void cargarCategorias() {
        // Every load starts at the root level, so the first mostrarCategorias(null) takes the root
        // branch and never dereferences the null category.
        back = false;
        if (Common.categorias.size() > 0) {
            categorias = Common.categorias;
        }
    }

    // Método que muestra las categorías
    public void mostrarCategorias(Categoria cat) {
        // The back branch requires a non-null cat, since it reads its name, id and children.
        if (back) {
            setLeftPaddingTitulo(0);

            imgAtrasCategorias.setVisibility(View.VISIBLE);
            // Trace with stack [B, A], B at the head: first tap pops B and shows A; second tap
            // pops A, leaves the stack empty, resets back and shows the root list.
            imgAtrasCategorias.setOnClickListener(v -> {
                catBreadcrumbs.pop();
                if (catBreadcrumbs.isEmpty()) {
                    back = false;
                    mostrarCategorias(null);
                } else {
                    mostrarCategorias(catBreadcrumbs.getFirst());
                }
            });

            tvTituloCategorias.setText(cat.getNombre());
            tvTituloCategorias.requestLayout();

            tvVerTodo.setVisibility(View.VISIBLE);
            tvVerTodo.setOnClickListener(view -> {
                Intent iListadoProductosCategoria = new Intent(this, ListadoProductosCategoriaActivity.class);
                // The "see all" link opens the product list for the category shown, passing its id
                // and name as extras.
                iListadoProductosCategoria.putExtra("idCat", cat.getId());
                iListadoProductosCategoria.putExtra("nombreCategoria", cat.getNombre());
                startActivity(iListadoProductosCategoria);
            });
            tvVerTodo.setTextColor(Common.getColorSecundario(this, sp));

            // Favourites are shown only at the root level and hidden inside any category.
            lyFavoritos.setVisibility(View.GONE);


            mostrarListaCategorias(cat.getArrayCategoriasHijas());
        } else {
            setLeftPaddingTitulo(16);

            imgAtrasCategorias.setVisibility(View.GONE);
            // Removing the listener stops a stray tap at the root from popping an already empty
            // stack.
            imgAtrasCategorias.setOnClickListener(null);

            tvTituloCategorias.setText(getResources().getString(R.string.categorias));

            tvVerTodo.setVisibility(View.GONE);
            tvTituloCategorias.setOnClickListener(null);

            lyFavoritos.setVisibility(View.VISIBLE);

            mostrarListaCategorias(categorias);
        }
    }

    /**
     * Each call re-finds the RecyclerView and attaches a new adapter and layout manager, replacing
     * the previous list; the adapter receives this activity.
     */
    private void mostrarListaCategorias(ArrayList<Categoria> categorias) {
        rvCategorias = (RecyclerView) findViewById(R.id.rvCategorias);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        CategoriasAdapter adapter = new CategoriasAdapter(categorias, this);
        rvCategorias.setAdapter(adapter);
        rvCategorias.setLayoutManager(layoutManager);
    }

    /**
     * The argument is multiplied by the screen density and rounded, e.g. 16 at density 2.0 gives
     * 16 × 2.0 + 0.5 = 32.5, truncated to 32 px; 0 gives 0 px.
     */
    private void setLeftPaddingTitulo(int pixels) {
        float dp_1 = pixels;
        float fpixels = this.getResources().getDisplayMetrics().density;
        int px = (int) (dp_1 * fpixels + 0.5f);
        lyTitulo.setPadding(px, 0, 0, 0);
    }

    // Establece al valor pasado a la variable back
    public void setBack(boolean val) {
        // Public so that code holding this activity can switch the next mostrarCategorias call
        // into the subcategory branch.
        this.back = val;
    }

    // Añade una categoría a la lista de 'migas de pan'
    public void anadirCategoriaAMigasDePan(Categoria cat) {
        // The only place in the code here that grows the stack; the pushed category becomes the
        // head that the back arrow removes first.
        catBreadcrumbs.push(cat);
    }
}
