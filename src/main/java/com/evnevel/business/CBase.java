/*
 * Represents one base row, stored in the local bases table under its id and built either field by
 * field or from server JSON. The JSON constructors go through create, which reads the b_-prefixed
 * keys and the optional sucursales array. lat and lng stay strings and are parsed only when
 * distances are computed. sucursales holds the branch codes that getBaseBySucursal matches
 * against.
 */
package com.evnevel.business;

import android.content.Context;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;
import com.evnevel.utils.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CBase implements LocalDBObject
{
    @Override
    public int getPrimaryKey()
    {
        return this.id;
    }

    @Override
    public boolean save() throws Exception
    {
        return Global.business().localDB.bases.save(this);
    }

    @Override
    public boolean delete() throws Exception
    {
        return Global.business().localDB.bases.delete(this.getPrimaryKey());
    }

    @LocalDBTableField.PrimaryKey
    public int id = 0;
    public String nombre = "";
    public String lat = "";
    public String lng = "";
    public String direccion = "";
    public String cp = "";
    public String localidad = "";
    public String provincia = "";
    public String code = "";
    public String tlf = "";
    /**
     * Starts as an empty array, and create also sets an empty array when the JSON has no
     * sucursales key.
     */
    public String[] sucursales = new String[0];

    public CBase(){
        super();
    }

    /**
     * Leaves sucursales empty, so such a base can be chosen by distance but never by branch code.
     */
    public CBase(int id, String nombre, String lat, String lng, String direccion, String cp, String localidad, String provincia, String code, String tlf)
    {
        this.id = id;
        this.nombre = nombre;
        this.lat = lat;
        this.lng = lng;
        this.direccion = direccion;
        this.cp = cp;
        this.localidad = localidad;
        this.provincia = provincia;
        this.code = code;
        this.tlf = tlf;
    }


    public CBase(int id, String nombre, String lat, String lng, String direccion, String cp, String localidad, String provincia, String code, String tlf, String[] sucursales)
    {
        this.id = id;
        this.nombre = nombre;
        this.lat = lat;
        this.lng = lng;
        this.direccion = direccion;
        this.cp = cp;
        this.localidad = localidad;
        this.provincia = provincia;
        this.code = code;
        this.tlf = tlf;
        this.sucursales = sucursales;
    }

    /**
     * Accepts either a top-level array, taking its first element, or an object whose bases array
     * supplies the first element. For example, {"bases":[{"b_id":"7"}]} starts with id 7. Any
     * other value, an empty array or a failure inside create is logged, and fields not yet read
     * keep their defaults.
     */
    public CBase(Context context, String jsonToLoadBase)
    {
        try
        {
            Object json = new JSONTokener(jsonToLoadBase).nextValue();
            JSONObject baseJson = null;

            if (json instanceof JSONArray)
            {
                JSONArray basesJSON = new JSONArray(jsonToLoadBase);
                baseJson = basesJSON.getJSONObject(0);
            }
            else if (json instanceof JSONObject)
            {
                JSONObject basesJSON = new JSONObject(jsonToLoadBase);
                baseJson = basesJSON.getJSONArray("bases").getJSONObject(0);
            }

            create(context,baseJson);
        }
        catch (Exception e)
        {
            Log.write(context,e);
        }
    }

    /**
     * Unlike the string constructor, only the JSONException caught inside create is handled. A
     * non-numeric b_id makes parseInt throw NumberFormatException out to the caller.
     */
    public CBase(Context context, JSONObject baseJson)
    {
        create(context,baseJson);
    }

    private void create(Context context, JSONObject baseJson)
    {
        try
        {
            // b_id is read with getString and then parsed, so a JSON number and a numeric string
            // are both accepted.
            this.id = Integer.parseInt(baseJson.getString("b_id"));
            this.nombre = baseJson.getString("b_nombre");
            this.lat = baseJson.getString("b_lat");
            this.lng = baseJson.getString("b_lng");
            this.direccion = baseJson.getString("b_direccion");
            this.cp = baseJson.getString("b_cp");
            this.localidad = baseJson.getString("b_localidad");
            this.provincia = baseJson.getString("b_provincia");
            this.code = baseJson.getString("b_code");
            this.tlf = baseJson.getString("b_tlf");

            List<String> sucursalList = new ArrayList<String>();
            if (baseJson.has("sucursales"))
            {
                JSONArray sucursalesJSON = baseJson.getJSONArray("sucursales");

                for (int i = 0; i < sucursalesJSON.length(); i++)
                {
                    sucursalList.add(sucursalesJSON.getString(i));
                }
            }

            // Reached only if every earlier key was read. When a key fails, fields already set
            // keep their new values and sucursales is left as it was.
            this.sucursales = sucursalList.toArray(new String[0]);
        }
        catch (JSONException e)
        {
            Log.write(context, e);
        }
    }
}
