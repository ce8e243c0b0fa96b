/*
 * Maps one reflected model field to a SQLite column: the Java field name is the column name, the
 * type comes from an annotation or the Java type, and the option is PRIMARY KEY when annotated.
 * LocalDBTable builds one per declared field. It uses toString() for CREATE TABLE and ALTER TABLE
 * ADD column definitions, getValueFrom() to write values as SQL literals in UPDATE statements, and
 * the is*() checks to pick the cursor getter when reading a row.
 */
package com.evnevel.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

public class LocalDBTableField
{
    // Constantes de tipos de datos SQlite.
    private static final String INTEGER = "INTEGER";
    private static final String TEXT = "TEXT";
    private static final String BLOB = "BLOB";
    /**
     * Not a native SQLite storage class; values in this column are written as 1 or 0 and read back
     * by comparing with 1.
     */
    private static final String BOOLEAN = "BOOLEAN";

    // Constantes de procedimientos SQlite.
    private static final String PRIMARY_KEY = "PRIMARY KEY";
    private static final String PRIMARY_KEY_AUTOINCREMENT = "PRIMARY KEY AUTOINCREMENT";

    // Proiedades de la clase
    public String name;
    public String type;
    public String option;
    public Field objectField;

    /**
     * Constructor de la clase. Una clase de este tipo refleja el campo de un modelo.
     *
     * @param field Campo del modelo.
     */
    public LocalDBTableField(Field field)
    {
        this.objectField = field;
        this.name = field.getName();
        // The annotation is checked first, so it overrides the Java type. A String field marked
        // TypeBLOB becomes BLOB.
        if (field.isAnnotationPresent(LocalDBTableField.TypeBLOB.class))
        {
            this.type = BLOB;
        }
        else if (field.getType().isAssignableFrom(String.class))
        {
            this.type = TEXT;
        }
        else if (field.getType().isAssignableFrom(boolean.class))
        {
            this.type = BOOLEAN;
        }
        else if (field.getType().isAssignableFrom(int.class))
        {
            this.type = INTEGER;
        }
        else
        {
            this.type = TEXT;
        }
        // Only this annotation sets an option. LocalDBTable keeps the last such field as its key
        // for select, update and delete.
        if (field.isAnnotationPresent(LocalDBTableField.PrimaryKey.class))
        {
            this.option = PRIMARY_KEY;
        }
        else
        {
            this.option = "";
        }
    }

    @Override
    public String toString()
    {
        // Example: a primitive int field "id" annotated PrimaryKey gives "id INTEGER PRIMARY KEY";
        // a String field "name" gives "name TEXT " with a trailing space from the empty option.
        return this.name + " " + this.type + " " + this.option;
    }

    public String getValueFrom(Object obj) throws IllegalAccessException
    {
        Object objData = this.objectField.get(obj);
        String result;
        if (this.isBoolean())
        {
            // Boolean columns become "1" or "0" and are never quoted.
            boolean value = objData == null ? false : (boolean) objData;
            if (value)
            {
                result = "1";
            }
            else if (!value)
            {
                result = "0";
            }
            else
            {
                result = "";
            }
        }
        else if (objData == null)
        {
            // A null value of any non-boolean type becomes an empty quoted string, even in an
            // INTEGER column.
            result = "''";
        }
        else
        {
            result = objData.toString();
            // Text and blob values are wrapped in single quotes, with embedded quotes doubled:
            // O'Neil becomes 'O''Neil'. INTEGER values are inserted as written, without quotes.
            if (this.isText() || this.isBlob())
                result = "'" + result.replace("'", "''") + "'";
        }
        return result;
    }


    // Metodos para ayuda a construir la sentencia SQL *
    public boolean isBlob()
    {
        return this.type.equals(BLOB);
    }

    public boolean isText()
    {
        return this.type.equals(TEXT);
    }

    public boolean isBoolean()
    {
        return this.type.equals(BOOLEAN);
    }

    public boolean isInteger()
    {
        return this.type.equals(INTEGER);
    }

    public boolean isPrimaryKey()
    {
        // Only PRIMARY_KEY matches, since the constructor never assigns any other non-empty
        // option.
        return this.option != null && this.option.equals(PRIMARY_KEY);
    }

    public boolean isPrimaryKeyAutoincrement()
    {
        return this.option != null && this.option.equals(PRIMARY_KEY_AUTOINCREMENT);
    }

    // ************************************************************************************************************
    // Anotaciones *
    // ************************************************************************************************************

    // Para elementos de tipo BLOB
    @Retention(RetentionPolicy.RUNTIME)
    public @interface TypeBLOB
    {
    }

    // Para el elemento primario
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PrimaryKey
    {
    }

    // Para elementos de listas se le llama al metodo toString de su elemento correspondiente.
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ToString
    {
    }
}
