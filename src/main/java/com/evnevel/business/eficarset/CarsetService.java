/*
 * Models one service as read from JSON and filled in by the app: @SerializedName maps snake_case
 * keys onto fields, boxed numbers stay null when a key is missing, and checklist booleans default
 * to false. Nested form objects, the driver and the contract are created with each instance, so
 * callers can write into them without null checks. Helper methods derive state from status, the
 * services list and two transient report fields. Some of them unbox Integer fields or call equals
 * on status, so those values must be present first.
 */
package com.evnevel.business.eficarset;

import com.evnevel.business.eficarset.actas_renting.ActaContract;
import com.evnevel.business.eficarset.actas_renting.CarsetActaALD;
import com.evnevel.business.eficarset.actas_renting.CarsetActaAlphabet;
import com.evnevel.business.eficarset.actas_renting.CarsetActaArval;
import com.evnevel.business.eficarset.actas_renting.CarsetActaAthlon;
import com.evnevel.business.eficarset.actas_renting.CarsetActaLeaseplan;
import com.evnevel.business.eficarset.actas_renting.CarsetActaSabadell;
import com.evnevel.business.eficarset.actas_renting.LeaseplanCurrentDriver;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings({"unused", "NullableProblems"})
public class CarsetService {
	public String accesories;
	@SerializedName("amount_criteria")
	public Integer amountCriteria;
	@SerializedName("amount_services")
	public Integer amountServices;
	@SerializedName("amount_tariff")
	public Integer amountTariff;
	public boolean antena_charger;
	public boolean atp_certification;
	public boolean authorization_note;
	// Integer fields like this one stay null when the key is absent, unlike primitive booleans,
	// which read as false; code that unboxes them must check first.
	@SerializedName("borrado")
	public Integer borrado;
	public boolean car_carpet;
	public boolean car_jack;
	public boolean cd_charger;
	public boolean cia_renting_plate;
	@SerializedName("cif")
	public String cif;
	@SerializedName("client_name")
	public String client_name;
	public String color;
	@SerializedName("cp_destino")
	public String cp_destino;
	@SerializedName("cp_origen")
	public String cp_origen;
	// @Expose matters only when Gson is built to exclude unannotated fields; in that mode only
	// dateEnd, dateInit, id and status would be kept.
	@Expose
	@SerializedName("date_end")
	public String dateEnd;
	@Expose
	@SerializedName("date_init")
	public String dateInit;
	@SerializedName("delivery_report")
	public String delivery_report;
	@SerializedName("destination_contact_name")
	public String destinationContactName;
	@SerializedName("destination_contact_telephone")
	public String destinationContactTelephone;
	@SerializedName("destination_country")
	public String destinationCountry;
	@SerializedName("destination_direction")
	public String destinationDirection;
	@SerializedName("destination_locality")
	public String destinationLocality;
	@SerializedName("destination_subregion")
	public String destinationSubregion;
	public String destination_contact_email;
	// Fields without @SerializedName, such as dniConductor and dniReceptor, use their own field
	// name as the JSON key.
	public String dniConductor;
	public String dniReceptor;
	public boolean driver_licence;
	public boolean driver_technical_licence;
	public boolean entertaiment_manual;
	@SerializedName("estimated_date_end")
	public String estimatedDateEnd;
	@SerializedName("estimated_date_init")
	public String estimatedDateInit;
	@SerializedName("external_contributor_id")
	public Integer externalContributorId;
	@SerializedName("fotos")
	public Integer fotos;
	public boolean free_hand_kit;
	public boolean fuel_card;
	public boolean general_condition_insurance;
	public boolean guarantee;
	@SerializedName("huecos")
	public Integer huecos;
	@Expose
	@SerializedName("id")
	public Integer id;
	@SerializedName("id_carset")
	public Integer idCarset;
	@SerializedName("id_colaborador")
	public Integer idColaborador;
	@SerializedName("id_grua")
	public Integer idGrua;
	@SerializedName("id_huecos")
	public Integer idHuecos;
	public boolean insurance_certificate;
	public boolean key_not_steal;
	public boolean keyys;
	@SerializedName("km")
	public Integer km;

