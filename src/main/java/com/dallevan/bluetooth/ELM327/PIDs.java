/*
 * Holds a fixed table of OBD-II mode 01 PID descriptions with their display units, and converts
 * raw response bytes into readings. The constructor fills items so each entry's list position
 * equals its PID number: 0x0C is engine speed, 0x1F is run time and 0x20 is the next
 * supported-PIDs block. setAviables marks entries from an int array, getCommand renders a PID as a
 * hex request code, and getValue applies each PID's scaling formula to data bytes A and B.
 */
package com.dallevan.bluetooth.ELM327;

import java.util.ArrayList;
import java.util.List;

public class PIDs {
   /**
    * Indexed by PID number, so callers can use items.get(pid); adding or reordering entries in the
    * constructor shifts that mapping.
    */
   List <PID> items = new ArrayList<PID>();

    public PIDs() {
        items.add( new PID("PIDs soportados [01 - 20]") );
        items.add( new PID("Numero de errores DTCs. Y estado de la luz MIL") );
        items.add( new PID("Inmovilizar DTC") );
        items.add( new PID("Estado del sistema de combustible") );
        items.add( new PID("Porcentaje de carga del motor", "%") );
        items.add( new PID("Temperatura del liquido refrigerante", "°C") );
        items.add( new PID("Ajuste corto de combustible - Banco 1", "%") );
        items.add( new PID("Ajuste largo de combustible - Banco 1", "%") );
        items.add( new PID("Ajuste corto de combustible - Banco 2", "%") );
        items.add( new PID("Ajuste largo de combustible - Banco 2", "%") );
        items.add( new PID("Presión de combustible", "kPa (gauge)") );
        items.add( new PID("Presión del múltiple de admisión", "kPa (absoluto)") );
        items.add( new PID("Revoluciones por minuto", "rpm") );
        items.add( new PID("Velocidad del vehículo", "km/h") );
        items.add( new PID("Tiempo de avance en grados", "° relativo al cilindro 1") );
        items.add( new PID("Temperatura del aire de admisión", "°C") );
        items.add( new PID("Flujo másico de aire", "gramos/seg") );
        items.add( new PID("Posición del acelerador", "%") );
        items.add( new PID("Estado de aire secundario comandado") );
        items.add( new PID("Sensor de oxigeno presente") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 1 Sensor 1", "Voltios %") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 1 Sensor 2", "Voltios %") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 1 Sensor 3", "Voltios %") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 1 Sensor 4", "Voltios %") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 2 Sensor 1", "Voltios %") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 2 Sensor 2", "Voltios %") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 2 Sensor 3", "Voltios %") );
        items.add( new PID("Voltaje sensor de oxigeno Banco 2 Sensor 4", "Voltios %") );
        items.add( new PID("Determina el OBD soportado") );
        items.add( new PID("Sensores de oxigeno presente") );
        items.add( new PID("Estado de la entrada auxiliar") );
        items.add( new PID("Tiempo desde arranque del motor", "segundos") );

        items.add( new PID("PIDs soportados [21 - 40]") );
    }

    public List<PID> getItems() {
        return items;
    }

    /**
     * Item i receives pids[i-1] for i from 1 upward, so item 0 is never changed; pids must have no
     * more than 33 entries, or get throws IndexOutOfBoundsException.
     */
    public void setAviables( int[] pids ) {
       for (int i=1; i<pids.length; i++) {
           items.get(i).setAviable(pids[i-1]);
       }
    }

    public String getCommand( int pid ) {
        String comando = Integer.toHexString(pid);
        // Only single-digit results are padded and uppercased: 12 gives "0C", while 31 gives "1f"
        // unchanged.
        if (comando.length()==1) comando = "0"+comando.toUpperCase();
        return comando;
    }

    /**
     * Arithmetic is done on int before the result is stored in the double, so divisions truncate.
     * Unlisted PIDs give 0, and data_b is read only for 0x0C, 0x10 and 0x1F.
     */
    public double getValue( int pid, int data_a, int data_b) {
        double res = 0;
        int a = data_a;
        int b = data_b;

        switch (pid) {
            case 0x0C:
                // Engine speed is sent in quarter rpm: A=26, B=248 gives (6656+248)/4 = 1726.
                a=(a*256 + b)/4;
                res = a;
                break;
            case 0x0B:
            case 0x0D:
                res = a;
                break;
            case 0x11:
                // A=128 gives 12800/255 = 50, with the fraction dropped.
                a=(100*a)/255;
                res = a;
                break;
            case 0x1f:
                a=(a*256 + b);
                res = a;
                break;
            case 0x10:
                a=(a*256 + b)/100;
                res = a;
                break;
            case 0x0E:
                // The integer halving comes first: A=129 gives 64-64 = 0.
                a=(a/2)-64;
                res = a;
                break;
            case 0x0A:
                res = a*3;
                break;
            case 0x05:
                res = a-40;
                break;
            case 0x0F:
                res = a-40;
                break;
            case 0x04:
                res = a*100/255;
                break;
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
                // The result ranges from -100 (A=0) to 99 (A=255, since 12700/128 truncates).
                res = 100*(a-128)/128;
                break;
            default:
                res = 0; //error. pid erroneo
        }
        return res;
    }
}
