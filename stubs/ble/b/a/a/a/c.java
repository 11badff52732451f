// Stand-in for the obfuscated BLE transfer library b.a.a.a: a listener with empty bodies.
package b.a.a.a;

public class c implements b_2 {
    public void a(String deviceAddress) {
    }

    public void c(String deviceAddress) {
    }

    public void e(String deviceAddress) {
    }

    public void f(String deviceAddress) {
    }

    public void g(String deviceAddress) {
    }

    public void a(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
    }

    public void a(String deviceAddress, int error, int errorType, String message) {
    }

    public void j(String deviceAddress) {
    }

    public void i(String deviceAddress) {
    }

    public void a(String header, String serial, String extraInfo, int step) {
    }
}
