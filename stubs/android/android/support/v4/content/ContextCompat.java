/*
 * Stand-in for the old support library's ContextCompat, which MultiSlider 1.2 calls and no registry
 * serves beside AndroidX: forwards to androidx.core.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return androidx.core.content.ContextCompat.getDrawable(context, id);
    }
}
