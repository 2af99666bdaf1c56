package com.app.sdi.prestashopapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.adapters.DireccionesEntregaAdapter;

/**
 * La pestaña de direcciones de entrega: la lista del adapter, que existe desde que se
 * crea el fragment para que la actividad pueda darle las direcciones antes de mostrarlo.
 */
public class DireccionesEntregaFragment extends Fragment {

    private final DireccionesEntregaAdapter adapter = new DireccionesEntregaAdapter();

    public static DireccionesEntregaFragment newInstance() {
        return new DireccionesEntregaFragment();
    }

    public DireccionesEntregaAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Las filas se inflan con el contexto de la actividad, que atiende la elección de dirección.
        RecyclerView recyclerView = new RecyclerView(requireActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }
}
