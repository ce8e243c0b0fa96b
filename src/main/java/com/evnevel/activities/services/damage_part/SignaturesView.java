/*
 * Inflates a layout with two signature areas, puts a CanvasView in each, and wires two buttons
 * that clear them. Each canvas is built from a signature field of
 * Global.business().currentService. onClick compares the clicked view against the two buttons to
 * choose which canvas to clear. hideViewsOnSave and showViewsPostSave are meant to be called as a
 * pair: the first detaches both canvases and hides the buttons, and the second re-adds the same
 * canvas instances. Calling show without a prior hide adds a view that already has a parent, which
 * Android rejects with an exception.
 */
package com.evnevel.activities.services.damage_part;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evnevel.Global;
import com.evnevel.utils.widgets.CanvasView;

import evnevel.com.R;

public class SignaturesView extends LinearLayout implements android.view.View.OnClickListener {

    public RelativeLayout firmaClienteLayout;
    public RelativeLayout firmaDestinoLayout;

    public CanvasView firmaClienteCanvas;
    public CanvasView firmaDestinoCanvas;

    private Button clearFirma1Button, clearFirma2Button;

    public SignaturesView(Context context) {
        super(context);
        init();
    }

    public SignaturesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignaturesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors run this, so Global.business().currentService must already be set
     * when the view is created. The canvases stay bound to the signatures of that service.
     */
    private void init() {
        inflate(getContext(), R.layout.view_damagepart_signatures, this);

        //Cargamos firmas
        firmaClienteLayout = (RelativeLayout) this.findViewById(R.id.canvasFirmaClienteLayout);
        // The client canvas receives clientSignature, and the destination canvas below receives
        // destineSignature; the two are kept apart by layout id.
        firmaClienteCanvas = new CanvasView(this.getContext(),Global.business().currentService.clientSignature);
        firmaClienteLayout.addView(firmaClienteCanvas);

        firmaDestinoLayout = (RelativeLayout) findViewById(R.id.canvasFirmaDestinoLayout);
        firmaDestinoCanvas = new CanvasView(this.getContext(),Global.business().currentService.destineSignature);
        firmaDestinoLayout.addView(firmaDestinoCanvas);

        clearFirma1Button = (Button) findViewById(R.id.clearFirma1Button);
        clearFirma2Button = (Button) findViewById(R.id.clearFirma2Button);

        clearFirma1Button.setOnClickListener(this);
        clearFirma2Button.setOnClickListener(this);
    }

    //Control clicks
    @Override
    public void onClick(View v) {
        // An identity check is enough because this listener is registered only on the two clear
        // buttons.
        if(v == clearFirma1Button){
            firmaClienteCanvas.clear();
        }
        else if(v==clearFirma2Button)
        {
            firmaDestinoCanvas.clear();
        }
    }

    /**
     * Hides the clear buttons and detaches both canvases. showViewsPostSave brings back the
     * buttons and the canvases.
     */
    public void hideViewsOnSave(){
        //Ocultamos botones
        clearFirma1Button.setVisibility(View.INVISIBLE);
        clearFirma2Button.setVisibility(View.INVISIBLE);

        //ocultamos firma
        firmaClienteLayout.removeView(firmaClienteCanvas);
        firmaDestinoLayout.removeView(firmaDestinoCanvas);
    }

    /**
     * The canvases re-added here are the objects created in init, not new ones, so they keep
     * whatever they held before they were detached.
     */
    public void showViewsPostSave(){
        clearFirma1Button.setVisibility(View.VISIBLE);
        clearFirma2Button.setVisibility(View.VISIBLE);

        firmaClienteLayout.addView(firmaClienteCanvas);
        firmaDestinoLayout.addView(firmaDestinoCanvas);
    }
}
