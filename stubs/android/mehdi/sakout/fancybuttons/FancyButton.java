/*
 * Stand-in for the FancyButtons library's button (mehdi.sakout.fancybuttons), which no registry
 * serves: a plain button with the members the app calls. The icon is a font glyph that goes
 * before the text, in its own colour and size; the border is drawn around the button.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Extends AppCompatButton, unlike the library's FancyButton, which is a LinearLayout holding its
 * own icon and text views; here the icon is a coloured, sized span at the start of the button's
 * single text.
 */
public class FancyButton extends AppCompatButton {

    private String texto = "";
    private String icono = "";
    private int colorIcono;
    private int tamanoIcono = 15;
    private int colorBorde = 0;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        texto = super.getText().toString();
        colorIcono = getCurrentTextColor();
    }

    public void setText(String text) {
        texto = text == null ? "" : text;
        pintar();
    }

    public CharSequence getText() {
        return texto == null ? super.getText() : texto;
    }

    public void setIconResource(String icon) {
        icono = icon == null ? "" : icon;
        pintar();
    }

    public void setIconColor(int color) {
        colorIcono = color;
        pintar();
    }

    public void setFontIconSize(int size) {
        tamanoIcono = size;
        pintar();
    }

    public void setBorderColor(int color) {
        colorBorde = color;
        setBackground(getBackground());
    }

    @Override
    public void setBackgroundColor(int color) {
        setBackground(new ColorDrawable(color));
    }

    @Override
    public void setBackground(Drawable background) {
        if (colorBorde != 0 && background instanceof ColorDrawable) {
            GradientDrawable fondo = new GradientDrawable();
            fondo.setColor(((ColorDrawable) background).getColor());
            fondo.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), colorBorde);
            background = fondo;
        }
        super.setBackground(background);
    }

    private void pintar() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!icono.isEmpty()) {
            sb.append(icono);
            sb.setSpan(new ForegroundColorSpan(colorIcono), 0, icono.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(tamanoIcono, true), 0, icono.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!texto.isEmpty()) {
                sb.append(' ');
            }
        }
        sb.append(texto);
        super.setText(sb, BufferType.SPANNABLE);
    }
}
