// Stand-in for the speed-camera detector at the far end of the BLE link: one device, set up by
// whoever plays it (a test, the start), that keeps the last database it was sent.
package b.a.a.a;

public final class Detector {
    public static String address, header, serial, extraInfo;
    public static byte[] data;
    public static int count, loadAddress, dateStamp;

    public static void play(String address, String header, String serial, String extraInfo) {
        Detector.address = address;
        Detector.header = header;
        Detector.serial = serial;
        Detector.extraInfo = extraInfo;
        data = null;
    }
}
