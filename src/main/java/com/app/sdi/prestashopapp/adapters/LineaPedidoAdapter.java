/*
 * Shows the lines of a placed order in a RecyclerView, without any editing. Each row loads the
 * product or combination image with Glide, falling back to a generic drawable, and shows the name,
 * the line's stored price, the quantity and up to two combination values. Tapping the product area
 * opens the product sheet with the product passed as JSON.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.FichaProductoActivity;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class LineaPedidoAdapter extends RecyclerView.Adapter<LineaPedidoAdapter.ViewHolder> {

    /**
     * The order lines reuse the cart line model; this adapter only reads them.
     */
    private List<LineaCarritoCompra> lineasPedido;
    public Activity activity;
    /**
     * Preferences file "SymPrestapp"; here only the price colour is read from it.
     */
    private SharedPreferences sp;

    public LineaPedidoAdapter(List<LineaCarritoCompra> lineasPedido, final Activity activity) {
        this.lineasPedido = lineasPedido;
        this.activity = activity;
        this.sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
    }

    @Override
    public LineaPedidoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_linea_pedido, parent, false);
        return new LineaPedidoAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LineaPedidoAdapter.ViewHolder holder, int position) {

        // The line is read at the holder's current adapter position, which the click handler below
        // also captures.
        final LineaCarritoCompra lineaPedido = lineasPedido.get(holder.getAdapterPosition());

        String urlImagen = lineaPedido.getProducto().getImagenPorDefecto();

        Combinacion combinacion = lineaPedido.getCombinacionElegida();

        // The combination image replaces the default one only when a combination exists and its
        // URL is not empty.
        if(combinacion!=null && !lineaPedido.getCombinacionElegida().getUrlImagen().equals("")){
            urlImagen = lineaPedido.getCombinacionElegida().getUrlImagen();
        }

        // A loading GIF thumbnail is shown first. On failure the listener sets the generic
        // drawable and returns true, so Glide does no further failure handling; on success, false
        // lets Glide show the loaded image.
        Glide.with(activity.getApplicationContext())
                .load(urlImagen)
                .thumbnail(Glide.with(activity.getApplicationContext()).load(R.drawable.gif_carga))
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.producto_generico);
                        holder.ivImagenProducto.setImageDrawable(drawable);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(holder.ivImagenProducto);

        holder.tvNombreProducto.setText(lineaPedido.getProducto().getNombre());
        // Unlike the cart rows, the stored line price is shown as is, with no tax conversion for a
        // client, and formatted with two decimals.
        holder.tvPrecioProductoLineaPedido.setText(Common.getFormattedMoneyValue(lineaPedido.getPrice(), 2));
        holder.tvPrecioProductoLineaPedido.setTextColor(Color.parseColor(sp.getString("color4", "")));
        holder.tvCantProducto.setText(String.valueOf(lineaPedido.getEntregados()));

        // A combination the product no longer has keeps no items, and shows no values.
        if(lineaPedido.getCombinacionElegida()!=null && !lineaPedido.getCombinacionElegida().getItems().isEmpty()){

            String combinacion1 = "";
            String combinacion2 = "";

            // Values come from the combination's items, not from selected items. With two or more
            // items, the first two fill both fields; with one item, its value goes into the second
            // field and the first stays empty.
            if(lineaPedido.getCombinacionElegida().getItems().size()>1){

                combinacion1 = lineaPedido.getCombinacionElegida().getItems().get(0).getValorAtributo().getValor();
                combinacion2 = lineaPedido.getCombinacionElegida().getItems().get(1).getValorAtributo().getValor();
            }else{

                holder.combinacion1LineaPedido.setVisibility(View.GONE);

                combinacion2 = lineaPedido.getCombinacionElegida().getItems().get(0).getValorAtributo().getValor();
            }

            holder.combinacion1LineaPedido.setText(combinacion1);
            holder.combinacion2LineaPedido.setText(combinacion2);

            holder.combinacion1LineaPedido.setVisibility(View.VISIBLE);
            holder.combinacion2LineaPedido.setVisibility(View.VISIBLE);
        }else{
            holder.combinacion1LineaPedido.setVisibility(View.GONE);
            holder.combinacion2LineaPedido.setVisibility(View.GONE);
        }

        // Opens the product sheet, passing the line's product serialized by Gson under "producto";
        // with FLAG_ACTIVITY_NO_HISTORY the sheet is dropped from the back stack once left.
        holder.lySeccionProductoLineaPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, FichaProductoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                Gson gson = new GsonBuilder().create();
                String producto = gson.toJson(lineaPedido.getProducto());

                intent.putExtra("producto", producto);

                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {

        return lineasPedido.size();
    }

    /**
     * Looks up the row's views once, when the row is inflated, for reuse on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvNombreProducto;
        TextView combinacion1LineaPedido;
        TextView combinacion2LineaPedido;
        TextView tvPrecioProductoLineaPedido;
        TextView tvCantProducto;
        ImageView ivImagenProducto;
        LinearLayout lySeccionProductoLineaPedido;

        ViewHolder(View itemView) {
            super(itemView);

            tvNombreProducto = itemView.findViewById(R.id.nombreProducto);
            combinacion1LineaPedido = itemView.findViewById(R.id.combinacion1LineaPedido);
            combinacion2LineaPedido = itemView.findViewById(R.id.combinacion2LineaPedido);
            tvPrecioProductoLineaPedido = itemView.findViewById(R.id.precioProductoLineaPedido);
            tvCantProducto = itemView.findViewById(R.id.cantidadPro);
            ivImagenProducto = itemView.findViewById(R.id.imageProduct);
            lySeccionProductoLineaPedido = itemView.findViewById(R.id.lySeccionProductoLineaPedido);
        }
    }
}
