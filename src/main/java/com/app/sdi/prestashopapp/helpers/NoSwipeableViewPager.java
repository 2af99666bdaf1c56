package com.app.sdi.prestashopapp.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**Clase utilizada para que el Viewpager no admite deslizamiento
 * para pasar de cuadro con el dedo */
public class NoSwipeableViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes normally until setSwipe(false) is called.
     */
    private boolean activadoSwipe = true;

    public NoSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /* Return false para inhabilitar swipe, Android no le pasará más eventos
         tactiles al viewpager */
        if(this.activadoSwipe){
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Returning false here leaves touches to the child views, so page content still receives its
     * own gestures.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        /* Return false para inhabilitar swipe, Android no le pasará más eventos
         tactiles al viewpager */
        if(this.activadoSwipe){
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setSwipe(boolean isEnabled) {
        //Definimos si permitimos o no el desplazamiento del View Pager
        this.activadoSwipe = isEnabled;
    }

    /**
     * Always false, so keyboard keys never change the page, even while swiping is enabled.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent keyEvent) {
        /*Descartamos el cambio de visualización para los botones de teclado del dispositivo */
        return false;
    }
}
