/*
 * Lets the user choose a driver and a tow truck and assign both to this device. Every resume, the
 * update button and a refused replacement run TaskUpdateList. It downloads drivers and trucks in
 * the background, then actualizarSpinners fills both spinners from the local database and
 * preselects the current assignment. onClickAccept turns the selections into ids, stops when
 * nothing changed and runs TaskAssignDevice. If the truck already has a driver, a dialog offers a
 * replacement, which runs TaskAssignDeviceConfirm and sends a notice through Global.ws(). A
 * successful assignment ends in the driver confirmation of the base activity for LDA collaborators
 * and in a success dialog for everyone else.
 */
package com.evnevel.activities.configuration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CDriver;
import com.evnevel.business.CTowTruck;
import com.evnevel.utils.Utils;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

public class AssignDeviceActivity extends EfiActivity
{
    private Spinner spinnerDrivers, spinnerTowtrucks;

    /**
     * Raw handles kept so onDestroy can cancel them; taskAssignDevice holds either the normal or
     * the confirm assignment task.
     */
    private AsyncTask taskUpdateList, taskAssignDevice;

    /**
     * A single dialog shared by all three tasks. It is built once and only its message changes.
     */
    private ProgressDialog progressDialog;

    private Button btnAccept;

    private LinearLayout layoutAsignarGrua;

    /**
     * Positions, in the local database lists, of the assignment last found or sent; -1 means
     * unknown, which makes onClickAccept always send.
     */
    private int lastSelectedDriverIndex, lastSelectedTowtruckIndex;

    /**
     * Database ids chosen in onClickAccept and read by accept() on the background thread.
     */
    private int driver, towtruck;

    @Override
    public void onResume()
    {
        super.onResume();

        // Cleared so the inherited assignment callback does not ask for driver confirmation until
        // an assignment made here succeeds.
        forzarConfirmarConductorLDA = false;

        layoutAsignarGrua = (LinearLayout)findViewById(R.id.layoutAsignarGrua);

        btnAccept = (Button) findViewById(R.id.btnAccept);
        // Stays hidden until actualizarSpinners has found at least one driver and one truck.
        btnAccept.setVisibility(View.INVISIBLE);

        spinnerDrivers = (Spinner) findViewById(R.id.sp_driver);
        spinnerTowtrucks = (Spinner) findViewById(R.id.sp_tow_truck);

        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);

