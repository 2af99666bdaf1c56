/*
 * Pages through a product's images, inflating one page per URL in urlImagenesProducto. Each page
 * shows a progress bar while Glide loads the image. If the load fails, the page shows a generic
 * product drawable instead. Tapping an image hands it to AnimacionesHelper to zoom, using views
 * that must exist in the host activity's layout. The page view itself is the key object, which is
 * why isViewFromObject compares by identity and destroyItem removes that view.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.AnimacionesHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    //region M.E.V.A
    private Activity activity;
    private List<String> urlImagenesProducto;
    //endregion

    public ViewPagerAdapter(Activity activity) {
        this.activity = activity;
        this.urlImagenesProducto = new ArrayList<>();
    }


    /**
     * Replaces the contents of the internal list rather than keeping the caller's list; it does
     * not call notifyDataSetChanged.
     */
    public void setUrlImagenesProducto(List<String> urlImagenesProducto) {
        this.urlImagenesProducto.clear();
        this.urlImagenesProducto.addAll(urlImagenesProducto);
    }

    @Override
    public int getCount() {
        return urlImagenesProducto.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        //Mostramos Cada página del ViewPager
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Obtenemos los recursos del layout para modificar el contendio de las vistas según la página
        View viewPaginaViewPager = inflater.inflate(R.layout.custom_layout_images, null);

        // The spinner is made visible before the request starts, and each listener callback hides
        // it.
        final ProgressBar progbarImagenProductoSinZoom = viewPaginaViewPager.findViewById(R.id.progbar_imagen_ficha_producto);
        final ImageView ivImagenProductoSlider = viewPaginaViewPager.findViewById(R.id.ivImagenProductoSlider);

        progbarImagenProductoSinZoom.setVisibility(View.VISIBLE);

        //Establecemos la imagen del producto
        Glide
                .with(activity)
                .load(urlImagenesProducto.get(position))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .fitCenter()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        //Mostramos la imagen por defecto
                        Drawable drawableProductoNoEncontrado = ContextCompat.getDrawable(activity, R.drawable.producto_generico);
                        ivImagenProductoSlider.setImageDrawable(drawableProductoNoEncontrado);

                        //Quitamos el progress bar
                        progbarImagenProductoSinZoom.setVisibility(View.GONE);
                        // Returning true tells Glide the failure is handled, so Glide does not
                        // change the target and the generic drawable set above stays.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        //Quitamos el progress bar
                        progbarImagenProductoSinZoom.setVisibility(View.GONE);
                        // Returning false lets Glide put the loaded drawable into the ImageView
                        // itself.
                        return false;
                    }
                })
                .into(ivImagenProductoSlider);

        //Añadimos el funcionamiento onclick para la zoomar la imagen
        ivImagenProductoSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimacionesHelper animacionesHelper = new AnimacionesHelper();
                // Passes the page's ImageView and the same URL, while the zoom target, container,
                // root and progress bar are looked up in the activity; the ids must be present
                // there.
                animacionesHelper.zoomImageView(
                        ivImagenProductoSlider,
                        activity.findViewById(R.id.ivImagenProductoZoom),
                        activity.findViewById(R.id.lyContenedorImagenProductoZoom),
                        urlImagenesProducto.get(position),
                        activity.findViewById(R.id.lyRootFichaProducto),
                        activity.findViewById(R.id.progbar_imagen_zoom_ficha_producto),
                        activity
                );
            }
        });

        ((ViewPager) container).addView(viewPaginaViewPager, 0);

        // The inflated page is returned as the key, matching the identity check in
        // isViewFromObject.
        return viewPaginaViewPager;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (object);
    }

}