	public boolean leaseplanUsualDriver;
	public boolean lighter;
	public boolean lights_auxiliary;
	public boolean maintenance_book;
	public boolean management_justification;
	@SerializedName("manual")
	public Integer manual;
	@SerializedName("move_type")
	public String moveType;
	public boolean navigator;
	@SerializedName("number")
	public String number;
	// observaciones and observations are separate fields with separate keys; setting one does not
	// fill the other.
	public String observaciones;
	public String observations;
	@SerializedName("origin_contact_name")
	public String originContactName;
	@SerializedName("origin_contact_telephone")
	public String originContactTelephone;
	@SerializedName("origin_country")
	public String originCountry;
	@SerializedName("origin_direction")
	public String originDirection;
	@SerializedName("origin_locality")
	public String originLocality;
	@SerializedName("origin_subregion")
	public String originSubregion;
	public String others;
	// Gson skips transient fields by default, so both reports stay out of the JSON and start null.
	// isParteRecogidoHecho and isParteEntregadoHecho test them for null.
	public transient String parteEntregado;
	public transient String parteRecogido;
	@SerializedName("provider")
	public String provider;
	public boolean provisional_circulation_card;
	public boolean radio_charger;
	public boolean radio_manual;
	public String record;
	@SerializedName("remitente")
	public String remitente;
	public boolean road_asistance_conditions;
	public boolean second_keys;
	public boolean security_jacket;
	public boolean security_triangles;
	@SerializedName("service_parent")
	public Integer service_parent;
	// Estructura canvas del coche
	public SketchCanvasJSAction[] sketchCoche;
	// Firmas
	public SketchCanvasJSAction[] sketchFirma1;
	public SketchCanvasJSAction[] sketchFirma2;
	public String start_km;
	@Expose
	@SerializedName("status")
	public String status;
	@SerializedName("suborder_total")
	public Integer suborderTotal;
	public boolean tire_auxiliary;
	@SerializedName("type")
	public String type;
	@SerializedName("vehicle_brand")
	public String vehicleBrand;
	@SerializedName("vehicle_color")
	public String vehicleColor;
	@SerializedName("vehicle_model")
	public String vehicleModel;
	@SerializedName("vehicle_plate")
	public String vehiclePlate;
	@SerializedName("vehicle_starts")
	public Boolean vehicleStarts;
	@SerializedName("vehicle_status")
	public String vehicleStatus;
	@SerializedName("vehicle_type")
	public String vehicleType;
	public String vehicle_weight;
	public boolean window_tint_homologation;
	@SerializedName("x_destino")
	public Float xDestino;
	@SerializedName("x_origen")
	public Float xOrigen;
	@SerializedName("y_destino")
	public Float yDestino;
	@SerializedName("y_origen")
	public Float yOrigen;
	// This annotation maps message_suborder onto messageSuborder across the blank line. All three
	// lists stay null when their keys are absent.
	@SerializedName("message_suborder")
	
	public List<MessageSuborder> messageSuborder = null;
	@SerializedName("suborder_incidence")
	public List<SuborderIncidence> suborderIncidence = null;
	
	@SerializedName("services")
	public List<Service> services = null;
	
	// These nested objects are created with each instance, so they are never null right after
	// construction; an explicit JSON null or a later assignment can still replace them.
	public CarsetReturnReport return_report = new CarsetReturnReport();
	public CarsetActaArval arval_extras = new CarsetActaArval();
	public CarsetActaALD ald_form = new CarsetActaALD();
	public CarsetActaLeaseplan leaseplan_extras = new CarsetActaLeaseplan();
	public CarsetActaAlphabet alphabet_extras = new CarsetActaAlphabet();
	public CarsetActaSabadell sabadell_extras = new CarsetActaSabadell();
	public CarsetActaAthlon athlon_extras = new CarsetActaAthlon();
	public CarsetDriver driver = new CarsetDriver();
	public LeaseplanCurrentDriver leaseplan_current_driver = new LeaseplanCurrentDriver();

	public boolean isParteRecogidoHecho() {
		return this.parteRecogido != null;
	}

	public boolean isParteEntregadoHecho() {
		return this.parteEntregado != null;
	}

	// Unboxes fotos, so a service whose JSON lacked the fotos key throws NullPointerException
	// here.
	public int getNumFotosObligatorias() {
		return this.fotos;
	}

	public ActaContract contract = new ActaContract();

	// Returns true on the first service that matches the current status: ACTA_RECOGIDA counts when
	// status is START or END, and ACTA_ENTREGA only when it is END. For example, with one
	// ACTA_ENTREGA entry, status START gives false and END gives true. A null services list gives
	// false. The name is checked before status, so a null status throws only when some entry's
	// name matches one of the two.
	public boolean tieneActaRenting() {
        if (this.services != null) {
            for (Service service : this.services) {
                boolean tieneActaRecogida = service.getName().equals("ACTA_RECOGIDA") && (this.status.equals("START") || this.status.equals("END"));
                boolean tieneActaEntrega = service.getName().equals("ACTA_ENTREGA") && this.status.equals("END");
                if (tieneActaRecogida || tieneActaEntrega) {
                    return true;
                }
            }
        }
        return false;
	}
	
	// Unlike tieneActaRenting, this ignores status and returns the first ACTA_RECOGIDA or
	// ACTA_ENTREGA name in list order. With no match, or a null list, it returns the empty string.
	public String getTipoActaRenting() {
        if (this.services != null) {
            for (Service service : this.services) {
                if (service.getName().equals("ACTA_RECOGIDA") || service.getName().equals("ACTA_ENTREGA")) {
                    return service.getName();
                }
            }
        }
		return "";
	}

	/**
	 * @return prefijo de estado para las imágenes según el estado actual del servicio
	 */
	public String getImageStatePrefix() {
        // ACCEPTED gives START, START gives END, and any other status, such as END, is returned
        // unchanged; status must be non-null.
        if (this.status.equals("ACCEPTED")) {
            return "START";
        } else if (this.status.equals("START")) {
            return "END";
        } else {
            return this.status;
        }
	}
	
	public boolean isManualService() {
		// Comparing the Integer with 1 unboxes it, so a null manual throws NullPointerException
		// rather than returning false.
		return this.manual == 1;
	}

}
