/*
 * Checks that CarrierCode.getCarrierCode turns three SIM operator codes into DOCOMO, AU and
 * SOFTBANK, and that an empty code falls back to OTHER.
 */
package jp.garlaria;

import static org.junit.Assert.assertEquals;

import jp.garlaria.consts.CarrierCode;

import org.junit.Test;

public class PageTypeTest {

    @Test
    public void simOperatorsGiveTheirCarriers() {
        assertEquals(CarrierCode.DOCOMO, CarrierCode.getCarrierCode("44010"));
        assertEquals(CarrierCode.AU, CarrierCode.getCarrierCode("44051"));
        assertEquals(CarrierCode.SOFTBANK, CarrierCode.getCarrierCode("44020"));
        assertEquals(CarrierCode.OTHER, CarrierCode.getCarrierCode(""));
    }
}
