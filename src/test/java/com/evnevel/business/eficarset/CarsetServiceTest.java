/*
 * Deserialises the back office's orders 5002, 5003 and 5004 into CarsetService and checks how its
 * status field drives the renting document and the photo prefix. It needs only BackOffice data,
 * not a launched host or a Robolectric runner.
 */
package com.evnevel.business.eficarset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnevel.utils.common.Json;

import backoffice.BackOffice;

import org.junit.Test;

/** The rules of a transfer read from the back office's order JSON (its "services" items). */
public class CarsetServiceTest {

    @Test
    public void rentingDocumentAndPhotoMilestoneFollowTheStatus() {
        BackOffice.reset();
        CarsetService pickupActa = (CarsetService) Json.deserialize(BackOffice.carsetJson(5002), CarsetService.class);
        assertEquals("ACTA_RECOGIDA", pickupActa.getTipoActaRenting());
        assertEquals("START", pickupActa.getImageStatePrefix());
        assertFalse(pickupActa.tieneActaRenting());
        // Setting status to START makes order 5002's document count as present and moves the
        // prefix from START to END.
        pickupActa.status = "START";
        assertTrue(pickupActa.tieneActaRenting());
        assertEquals("END", pickupActa.getImageStatePrefix());

        CarsetService deliveryActa = (CarsetService) Json.deserialize(BackOffice.carsetJson(5004), CarsetService.class);
        assertTrue(deliveryActa.tieneActaRenting());
        // Order 5004 goes the other way: the document is present before START and absent after it.
        deliveryActa.status = "START";
        assertFalse(deliveryActa.tieneActaRenting());
        assertEquals(7, deliveryActa.getNumFotosObligatorias());
        assertFalse(((CarsetService) Json.deserialize(BackOffice.carsetJson(5003), CarsetService.class)).tieneActaRenting());
    }
}
