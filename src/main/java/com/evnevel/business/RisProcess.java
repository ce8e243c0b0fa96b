/*
 * Holds a decision graph for handling a vehicle breakdown and records the route a user takes
 * through it. The constructor fills allSteps with Step nodes, either the larger expert table or
 * the smaller basic one, and each node's next array lists the ids of the nodes that may follow it.
 * A run starts with initilize, which resets the history in process to the root node; addStep then
 * appends a node chosen by id, and insertStep cuts the history back to a given position before
 * appending, which lets a caller rewind. Each history entry is a ProcessStep pairing the node with
 * the time it was recorded and any text the caller supplied. getIndex maps a node id to its list
 * position, getStepIndex finds where an id first appears in the history, and getDiagnosticStep
 * picks the first node with a given type code.
 */
package com.evnevel.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RisProcess 
{
	/**
	 * Catalogue of every node, filled once by the constructor. Lookups by id scan it in order and
	 * stop at the first match, so a node's list position and its id are separate things: ids 0 to
	 * 50 sit at positions 0 to 50 in both modes, but in expert mode id 101 sits at position 51.
	 */
	public List<Step>allSteps = null;
	/**
	 * Route taken so far, oldest first. initilize clears it and adds the root, addStep appends,
	 * and insertStep removes everything from a position onward and then appends. It starts empty,
	 * so getStepIndex returns -1 for every id until something is recorded.
	 */
	public List<ProcessStep> process = null;
	public long diagnosticSeconds = 0;
	public long risProcessSeconds = 0;
	public String diagnoticResult = "";
	/**
	 * Both branches add the node with id 0 first, and initilize relies on that when it reads
	 * position 0 as the root. Ids within each table are distinct; because getIndex returns the
	 * first match, a repeated id would hide the later node.
	 */
	public RisProcess( boolean expert_mode)
	{
		process = new ArrayList<ProcessStep>();
		allSteps = new ArrayList<Step>();
		if ( expert_mode )
		{
			// Root of the expert table. Its next ids lead to category nodes (1 to 5, then 68, 83,
			// 500, 111, 123, 133, 146 and 157). Ten of those categories then offer a menu of fault
			// subtypes, such as 201 to 209 under node 4.
			allSteps.add(new Step( 0 , "Seleccione el tipo de avería:", "Inicio del proceso de RIS, Avería:" , "NI" , new int[]{1,2,3,4,5,68,83,500,111,123,133,146,157}));
			allSteps.add(new Step( 1 , "Otros", "Indique causa:" , "NQ" , new int[]{47}));
			allSteps.add(new Step( 2 , "Avería de llaves", "" , "NC" , new int[]{301,302,303,304,305,306,307,308,309}));
			allSteps.add(new Step( 3 , "Falta Combustible", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 4 , "Neumático", "Indique la acción realizada" , "NC" , new int[]{201,202,203,204,205,206,207,208,209}));
			allSteps.add(new Step( 5 , "Batería", "" , "NC" , new int[]{14}));
			allSteps.add(new Step( 6 , "Indique Causa:", "" , "NQ" , new int[]{}));
			allSteps.add(new Step( 7 , "Reparado", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 8 , "No reparado", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			// Nodes 9 and 10 are the only ones typed F1 and F2. Their next arrays are empty, so
			// once one of them is recorded the graph offers no further choice.
			allSteps.add(new Step( 9 , "Al pulsar siguiente, el servicio cambiará al estado finalizado", "El proceso terminó en reparación" , "F1" , new int[]{}));
			allSteps.add(new Step( 10 , "Al pulsar siguiente, el servicio cambiará al estado trasladando", "El proceso terminó en traslado" , "F2" , new int[]{}));
			allSteps.add(new Step( 11 , "Reparado/sustituido", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 12 , "No se dispone de medios", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 13 , "Motor o problema eléctrico", "Necesario realizar diagnosis ¿El asegurado autoriza?" , "NC" , new int[]{23,24}));
			allSteps.add(new Step( 14 , "Realice analisis de batería si dispone de analizador", "¿Cual fué el resultado del análisis?" , "NC" , new int[]{15,16,17}));
			allSteps.add(new Step( 15 , "Problema en batería", "Indique la acción realizada" , "NC" , new int[]{101,102,103,104,105,106,107,108,109}));
			allSteps.add(new Step( 16 , "Problema de Arranque", "" , "NC" , new int[]{21}));
			allSteps.add(new Step( 17 , "Problema de Alternador", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 18 , "Batería no sustituida", "Indique causa" , "NC" , new int[]{44,45,46,50}));
			allSteps.add(new Step( 19 , "Batería sustituida", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 20 , "Indique causa:", "" , "NC" , new int[]{}));
			allSteps.add(new Step( 21 , "Use el arrancador, pero se recomienda ir al taller para la reparación", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 22 , "Solicitud de diagnosis al asegurado.", "Fin del proceso de RIS" , "NC" , new int[]{23,24}));
			allSteps.add(new Step( 23 , "El asegurado autoriza la diagnosis", "¿Se ha localizado el conector de diagnosis?" , "NC" , new int[]{26,27}));
			allSteps.add(new Step( 24 , "El asegurado no autoriza la diagnosis", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 25 , "Ubicación del conector de diagnosis", "" , "NC" , new int[]{26,27}));
			// Nodes 26 and 28 both carry type D1 and share the successors 29, 30 and 31.
			// getDiagnosticStep("D1") returns 26 because it comes first in the list.
			allSteps.add(new Step( 26 , "Sí, realizar diagnosis", "Diagnosis de motor" , "D1" , new int[]{29,30,31}));
			allSteps.add(new Step( 27 , "No se localiza el conector o conector diferente", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 28 , "Realizar Diagnosis", "" , "D1" , new int[]{29,30,31}));
			// Types D2 to D8 label nodes 29 to 33, 41 and 42 on the diagnosis branch. Each code
			// sits on exactly one node, so getDiagnosticStep finds a single node for each of them.
			allSteps.add(new Step( 29 , "DalleVan no conecta, pulse en Diagnosis para volver a intentarlo.", "DalleVan no conecta, pulse en Diagnosis para volver a intentarlo." , "D2" , new int[]{10}));
			allSteps.add(new Step( 30 , "DalleVan conecta y no detecta avería, pulse en Diagnosis para volver a intentarlo.", "DalleVan conecta y no detecta avería, pulse en Diagnosis para volver a intentarlo." , "D3" , new int[]{10}));
			allSteps.add(new Step( 31 , "DalleVan conecta y detecta avería", "" , "D4" , new int[]{32,33}));
			allSteps.add(new Step( 32 , "Reparable in-situ", "Reparable in-situ, ¿realizó la reparación?" , "D5" , new int[]{34,35}));
			allSteps.add(new Step( 33 , "No reparable in-situ", "" , "D6" , new int[]{41,42}));
			allSteps.add(new Step( 34 , "Reparo", "¿Tiene coste la reparación?" , "NC" , new int[]{36,37}));
			allSteps.add(new Step( 35 , "No reparo", "" , "NC" , new int[]{39,40}));
			allSteps.add(new Step( 36 , "Con coste", "" , "NC" , new int[]{38}));
			allSteps.add(new Step( 37 , "Sin coste", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 38 , "Introduzca una valoración", "" , "NQ" , new int[]{9}));
			allSteps.add(new Step( 39 , "Falta de medios", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 40 , "Falta conocimiento", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 41 , "La avería impide la marcha", "Fin del proceso de RIS" , "D7" , new int[]{10}));
			allSteps.add(new Step( 42 , "La avería no impide la marcha", "" , "D8" , new int[]{43}));
			allSteps.add(new Step( 43 , "Se puede continuar pero se recomienda ir al taller", "¿Que acción desea realizar?" , "NC" , new int[]{48,49}));
			allSteps.add(new Step( 44 , "Asegurado no compra", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 45 , "No se dispone de batería", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 46 , "No es posible la sustitución", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 47 , "¿Fué posible la reparación?", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 48 , "Trasladar", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 49 , "Finalizar", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 50 , "Batería recargada", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			// From here on, id and position diverge: this node, id 101, is at position 51.
			// addStep(101, ...) resolves the id through getIndex, but insertStep and getStep would
			// need 51.
			allSteps.add(new Step( 101 , "Batería descargada", "¿Fué sustituida la batería?" , "NC" , new int[]{18,19}));
			allSteps.add(new Step( 102 , "Batería comunicada", "¿Fué sustituida la batería?" , "NC" , new int[]{18,19}));
			allSteps.add(new Step( 103 , "Batería rota", "¿Fué sustituida la batería?" , "NC" , new int[]{18,19}));
			allSteps.add(new Step( 104 , "Bornes/terminales", "¿Fué sustituida la batería?" , "NC" , new int[]{18,19}));
			allSteps.add(new Step( 105 , "CarsetService de batería", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 106 , "CarsetService de batería en garantía", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 107 , "Nivel electrólito", "¿Fué sustituida la batería?" , "NC" , new int[]{18,19}));
			allSteps.add(new Step( 108 , "Bateria suelta", "¿Fué sustituida la batería?" , "NC" , new int[]{18,19}));
			allSteps.add(new Step( 109 , "Desconocida", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 201 , "Sustituir una rueda", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 202 , "Dos ruedas o mas pinchadas", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 203 , "Neumático deshinchado", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 204 , "Sin rueda de repuesto", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 205 , "Reparar pinchazo (kit reparación vehículo cliente)", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 206 , "Reparar pinchazo (kit AEX)", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 207 , "Tornillos de seguridad", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 208 , "Ruedas robadas", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 209 , "Montaje KIT ruedas robadas", "" , "NC" , new int[]{11,12}));
			// Id 68 is added after the 200 block, so the table is not sorted by id; in expert mode
			// getIndex(68) returns 69. Nothing in this class depends on order beyond the
			// first-match lookups.
			allSteps.add(new Step( 68 , "Avería de frenos", "" , "NC" , new int[]{212,213,210,211,214}));
			allSteps.add(new Step( 212 , "Pastillas/discos de freno", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 213 , "Latiguillo de freno", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 210 , "Frenos clavados", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 211 , "Falta de líquido de freno", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 214 , "Freno de estacionamiento", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 301 , "Abrir puertas", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 302 , "Cerrar puertas", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 303 , "Pérdida de llaves", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 304 , "Llaves dentro del vehículo", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 305 , "Llaves rotas", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 306 , "Código de llave/inmobilizador", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 307 , "Inhibidores de frecuencia externos", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 308 , "Clausor/bombín", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 309 , "Mando a distancia", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 83 , "Avería de alimentación", "" , "NC" , new int[]{401,402,403,404,405,406,407,408,409,410,411,412,413,414,415,416,417,418,419}));
			// Most subtypes in the fuel, ignition, electrical, engine, cooling and transmission
			// blocks offer 169 or 170. Both of those nodes are defined at the end of this table.
			allSteps.add(new Step( 401 , "Ahogado", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 402 , "Bomba de combustible", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 403 , "Bomba inyectora", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 404 , "Cable acelerador", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 405 , "Calentadores", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 406 , "Carburador/carburación", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 407 , "Catalizador", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 408 , "Combustible equivocado", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 409 , "Electroválvula", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 410 , "Filtro de aire", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 411 , "Filtro de combustible", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 412 , "Inyección", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 413 , "Pérdida de combustible", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 414 , "Purgar circuito", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 415 , "Sin combustible", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 416 , "Toma de aire", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 417 , "Válvula EGR", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 418 , "Combustible congelado", "" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 419 , "Tubos de combustible", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 500 , "Avería de encendido", "" , "NC" , new int[]{501,502,503,504,505,506,507}));
			allSteps.add(new Step( 501 , "Módulo encendido electrónico", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 502 , "Captadores", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 503 , "Bujías", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 504 , "Cables de bujía", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 505 , "Bobina", "¿Desea realizar diagnosis?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 506 , "Cortacorriente", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 507 , "Mojado/humedad", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 111 , "Avería de instalación eléctrica", "" , "NC" , new int[]{601,602,603,604,605,606,607,608,609,610,611}));
			allSteps.add(new Step( 601 , "Alternador", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 602 , "Motor de arranque", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 603 , "Cables de masa", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 604 , "Fusibles", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 605 , "Bombillas/iluminación", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 606 , "Alarma", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 607 , "Correa de servicio (alternador)", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 608 , "Instalación eléctrica", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 609 , "Fallo eléctrico", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 610 , "Relés", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 611 , "Interruptor de impacto", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 123 , "Averías de motor", "" , "NC" , new int[]{701,702,703,704,705,706,707,708,709}));
			allSteps.add(new Step( 701 , "Correa de distribución", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 702 , "Turbo", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 703 , "Motor roto", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 704 , "Cárter", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 705 , "Sin aceite/nivel de aceite", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 706 , "Entrada de agua por admisión", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 707 , "Ruidos no diagnosticables", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 708 , "Pérdida de tapón de aceite", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 709 , "Sin compresión", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 133 , "Averías de refrigeración", "" , "NC" , new int[]{801,802,803,804,805,806,807,808,809,810,811,812}));
			allSteps.add(new Step( 801 , "Bomba de agua", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 802 , "Bombona de expansión", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 803 , "Junta de culata", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 804 , "Manguito", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 805 , "Pérdida de agua", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 806 , "Radiador del motor", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 807 , "Radiador de calefacción", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 808 , "Termocontacto", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 809 , "Termostato", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 810 , "Tubería de presión", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 811 , "Ventilador", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 812 , "Correa de servicio (refrigeración)", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 146 , "Averías de transmisión", "" , "NC" , new int[]{901,902,903,904,905,906,907,908,909,910}));
			allSteps.add(new Step( 901 , "Embrague", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 902 , "Cable de embrague", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 903 , "Purgar embrague (hidraulico)", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 904 , "Bomba /bombín embrague", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 905 , "Caja de cambios", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 906 , "Palanca de cambios", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 907 , "Varillaje", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 908 , "Palier/arbol cardánico", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 909 , "Diferencial", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 910 , "Flectores", "¿Desea realizar diagnosis?" , "NC" , new int[]{169,170}));
			allSteps.add(new Step( 157 , "Averías diversas", "" , "NC" , new int[]{1001,1002,1003,1004,1005,1006,1007,1008,1009,1010,1011}));
			allSteps.add(new Step( 1001 , "Abrir capó", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1002 , "Accidente", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1003 , "Barra antirrobo bloqueada", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1004 , "Intento de robo", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1005 , "Limpiaparabrisas", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1006 , "Subir ventanillas", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1007 , "Cubrecárter suelto", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1008 , "Tubo de escape", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1009 , "Techo corredizo/capota", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1010 , "Tapón de combustible bloqueado", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 1011 , "Suspensión", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			// Node 169 rejoins the pair 7 and 8. Node 170 rejoins the authorization pair 23 and
			// 24, and from there the shared diagnosis chain that starts at 26.
			allSteps.add(new Step( 169 , "No realizar diagnosis", "¿Fué posible la reparación?" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 170 , "Realizar diagnosis", "¿El asegurado autoriza?" , "NC" , new int[]{23,24}));
		
			
		}
		else //modo basico
		{
			// The basic root lists 13 between 3 and 4, so the engine or electrical branch goes
			// straight to the authorization question without a subtype menu.
			allSteps.add(new Step( 0 , "Seleccione el tipo de avería:", "Inicio del proceso de RIS, Avería:" , "NI" , new int[]{1,2,3,13,4,5}));
			allSteps.add(new Step( 1 , "Otros", "Indique causa:" , "NQ" , new int[]{47}));
			// Basic categories go directly to outcome pairs: 2 and 3 go to 7 and 8, and 4 goes to
			// 11 and 12. They do not pass through the subtype menus of the expert table.
			allSteps.add(new Step( 2 , "Llaves dentro", "" , "NC", new int[]{7,8}));
			allSteps.add(new Step( 3 , "Falta Combustible", "" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 4 , "Neumático", "" , "NC" , new int[]{11,12}));
			allSteps.add(new Step( 5 , "Batería", "" , "NC" , new int[]{14}));
			allSteps.add(new Step( 6 , "Indique Causa:", "" , "NQ" , new int[]{}));
			allSteps.add(new Step( 7 , "Reparado", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 8 , "No reparado", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 9 , "Al pulsar siguiente, el servicio cambiará al estado finalizado", "El proceso terminó en reparación" , "F1" , new int[]{}));
			allSteps.add(new Step( 10 , "Al pulsar siguiente, el servicio cambiará al estado trasladando", "El proceso terminó en traslado" , "F2" , new int[]{}));
			allSteps.add(new Step( 11 , "Reparado/sustituido", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 12 , "No se dispone de medios", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 13 , "Motor o problema eléctrico", "Necesario realizar diagnosis ¿El asegurado autoriza?" , "NC" , new int[]{23,24}));
			allSteps.add(new Step( 14 , "Realice analisis de batería si dispone de analizador", "¿Cual fué el resultado del análisis?" , "NC" , new int[]{15,16,17}));
			// Here 15 leads straight to 18 and 19, whereas the expert table first asks for one of
			// 101 to 109.
			allSteps.add(new Step( 15 , "Problema en batería", "¿Fué sustituida la batería?" , "NC" , new int[]{18,19}));
			allSteps.add(new Step( 16 , "Problema de Arranque", "" , "NC" , new int[]{21}));
			allSteps.add(new Step( 17 , "Problema de Alternador", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 18 , "Batería no sustituida", "Indique causa" , "NC" , new int[]{44,45,46,50}));
			allSteps.add(new Step( 19 , "Batería sustituida", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 20 , "Indique causa:", "" , "NC" , new int[]{}));
			allSteps.add(new Step( 21 , "Use el arrancador, pero se recomienda ir al taller para la reparación", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 22 , "Solicitud de diagnosis al asegurado.", "Fin del proceso de RIS" , "NC" , new int[]{23,24}));
			allSteps.add(new Step( 23 , "Autoriza", "¿Se ha localizado el conector de diagnosis?" , "NC" , new int[]{26,27}));
			allSteps.add(new Step( 24 , "No autoriza", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 25 , "Ubicación del conector de diagnosis", "" , "NC" , new int[]{26,27}));
			allSteps.add(new Step( 26 , "Sí, realizar diagnosis", "Diagnosis de motor" , "D1" , new int[]{29,30,31}));
			allSteps.add(new Step( 27 , "No se localiza el conector o conector diferente", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 28 , "Realizar Diagnosis", "" , "D1" , new int[]{29,30,31}));
			allSteps.add(new Step( 29 , "DalleVan no conecta, pulse en Diagnosis para volver a intentarlo.", "DalleVan no conecta, pulse en Diagnosis para volver a intentarlo." , "D2" , new int[]{10}));
			allSteps.add(new Step( 30 , "DalleVan conecta y no detecta avería, pulse en Diagnosis para volver a intentarlo.", "DalleVan conecta y no detecta avería, pulse en Diagnosis para volver a intentarlo." , "D3" , new int[]{10}));
			allSteps.add(new Step( 31 , "DalleVan conecta y detecta avería", "" , "D4" , new int[]{32,33}));
			allSteps.add(new Step( 32 , "Reparable in-situ", "Reparable in-situ, ¿realizó la reparación?" , "D5" , new int[]{34,35}));
			allSteps.add(new Step( 33 , "No reparable in-situ", "" , "D6" , new int[]{41,42}));
			allSteps.add(new Step( 34 , "Reparo", "¿Tiene coste la reparación?" , "NC" , new int[]{36,37}));
			allSteps.add(new Step( 35 , "No reparo", "" , "NC" , new int[]{39,40}));
			allSteps.add(new Step( 36 , "Con coste", "" , "NC" , new int[]{38}));
			allSteps.add(new Step( 37 , "Sin coste", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 38 , "Introduzca una valoración", "" , "NQ" , new int[]{9}));
			allSteps.add(new Step( 39 , "Falta de medios", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 40 , "Falta conocimiento", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 41 , "La avería impide la marcha", "Fin del proceso de RIS" , "D7" , new int[]{10}));
			allSteps.add(new Step( 42 , "La avería no impide la marcha", "" , "D8" , new int[]{43}));
			allSteps.add(new Step( 43 , "Se puede continuar pero se recomienda ir al taller", "¿Que acción desea realizar?" , "NC" , new int[]{48,49}));
			allSteps.add(new Step( 44 , "Asegurado no compra", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 45 , "No se dispone de batería", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 46 , "No es posible la sustitución", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			allSteps.add(new Step( 47 , "¿Fué posible la reparación?", "" , "NC" , new int[]{7,8}));
			allSteps.add(new Step( 48 , "Trasladar", "Fin del proceso de RIS" , "NC" , new int[]{10}));
			// Basic ids run from 0 to 50 in order, so in this mode every id equals its list
			// position, and an id can be passed directly as insertStep's step argument.
			allSteps.add(new Step( 49, "Finalizar", "Fin del proceso de RIS" , "NC" , new int[]{9}));
			allSteps.add(new Step( 50 , "Batería recargada", "Fin del proceso de RIS" , "NC" , new int[]{9}));
		
			
		}
		
		
		
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing RisProcess. The constructor
	 * above supplies one implicitly when it builds the tables.
	 */
	public class Step
	{
		/**
		 * Stores the given next array reference as it is. The tables pass a fresh array literal
		 * for each node, so no two nodes share one.
		 */
		public Step( int id, String text1, String text2, String type, int[] next )
		{
			this.id = id;
			this.text1 = text1;
			this.text2 = text2;
			this.type = type;
			this.next = next;
		}
		public int id = 0;
		/**
		 * In the tables, text1 reads as the label of the choice and text2 as the message or
		 * question shown after it. text2 is empty on many nodes.
		 */
		public String text1 = "";
		public String text2 = "";
		/**
		 * Type code that getDiagnosticStep compares with equals. The tables use NI for the root,
		 * NQ on nodes 1, 6 and 38, D1 to D8 on the diagnosis branch, F1 and F2 on nodes 9 and 10,
		 * and NC on every other node.
		 */
		public String type = "";
		/**
		 * Successor ids, not positions: pass each one through getIndex, or through addStep, to
		 * reach the node. An empty array, as on nodes 9 and 10, offers no successor.
		 */
		public int[] next = null;
	}
	/**
	 * One recorded entry of the route. It holds the catalogue node itself, the Date when it was
	 * added and the caller's text, which is empty when initilize adds the entry.
	 */
	public class ProcessStep
	{
		public ProcessStep( Step step, Date time, String text )
		{
			this.step= step;this.time = time;this.text = text;
		}
		public Step step = null;
		public Date time = null;
		public String text = "";
	}

	
	/**
	 * Scans allSteps linearly, comparing each type code with equals, and returns the first match
	 * or null when no node has that code. Every node has a non-null type, so a null limit makes
	 * equals return false everywhere and the method returns null.
	 */
	public Step getDiagnosticStep( String limit)
	{
		for ( Step s : allSteps )
		{
			if ( s.type.equals(limit))
				return s;
		}

		return null;
	}
	/**
	 * Discards earlier entries and resets the route to a single entry: the node at position 0,
	 * which is id 0 in both tables, stamped with the current time and empty text. Call it before
	 * addStep if the route must begin at the root, because addStep appends to whatever is already
	 * recorded.
	 */
	public Step initilize()
	{
		process.clear();
		process.add(new ProcessStep(allSteps.get(0),new Date(),""));
		
		return allSteps.get(0);
	}
	
	/**
	 * Looks up the position of id, appends that node with the current time and addText, and
	 * returns the same node. An id missing from the table makes getIndex return -1, and
	 * allSteps.get(-1) then throws IndexOutOfBoundsException before anything is added. Adding the
	 * same id twice records two entries.
	 */
	public Step addStep( int id, String addText)
	{
		process.add(new ProcessStep(allSteps.get(getIndex(id)),new Date(),addText ));
		return allSteps.get(getIndex(id));
	}
	
	/**
	 * Access is by list position, not by id: in expert mode getStep(51) returns node 101. A
	 * position outside the list throws IndexOutOfBoundsException.
	 */
	public Step getStep( int index)
	{
		return allSteps.get(index);
	}
	/**
	 * Returns the position of the first node whose id matches, or -1 when none does. For example,
	 * in expert mode getIndex(101) is 51, and getIndex(68) is 69 because that node follows the 201
	 * to 209 block.
	 */
	public int getIndex(int id)
	{
		int index = 0;
		for ( Step s : allSteps )
		{
			if ( s.id == id ) return index;
			index++;
		}
		return -1;
	}
	/**
	 * Scans the recorded route and returns the position of the earliest entry for this node id, or
	 * -1 if the node was never recorded. Passing that position to insertStep as its id argument
	 * rewinds the route to just before that entry.
	 */
	public int getStepIndex(int id)
	{

		int index = 0;
		for ( ProcessStep s : process )
		{
			if ( s.step.id == id ) return index;
			index++;
		}
		
	return -1; 
		}
	
	
	/**
	 * Both int parameters are positions: step indexes allSteps and id indexes process. Entries
	 * from position id onward are removed, then the node at position step is appended with the
	 * current time and addText and returned. Example: with five entries, insertStep(14, 2, "x")
	 * keeps entries 0 and 1 and records node 14 as entry 2.
	 */
	public Step insertStep( int step, int id, String addText)
	{
		int indexA = id ;
		// Truncate the process list from position id onwards
		while ( indexA < process.size() )
		{
			// Removing at the same position on each pass works because later entries shift down;
			// the loop ends once the size equals indexA. If id is already at or past the end,
			// nothing is removed. A negative id makes remove throw IndexOutOfBoundsException.
			process.remove(indexA);
		}
		// No id lookup happens here, unlike addStep. A step position outside allSteps therefore
		// throws only after the history has already been cut.
		process.add(new ProcessStep(allSteps.get(step),new Date(),addText ));
		
		return allSteps.get(step);
	}

}
