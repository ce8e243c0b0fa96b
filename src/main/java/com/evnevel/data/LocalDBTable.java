package com.evnevel.data;

import android.database.Cursor;
import android.util.Log;

import com.evnevel.business.LocalDBObject;
import com.evnevel.business.PictureToSend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Esta clase lo que hace es implementar los métodos que actuan sobre la base de datos propiamente dicho. *
 * Generalmente valdrán para todas las tablas y no requiren personalización. *
 */
public class LocalDBTable<T extends LocalDBObject>
{
    // Constantes de las sentencias SQL. *
    private static final String SERIAL_VERSION_UID = "serialVersionUID";
    private static final String CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS";
    private static final String INSERT_INTO = "INSERT INTO";
    private static final String UPDATE = "UPDATE";
    private static final String DELETE_FROM = "DELETE FROM";
    private static final String SELECT_ALL_FROM = "SELECT * FROM";
    private static final String ALTER_TABLE = "ALTER TABLE";
    private static final String DROP_TABLE = "DROP TABLE";
    private static final String WHERE = "WHERE";
    private static final String SET = "SET";
    private static final String VALUES = "VALUES";
    private static final String OR = "OR";
    private static final String AND = "AND";
    private static final String ADD = "ADD";

    // propiedades de la clase
    protected List<LocalDBTableField> fields;
    private Class<T> efiClass;
    private LocalDB db;
    private LocalDBTableField keyField;
    protected String name;

    // ************************************************************
    // Constructor ************************************************
    // ************************************************************

    /**
     * Constructor de la clase. En él se inicializan los atributos básicos y se crea o comprueba la tabla de la base de datos.
     *
     * @param efiClass Esta es la clase a la que corresponde la tabla.
     * @param tableName El nombre de la tabla, al que se le añade el prefijo.
     */
    public LocalDBTable(LocalDB db, Class<T> efiClass, String tableName)
    {
        this.db = db;
        this.efiClass = efiClass;
        // For example, TABLE_PREFIX "EfiV15" plus "gruas" gives the table "EfiV15gruas".
        this.name = LocalDB.TABLE_PREFIX + tableName;
        this.fields = this.generateFields();
        try
        {
            this.create();
            this.checkIntegrity();
        }
        catch (Exception e)
        {
            Log.d("Error creando tabla", e.toString());
        }
    }

    // ********************************************************************************************
    // Crear la tabla a partir de los atributos de clase ******************************************
    // ********************************************************************************************
    /**
     * Este metodo genera la lista de campos e inicializa el campo del objeto keyField que posteriormente usará como where en casi todos los selects o deletes. *
     * @return La lista de campos de la tabla.
     */
    private List<LocalDBTableField> generateFields()
    {
        // Primero obtener todos los campos derivados de la clase.
        List<LocalDBTableField> list = new ArrayList<>();
        // getDeclaredFields returns only fields declared in T itself, not inherited ones. Column
        // order follows this array, and insert and update reuse the same list, so names and values
        // stay aligned.
        Field[] objectFields = this.efiClass.getDeclaredFields();
        for (Field objectField : objectFields)
        {
            // Synthetic fields and serialVersionUID are never turned into columns.
            if (!objectField.isSynthetic() && !objectField.getName().equals(SERIAL_VERSION_UID))
            {
                LocalDBTableField field = new LocalDBTableField(objectField);
                list.add(field);
                if (field.isPrimaryKey())
                {
                    // T needs a PrimaryKey field, because select(int), save, update and
                    // delete(int) all dereference keyField. If several fields are annotated, the
                    // last one seen wins.
                    keyField = field;
                }
            }
        }
        return list;
    }

    /**
     * Sentencia SQL que crea la tabla para el objeto.
     */
    private void create() throws Exception
    {
        // Iterar por todos los campos y añadirlos a la sql.
        String sql = CREATE_TABLE_IF_NOT_EXISTS + " " + this.name + " (";
        boolean isFirstField = true;
        for (LocalDBTableField field : this.fields)
        {
            // Builds, for example, "CREATE TABLE IF NOT EXISTS EfiV15gruas (\nid INTEGER PRIMARY
            // KEY,\nname TEXT )". A field with no option leaves a trailing space.
            sql = sql + (isFirstField ? "\n" : ",\n") + field.toString();
            isFirstField = false;
        }
        sql = sql + ")";
        this.runQuery(sql);
    }

    /**
     * Este metodo se encarga de ir añadiendo nuevos campos sobre la tabla en el caso de que se hayan añadido al objeto.
     */
    private void checkIntegrity()
    {
        // Tries to ADD every field. SQLite rejects columns that already exist, and that error is
        // caught, so only fields new to T become columns. Existing columns are never dropped or
        // retyped.
        for (LocalDBTableField field : this.fields)
        {
            String sql = ALTER_TABLE + " " + this.name + " " + ADD + " " + field.toString();
            try
            {
                this.runQuery(sql);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // no pasa nada porque ese campo ya lo tengo en la tabla.
            }
        }
    }

    // ********************************************************************************************
    // Metodos CRUD. ******************************************************************************
    // ********************************************************************************************
    public boolean save(T object) throws Exception
    {
        boolean result = false;
        // Inserts or updates depending on whether a row with the same key exists. The lookup and
        // the write are two separate statements.
        T oldObject = this.select(object.getPrimaryKey());
        try
        {
            if (oldObject == null)
            {
                result = this.insert(object);
            }
            else
            {
                result = this.update(object);
            }
        }
        catch (Exception e)
        {
            e.toString();
            throw e;
        }
        return result;
    }

