// Stand-in for the obfuscated BLE transfer library b.a.a.a, which no registry serves: the listener
// that the transfer reports to. Only the methods MainActivity overrides.
package b.a.a.a;

public interface b_2 {
    void a(String deviceAddress);

    void c(String deviceAddress);

    void e(String deviceAddress);

    void f(String deviceAddress);

    /** The link to the detector was lost, or no detector answered. */
    void g(String deviceAddress);

    /** One part of the transfer has arrived. */
    void a(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void a(String deviceAddress, int error, int errorType, String message);

    void j(String deviceAddress);

    /** The detector holds the whole transfer. */
    void i(String deviceAddress);

    /** Step 2: the detector's header, serial and extra info; step 1: installing. */
    void a(String header, String serial, String extraInfo, int step);
}