            progressDialog.setCancelable(false);
            progressDialog.setMessage("Cargando grúas...");
        }

        // Reset each time; actualizarSpinners sets them again only when it finds the current
        // assignment in the lists.
        lastSelectedDriverIndex = -1;
        lastSelectedTowtruckIndex = -1;

        // Reloads on every resume, so coming back from another screen refreshes both lists.
        taskUpdateList = new TaskUpdateList().execute();
    }

    private class TaskUpdateList extends AsyncTask
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            btnAccept.setVisibility(View.INVISIBLE);
            progressDialog.setMessage("Cargando grúas...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Only fills the local database; the null result is passed on and actualizarSpinners
            // does not use it.
            updateList();
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            actualizarSpinners(result);
        }
    }

    private void actualizarSpinners(Object result)
    {
        // isActive comes from the base activity; a late reply for a screen that is no longer
        // active leaves the views alone.
        if(!isActive())
        {
            return;
        }

        progressDialog.dismiss();
        btnAccept.setVisibility(View.INVISIBLE);
        layoutAsignarGrua.setVisibility(View.VISIBLE);

        List<CDriver> lista = new ArrayList();

        try
        {
            // If the read fails, the empty list is kept, the spinner stays empty and the accept
            // button stays hidden.
            lista = Global.business().localDB.drivers.selectAll();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        DriverSpinnerAdapter adaptador = new DriverSpinnerAdapter(AssignDeviceActivity.this, lista);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The stored driver may be "Name - nick (C1)"; splitting on " - " gives ["Name", "nick
        // (C1)"], and the second part is matched. Without " - ", the whole string is used.
        String[] drivers = Global.business().getDriver().split(" - "); // Puede llegar "Nombre CODIGO (id)"
        String driverStr = drivers[0];

        if(drivers.length > 1)
        {
            driverStr = drivers[1]; // Nick (CODIGO)
        }

        int posicionRecuperada = 0;
        int index = 0;

        // index grows only on entries that do not match, so at the first match it equals that
        // entry's position. For [a, b, c] with b matching, a makes index 1 and b is recorded at 1.
        // With no match the selection stays at 0.
        for (CDriver driver: lista)
        {
            String combo = driver.nick + " (" + driver.code+")";
            if(combo.equals(driverStr))
            {
                lastSelectedDriverIndex = index;
                posicionRecuperada = index;
                Log.d("driver..", driver.nick+" "+driverStr);
            }else
            {
                index++;
            }
        }

        spinnerDrivers.setAdapter(adaptador);
        spinnerDrivers.setSelection(posicionRecuperada);

        List<CTowTruck> gruaList = new ArrayList();

        try
        {
            gruaList = Global.business().localDB.gruas.selectAll();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        TowtruckSpinnerAdapter adaptadorGruas = new TowtruckSpinnerAdapter(AssignDeviceActivity.this, gruaList);
        adaptadorGruas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        posicionRecuperada = 0;
        index = 0;


        for (CTowTruck grua: gruaList)
        {
            // Trucks are matched on "number - plate" against the stored truck text, using the same
            // index counting as the driver loop.
            String combo = grua.number + " - " + grua.plate;
            if(combo.equals(Global.business().getTowTruck()))
            {
                lastSelectedTowtruckIndex = index;
                posicionRecuperada = index;
            }else
            {
                index++;
            }
            Log.d("tow..", combo+" "+Global.business().getTowTruck());
        }

        // Accept is offered only when both lists have at least one entry.
        if(lista != null && gruaList != null && lista.size() > 0 && gruaList.size() > 0)
        {
            btnAccept.setVisibility(View.VISIBLE);
        }

        spinnerTowtrucks.setAdapter(adaptadorGruas);
        spinnerTowtrucks.setSelection(posicionRecuperada);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(taskUpdateList != null)
        {
            taskUpdateList.cancel(true);
        }

        // Its reply would dismiss the dialog of this destroyed screen, for example after a rotation.
        if(taskAssignDevice != null)
        {
            taskAssignDevice.cancel(true);
        }
    }

    /**
     * Resets the guard and raises the flag so the overridden callback below forwards the current
     * truck, driver and picture to the base confirmation.
     */
    private void OnAssignedTowAndDriver()
    {
        Global.business().resetGuard();
        forzarConfirmarConductorLDA = true;

        try
        {
            OnAssignedTowAndDriver(Global.business().getTowTruck(), Global.business().getDriver(), Global.business().getDriverPic());
        }catch(Exception e)
        {
            com.evnevel.utils.common.Log.write(this.getThis(), e.toString());
        }
    }

    public void onClickUpdate(View view)
    {
        taskUpdateList = new TaskUpdateList().execute();
    }

    /**
     * Runs on the background thread; errors are only logged, so the spinners then show whatever
     * the local database already held.
     */
    private void updateList()
    {
        try
        {
            Global.business().downloadDrivers(this);
            Global.business().downloadTowTruks(this);
        } catch (Exception e)
        {
            com.evnevel.utils.common.Log.write(this.getThis(), "Cargando lista gruas/conductores: " + e.toString());
        }
    }

    /**
     * grabar is true for a first attempt and false for the confirmed replacement of a busy truck.
     * An exception clears the confirmation flag and returns "", which callers treat as failure.
     */
    private String accept(boolean grabar)
    {
        try
        {
            return Global.business().assignDevice(towtruck, driver, grabar);
        }catch(Exception e)
        {
            forzarConfirmarConductorLDA = false;
            com.evnevel.utils.common.Log.write(this.getThis(), "error asignando grúa: "+ e.toString());
            return "";
        }
    }

    private class TaskAssignDevice extends AsyncTask<Void, String, String>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            btnAccept.setVisibility(View.INVISIBLE);

            progressDialog.setMessage("Asignando grúa/conductor...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void[] params)
        {
            return accept(true);
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(!isActive())
            {
                return;
            }

            btnAccept.setVisibility(View.VISIBLE);

            progressDialog.dismiss();

            try
            {
                // Anything but success leaves the current assignment, so the next accept is sent
                // again instead of being taken for "no changes".
                if(!result.contains("POST OK"))
                {
                    lastSelectedTowtruckIndex = -1;
                    lastSelectedDriverIndex = -1;
                }

                if(result.contains("BUSY"))
                {
                    // Strips the "BUSY:" prefix and the <C> and <FC> markers, then splits on "~".
                    // For example "BUSY:t~n~c" gives ["t", "n", "c"]; fields 1 and 2 fill the
                    // message. Fewer than three fields throw and end in the error message below.
                    final String[] resStr = result.replace("BUSY:","").replace("<C>","").replace("<FC>","").split("~");

                    final String busyTag = resStr[0];

                    final String message = "Esta grúa está asignada a " + resStr[1] + " ("+resStr[2]+"). ¿Quieres reemplazarle como conductor?";

                    AlertDialog.Builder builder = new AlertDialog.Builder(AssignDeviceActivity.this);
                    builder.setMessage(message)
                            .setTitle("Grúa ocupada").setCancelable(false)
                            .setPositiveButton("Aceptar",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // Passes the previous driver as "field2 (field1)",
                                            // which becomes part of the notice text sent after the
                                            // replacement.
                                            asignarGruaOcupada(resStr[2] + " (" + resStr[1] + ")");
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton("Cancelar",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                            // Declining reloads both lists, which also resets the
                                            // stored selection positions.
                                            taskUpdateList = new TaskUpdateList().execute();
                                        }
                                    });

                    AlertDialog alert = builder.create();

                    alert.show();

                }else if(result.contains("POST OK"))
                {
                    // LDA collaborators go through the driver confirmation of the base activity;
                    // other users get the success dialog.
                    if(Global.business().isColaboradorLDA())
                    {
                        OnAssignedTowAndDriver();
                    }else
                    {
                        postAssignTowtruck();
                    }
                }else if(result == null || result.isEmpty() || result.contains("E2"))
                {
                    // Empty replies, including the one accept returns after an exception, and E2
                    // replies show the assignment error. A null result throws at the first
                    // contains and reaches the same message through the catch.
                    Utils.showMessage(AssignDeviceActivity.this, getString(R.string.asignment_error), "EvneVel");
                }
            } catch (Exception e)
            {
                Utils.showMessage(AssignDeviceActivity.this, getString(R.string.asignment_error), "EvneVel");
                com.evnevel.utils.common.Log.write(AssignDeviceActivity.this.getThis(), e);
            }
        }
    }

    @Override
    public void startAssignDeviceActivity()
    {
        // The screen is already open, so this dismisses the inherited confirm dialog and reloads
        // the lists.
        conductorConfirmDialog.dismiss();

        taskUpdateList = new TaskUpdateList().execute();
    }

    public void onClickAccept(View view)
    {
        try
        {
            // The selected truck is matched by number against a fresh database read, which gives
            // its id and list position; the driver below is matched by id.
            List<CTowTruck> listGruas = Global.business().localDB.gruas.selectAll();

            int idGrua = -1;

            int posicionGrua = -1;

            for (int i = 0; i < listGruas.size(); i++)
            {
                if(spinnerTowtrucks.getSelectedItem() != null && ((CTowTruck)spinnerTowtrucks.getSelectedItem()).number == listGruas.get(i).number)
                {
                    idGrua = listGruas.get(i).id;
                    posicionGrua = i;
                    break;
                }
            }

            List<CDriver> listConductores = Global.business().localDB.drivers.selectAll();

            int idConductor = -1;
            int posicionConductor = -1;

            for (int i = 0; i < listConductores.size(); i++)
            {
                if(spinnerDrivers.getSelectedItem() != null && listConductores.get(i).id == ((CDriver)spinnerDrivers.getSelectedItem()).id)
                {
                    idConductor = listConductores.get(i).id;
                    posicionConductor = i;
                    break;
                }
            }

            // Counts as unchanged only when both stored positions are known and equal the current
            // ones.
            if(lastSelectedTowtruckIndex > -1 && lastSelectedDriverIndex > -1 && lastSelectedTowtruckIndex == posicionGrua && lastSelectedDriverIndex == posicionConductor)
            {
                Utils.showMessage(this, "Has escogido tu grúa actual. No hay cambios", "EvneVel");
                return;
            }

            // Stored before the request. A failed assignment clears them again in onPostExecute.
            lastSelectedTowtruckIndex = posicionGrua;
            lastSelectedDriverIndex = posicionConductor;

            // Ids stay -1 when nothing was selected and are sent to the server as they are.
            towtruck = idGrua;
            driver = idConductor;

            taskAssignDevice = new TaskAssignDevice().execute();

        } catch (Exception e)
        {
            com.evnevel.utils.common.Log.write(this.getThis(), e);
        }
    }

    @Override
    public void OnAssignedTowAndDriver(String towTruck, String driverName, String driverPic) throws Exception
    {
        // Only forwards to the base confirmation once OnAssignedTowAndDriver() on this screen has
        // raised the flag after a successful assignment.
        if(forzarConfirmarConductorLDA)
        {
            super.OnAssignedTowAndDriver(towTruck, driverName, driverPic);
        }
    }

    private class TaskAssignDeviceConfirm extends AsyncTask<String, String, String>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            btnAccept.setVisibility(View.INVISIBLE);

            progressDialog.setMessage("Asignando grúa/conductor...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(final String[] params)
        {
            // Sends without grabar. Only on success is the notice in params[0] sent; a failure to
            // send is printed and the assignment result is still returned.
            String result = accept(false);
            try
            {
                if(result != null && result.contains("POST OK"))
                {
                    Global.ws().sendMessage(params[0]);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }finally
            {
                return result;
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(!isActive())
            {
                return;
            }

            btnAccept.setVisibility(View.VISIBLE);

            progressDialog.dismiss();

            try
            {
                // A null result throws here and ends in the catch, which shows the assignment
                // error.
                if(result.contains("POST OK"))
                {
                    if(Global.business().isColaboradorLDA())
                    {
                        OnAssignedTowAndDriver();
                    }else
                    {
                        postAssignTowtruck();
                    }
                }else
                {
                    Utils.showMessage(AssignDeviceActivity.this, getString(R.string.asignment_error), "EvneVel");
                }
            } catch (Exception e)
            {
                Utils.showMessage(AssignDeviceActivity.this, getString(R.string.asignment_error), "EvneVel");
                com.evnevel.utils.common.Log.write(AssignDeviceActivity.this.getThis(), e);
            }
        }
    }

    private void asignarGruaOcupada(String previousDriver)
    {
        // The notice names both the previous driver and the driver now stored in the business
        // layer.
        taskAssignDevice = new TaskAssignDeviceConfirm().execute("La grúa que tenía " + previousDriver + " ahora está asignada a " + Global.business().getDriver());
    }

    @Override
    protected void confirmarConductorCorrecto()
    {
        // After the base confirmation completes, this screen closes.
        super.confirmarConductorCorrecto();
        onBackPressed();
    }

    private void postAssignTowtruck()
    {
        // Resets the guard before showing the success dialog, whose button also closes the screen.
        Global.business().resetGuard();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                onBackPressed();
            }
        };
        Utils.showMessage(this, getString(R.string.asignment_ok), "EvneVel", listener);
    }


    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_assign_device;
    }
}
