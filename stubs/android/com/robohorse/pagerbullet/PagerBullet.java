/*
 * Stand-in for the PagerBullet library (com.robohorse.pagerbullet), which no registry serves: a
 * ViewPager with a row of bullets under it, one per page, the current one in the selected colour.
 */
package com.robohorse.pagerbullet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerBullet extends FrameLayout {

    private final ViewPager viewPager;
    private final LinearLayout indicador;
    private int colorSeleccionado = Color.DKGRAY;
    private int colorNoSeleccionado = Color.LTGRAY;

    public PagerBullet(Context context) {
        this(context, null);
    }

    public PagerBullet(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicador = new LinearLayout(context);
        indicador.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(indicador, lp);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pintarBullets();
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        invalidateBullets();
    }

    public void setIndicatorVisibility(boolean visible) {
        indicador.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIndicatorTintColorScheme(int selectedColor, int unselectedColor) {
        colorSeleccionado = selectedColor;
        colorNoSeleccionado = unselectedColor;
        pintarBullets();
    }

    public void invalidateBullets() {
        indicador.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int paginas = adapter == null ? 0 : adapter.getCount();
        int lado = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < paginas; i++) {
            View bullet = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
            lp.setMargins(lado / 2, lado, lado / 2, lado);
            indicador.addView(bullet, lp);
        }
        pintarBullets();
    }

    private void pintarBullets() {
        for (int i = 0; i < indicador.getChildCount(); i++) {
            GradientDrawable punto = new GradientDrawable();
            punto.setShape(GradientDrawable.OVAL);
            punto.setColor(i == viewPager.getCurrentItem() ? colorSeleccionado : colorNoSeleccionado);
            indicador.getChildAt(i).setBackground(punto);
        }
    }
}
