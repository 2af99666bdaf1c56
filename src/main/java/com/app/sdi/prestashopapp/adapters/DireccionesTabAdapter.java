/*
 * A pager adapter holding fragments and their tab titles in two lists that addFragment keeps at
 * matching indexes. Position n returns the nth fragment added and its title.
 */
package com.app.sdi.prestashopapp.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Las pestañas de direcciones (entrega y facturación): un fragment y un título por pestaña, en el
 * orden en que se añaden.
 */
public class DireccionesTabAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titulos = new ArrayList<>();

    public DireccionesTabAdapter(FragmentManager fragmentManager) {
        // Only the visible page is resumed; the other pages stay at most started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String titulo) {
        fragments.add(fragment);
        titulos.add(titulo);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count follows fragments, and titulos grows in step with it, so getPageTitle is
        // valid for every page.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos.get(position);
    }
}
