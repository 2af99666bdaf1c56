/*
 * Stand-in for the month-year picker library (com.github.dewinjm.monthyearpicker), which no
 * registry serves: a dialog with a month and a year wheel that hands the chosen pair to its
 * listener (month 0-11, as Calendar counts them).
 */
package com.github.dewinjm.monthyearpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MonthYearPickerDialogFragment extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear);
    }

    private int mes;
    private int anio;
    private String titulo;
    private Locale locale;
    private OnDateSetListener listener;

    public static MonthYearPickerDialogFragment getInstance(int month, int year, String title, Locale locale) {
        MonthYearPickerDialogFragment fragment = new MonthYearPickerDialogFragment();
        fragment.mes = month;
        fragment.anio = year;
        fragment.titulo = title;
        fragment.locale = locale;
        return fragment;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NumberPicker npMes = new NumberPicker(requireContext());
        npMes.setMinValue(0);
        npMes.setMaxValue(11);
        npMes.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(locale).getMonths(), 12));
        npMes.setValue(mes);
        NumberPicker npAnio = new NumberPicker(requireContext());
        int actual = Calendar.getInstance().get(Calendar.YEAR);
        npAnio.setMinValue(actual - 20);
        npAnio.setMaxValue(actual);
        npAnio.setValue(anio);
        LinearLayout ruedas = new LinearLayout(requireContext());
        ruedas.addView(npMes, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ruedas.addView(npAnio, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return new AlertDialog.Builder(requireContext())
                .setTitle(titulo)
                .setView(ruedas)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDateSet(npAnio.getValue(), npMes.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