    public boolean insert(T object) throws Exception
    {
        String fieldNames = INSERT_INTO + " " + this.name + " " + "(";
        String fieldValues = VALUES + "(";

        boolean isFirstField = true;
        for (LocalDBTableField field : this.fields)
        {
            if (object instanceof PictureToSend && field == this.keyField)
                continue;
            fieldNames = fieldNames + (isFirstField ? "\n" : ",\n") + field.name;
            isFirstField = false;
        }

        // Fin de los FieldNames
        fieldNames = fieldNames + ") ";
        isFirstField = true;
        List<Object> values = new ArrayList<>();

        // Volver a iterar ahora para los valores.
        for (LocalDBTableField field : this.fields)
        {
            // Para los PictureToSend se quita el id de la query y lo asigna la BBDD.
            if (object instanceof PictureToSend && field == this.keyField)
                continue;
            // Values come from the same field list in the same order as the names, so each value
            // lands in its own column. Each is passed as a parameter; a null is stored as "".
            Object value = field.objectField.get(object);
            values.add(value == null ? "" : value);
            fieldValues = fieldValues + (isFirstField ? "\n" : ",\n") + "?";
            isFirstField = false;
        }

        // Fin de los FieldValues.
        fieldValues = fieldValues + ") ";

        String sql = fieldNames + fieldValues;

        return this.runQuery(sql, values.toArray());
    }

    public boolean update(T object) throws Exception
    {
        String sql = UPDATE + " " + this.name + " " + SET + " ";

        boolean isFirstField = true;
        // Volver a iterar ahora para los valores.
        for (LocalDBTableField field : this.fields)
        {
            sql = sql + (isFirstField ? "\n" : ",\n") + field.name + "=" + field.getValueFrom(object);
            isFirstField = false;
        }

        // Este campo es el where
        String where = WHERE + " " + this.keyField.name + "=" + this.keyField.getValueFrom(object);

        return this.runQuery(sql + " " + where);
    }

    public List<T> selectAll() throws Exception
    {
        return this.select(null, null);
    }

    public T select(int key) throws Exception
    {
        T efiObject = null;
        // instancio el cursor.
        Cursor cursor = this.db.sqlite.query(this.name, new String[]{"*"}, this.keyField.name + "=?", new String[]{key + ""}, null, null, null, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            efiObject = this.createEfiObjectFromCursor(cursor);
        }
        // cerrar el cursor.
        cursor.close();
        return efiObject;
    }

    public List<T> select(String field, String value) throws Exception
    {
        List<T> result = new ArrayList<>();
        String where = null;
        String[] where_args = null;
        // A null field means no WHERE clause, so every row is returned. Appending "" turns a null
        // value into the text "null".
        if (field != null)
        {
            where = field + "=?";
            where_args = new String[]{value + ""};
        }

        // instancio el cursor.
        Cursor cursor = this.db.sqlite.query(this.name, new String[]{"*"}, where, where_args, null, null, null, null);
        if (cursor.getCount() > 0)
        {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                T efiObject = this.createEfiObjectFromCursor(cursor);
                result.add(efiObject);
            }
        }
        // cerrar el cursor.
        cursor.close();
        return result;
    }

    /**
     * Este metodo se encarga de crear el objeto de tipo especifico a partir de un cursor que contiene un solo objeto.
     * @param cursor el cursor debe de estar posicionado sobre un elemento de la tabla.
     * @return La instancia.
     * @throws Exception
     */
    private T createEfiObjectFromCursor(Cursor cursor) throws Exception
    {
        // newInstance requires T to have an accessible no-argument constructor.
        T obj = this.efiClass.newInstance();
        for (LocalDBTableField field : this.fields)
        {
            int clmnIndex = cursor.getColumnIndex(field.name);
            Object value = null;
            if (field.isText())
            {
                value = cursor.getString(clmnIndex);
            }
            else if (field.isBlob())
            {
                // BLOB columns are read back as strings, so fields marked TypeBLOB must be
                // declared as String or set throws.
                value = cursor.getString(clmnIndex);
            }
            else if (field.isInteger())
            {
                value = cursor.getInt(clmnIndex);
            }
            else if (field.isBoolean())
            {
                // Booleans are stored as 0 or 1. Any stored value other than 1 reads back as
                // false.
                value = cursor.getInt(clmnIndex) == 1 ? true : false;
            }
            field.objectField.set(obj, value);
        }
        return obj;
    }

    public boolean delete(int id) throws Exception
    {
        return this.delete(this.keyField.name, id + "");

    }

    public boolean delete(String field, String value) throws Exception
    {
        // The value is wrapped in single quotes with inner quotes doubled. delete(7) on key "id"
        // becomes "DELETE FROM EfiV15gruas WHERE id='7'".
        String query = DELETE_FROM + " " + this.name + " " + WHERE + " " + field + "='" + String.valueOf(value).replace("'", "''") + "'";
        return this.runQuery(query);
    }

    public boolean deleteAll() throws Exception
    {
        String query = DELETE_FROM + " " + this.name;
        return this.runQuery(query);
    }

    public boolean drop() throws Exception
    {
        // Borra la tabla por completo.
        String sql = DROP_TABLE + " " + this.name;
        return this.runQuery(sql);
    }

    // ********************************************************************************************
    // Query general. *****************************************************************************
    // ********************************************************************************************
    public boolean runQuery(String query, Object... args) throws Exception
    {
        boolean success = false;
        try
        {
            this.db.sqlite.execSQL(query, args);
            success = true;
        }
        catch (Exception e)
        {
            throw e;
        }
        return success;
    }
}
