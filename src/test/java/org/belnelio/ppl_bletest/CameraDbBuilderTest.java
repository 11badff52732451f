/*
 * Checks CameraDbBuilder on plain data: one input line decoded and packed into ten bytes, a
 * database laid out as count, records and padding, and the URL built from the selected regions.
 */
package org.belnelio.ppl_bletest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class CameraDbBuilderTest {
    /** 51°30'36"N 0°7'39"W, direction 3, type 1, 30 with unit 1: key 255 - 36 = 219. */
    static final String LONDON = "141,168,189,136,132,255,212,180,216,218,219,189,218,A4 Cromwell Road";

    @Test
    public void aLineDecodesToItsCameraAndPacksToTenBytes() {
        CameraDbBuilder.EncodedCamera camera = new CameraDbBuilder.EncodedCamera();
        camera.parseLine(LONDON);
        assertEquals(51.51, camera.signedLatitude, 1e-9);
        assertEquals(0.1275, camera.signedLongitude, 1e-9);
        assertEquals(0, camera.latNegative);
        assertEquals(1, camera.lonNegative);
        assertEquals(3, camera.camDirection);
        assertEquals(1, camera.locationType);
        assertEquals(30, camera.speedLimit);
        assertEquals(0, camera.speedUnitFlag);
        // The first four bytes, 0x08FB8380 read big-endian, shifted right by 5 and masked to 20
        // bits, give 515100, the latitude in 1e-4 degrees.
        assertArrayEquals(new byte[] {8, -5, -125, -128, 2, 125, -90, 48, -1, -1}, camera.encoded);
    }

    @Test
    public void theDatabaseIsAnXoredCountThenCamerasPaddedToWholeKilobytes() {
        CameraDbBuilder db = new CameraDbBuilder();
        assertFalse(db.buildDatabase(Collections.nCopies(103, LONDON).toArray(new String[0])).hasError);
        assertEquals(2048, db.data.length); // 4 + 103 * 10 = 1034
        // The count 103 is stored as the four big-endian bytes 0, 0, 0, 0x67, each XORed with
        // 0x39; the fifth byte, 8, starts the first camera.
        assertArrayEquals(new byte[] {0x39, 0x39, 0x39, 0x67 ^ 0x39, 8}, Arrays.copyOf(db.data, 5));
        // Byte 1033 is the last byte of the final camera record; bytes 1034 through 2047 are
        // padding filled with 0xA7.
        assertEquals((byte) 0xFF, db.data[1033]);
        assertEquals((byte) 0xA7, db.data[1034]);
        assertEquals((byte) 0xA7, db.data[2047]);

        byte[] before = db.data;
        ParseResult shortLine = db.buildDatabase(new String[] {"141,168,189"});
        assertTrue(shortLine.hasError);
        // A failing build keeps the previous data array, the very same object, not a copy.
        assertSame(before, db.data);
    }

    @Test
    public void theUrlNamesRegionZeroAsItIsAndTheOthersPlusOne() {
        CameraDbBuilder db = new CameraDbBuilder();
        db.regionSelected[0] = true;
        db.regionSelected[3] = true;
        db.buildUrl("SN4711");
        // Regions 0 and 3 appear as c=0,4; z must be 32 lowercase hex characters, and the serial
        // passes through unchanged.
        assertTrue(db.url, db.url.matches(
                "http://www\\.camera-service\\.example/4ZeroCheck\\.cfm\\?s=SN4711&z=[0-9a-f]{32}&vh=0&c=0,4"));
    }
}
