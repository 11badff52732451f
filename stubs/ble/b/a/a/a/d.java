// Stand-in for the obfuscated BLE transfer library b.a.a.a: describes one transfer to the detector
// at an address and starts the service that carries it out.
package b.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class d {
    static final String ADDRESS = "address", DATA = "data", COUNT = "count", LOAD_ADDRESS = "loadAddress",
            DATE_STAMP = "dateStamp", MODE = "mode", LENGTH = "length", FROM_FILE = "fromFile";

    private final Intent transfer = new Intent();

    public d(String address) {
        transfer.putExtra(ADDRESS, address);
    }

    public d a(String name) {
        return this;
    }

    public d a(boolean keepBond) {
        return this;
    }

    /**
     * Mode 0x01 reads the detector's identity; mode 0x00 sends it data, or, when fromFile is
     * 0x01, the first length bytes of the app's private file data_x.
     */
    public void a(byte[] data, int count, int loadAddress, int dateStamp, int mode, int reserved, int records,
                  byte[] extra, int length, int fromFile) {
        transfer.putExtra(DATA, data).putExtra(COUNT, count).putExtra(LOAD_ADDRESS, loadAddress)
                .putExtra(DATE_STAMP, dateStamp).putExtra(MODE, mode).putExtra(LENGTH, length)
                .putExtra(FROM_FILE, fromFile);
    }

    public d a(int type, Uri uri, String path) {
        return this;
    }

    public d a(Uri uri, String name) {
        return this;
    }

    public void a(Context context, Class<? extends TransferService> service) {
        context.startService(new Intent(transfer).setClass(context, service));
    }
}
