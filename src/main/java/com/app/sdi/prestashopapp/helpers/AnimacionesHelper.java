/*
 * Short view animations for the cart icon and the quantity field, plus a full-screen image viewer.
 * Both beat animations share one scale effect that grows from the centre and shrinks back. The
 * viewer shows a spinner while Glide loads the image.
 */
package com.app.sdi.prestashopapp.helpers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Animaciones de la ficha y de los listados de productos.
 */
public class AnimacionesHelper {

    /**
     * The total length of one beat in milliseconds, split between growing and shrinking.
     */
    private static final long DURACION_ANIMACION = 300;

    /**
     * El icono del carrito crece y vuelve a su tamaño al añadir un producto.
     */
    public void animarViewCarritoCompra(View viewCarrito, Activity activity) {
        // Skipped when the view is absent or the activity is closing.
        if (viewCarrito == null || activity.isFinishing()) return;
        // For example, a 40 px icon grows to 52 px and returns.
        viewCarrito.startAnimation(crearAnimacionLatido(1.3f));
    }

    /**
     * La cantidad añadida late una vez.
     */
    public void animarTextoCantidadProducto(EditText etCantidad) {
        etCantidad.startAnimation(crearAnimacionLatido(1.2f));
    }

    /**
     * Muestra la imagen del producto a pantalla completa sobre la ficha; un toque la cierra.
     */
    public void zoomImageView(ImageView miniatura, View imagenZoom, View contenedorZoom, String urlImagen,
                              View raiz, View progressBar, Activity activity) {
        // The container is shown and raised above its siblings before loading, so the spinner is
        // visible at once.
        contenedorZoom.setVisibility(View.VISIBLE);
        contenedorZoom.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
        // Tapping the container hides it; later calls reuse the same container.
        contenedorZoom.setOnClickListener(v -> contenedorZoom.setVisibility(View.GONE));
        Glide.with(activity)
                .load(urlImagen)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still handle the failure itself, just as
                        // false in onResourceReady lets it set the image.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into((ImageView) imagenZoom);
    }

    private static Animation crearAnimacionLatido(float escala) {
        ScaleAnimation animacion = new ScaleAnimation(1f, escala, 1f, escala,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Takes 150 ms each way, so the full beat takes 300 ms.
        animacion.setDuration(DURACION_ANIMACION / 2);
        animacion.setRepeatCount(1);
        animacion.setRepeatMode(Animation.REVERSE);
        return animacion;
    }
}
