/*
 * Checks CameraRecord's two parsers: a $-separated record of key=value fields, mostly hex, with
 * some bare text fields, and a header of three strings cut down to plain letters and digits.
 */
package org.belnelio.ppl_bletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraRecordTest {
    private static String record(String typeName) {
        return "i=01$m=02$c=1F$a=true$l=46$w=80$h=40$v=false$g=03$x=00$n=0C$d=false$Elite$r=07$p=02"
                + "$f=true$notes$x=10$y=20$c=true$comment$" + typeName;
    }

    @Test
    public void aRecordReadsHexFieldsFlagsAndTypeNames() {
        CameraRecord camera = new CameraRecord();
        assertFalse(camera.parseRecord(record("4ZERO DONGLE")).hasError);
        assertEquals(0x1F, camera.code);
        assertEquals(0x80, camera.width);
        assertEquals(0x0C, camera.count);
        assertEquals(7, camera.roadNumberCode);
        assertTrue(camera.active);
        assertFalse(camera.verified);
        assertEquals("notes", camera.notes);
        assertEquals(2, camera.cameraType);
        // The same object is parsed again, so this shows only that cameraType is 2 afterwards,
        // whether the old value was kept or the unknown name set it.
        camera.parseRecord(record("UNKNOWN"));
        assertEquals(2, camera.cameraType);

        // A record cut off after two fields is an error.
        assertTrue(camera.parseRecord("i=01$m=02").hasError);
    }

    @Test
    public void theHeaderKeepsItsFirstWordAndTheSerialItsDigits() {
        CameraRecord camera = new CameraRecord();
        // The model loses its dash, its é and every word after the first; the serial keeps only
        // its digits, and the extra info keeps its letters and digits.
        assertFalse(camera.parseHeader("PPL-2\u00e900 v2", "12a3 4", "SN 47\u00fc11").hasError);
        assertEquals("PPL200", camera.name);
        assertEquals("PPL200", camera.displayName);
        assertEquals("1234", camera.serialNumber);
        assertEquals("SN4711", camera.extraInfo);
        camera.parseHeader("XEBT9", "1", "2");
        assertEquals("4ZERO ELITE", camera.displayName);
        assertTrue(camera.parseHeader(null, "1", "2").hasError);
    }
}
