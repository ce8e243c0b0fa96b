/*
 * Base for Carset fragments: an update trigger, a shared progress bar, and callbacks before and
 * after a record refresh.
 */
package com.evnevel.activities.eficarset;

import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

/**
 * Clase base de los fragmentos de Carset
 */
public abstract class CarsetFragment extends Fragment {
    protected abstract void update();

    public ProgressBar progressBar;

    public abstract void onPreParteUpdate();
    public abstract void onParteUpdate();
}
