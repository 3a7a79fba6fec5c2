/*
 * Checks computeCrc16 on "123456789" against the CRC-16/CCITT-FALSE check value 0x29B1, calling
 * initTables first.
 */
package com.fenvono.usb_printportlibs.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrcTablesTest {

    @Test
    public void crc16IsCcittFalseAfterInitTables() {
        CrcTables.initTables();
        short[] data = CrcTables.toUnsignedShorts("123456789".getBytes());
        assertEquals((short) 0x29B1, CrcTables.computeCrc16(data, data.length));
    }
}
