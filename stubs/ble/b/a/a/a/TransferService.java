// Stand-in for the obfuscated BLE transfer library b.a.a.a: the service that carries a transfer
// out with the Detector stand-in in place of the radio, and reports to the listeners of e.
package b.a.a.a;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;

public class TransferService extends Service {
    /** The detector takes a database in parts of this many bytes. */
    static final int PART = 122880;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = intent.getStringExtra(d.ADDRESS);
        if (address == null || !address.equals(Detector.address)) {
            for (b_2 listener : e.listeners) listener.g(address);
        } else if (intent.getIntExtra(d.MODE, 0) == 0x01) {
            for (b_2 listener : e.listeners) listener.a(Detector.header, Detector.serial, Detector.extraInfo, 2);
        } else {
            byte[] data = intent.getByteArrayExtra(d.DATA);
            if (intent.getIntExtra(d.FROM_FILE, 0) == 0x01) {
                data = new byte[intent.getIntExtra(d.LENGTH, 0)];
                try (DataInputStream in = new DataInputStream(openFileInput("data_x"))) {
                    in.readFully(data);
                } catch (IOException ex) {
                    for (b_2 listener : e.listeners) listener.a(address, 0, 0, ex.toString());
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
            }
            int parts = (data.length + PART - 1) / PART;
            for (int part = 1; part <= parts; part++) {
                for (b_2 listener : e.listeners) listener.a(address, part * 100 / parts, 0f, 0f, part, parts);
            }
            for (b_2 listener : e.listeners) listener.a(address, null, null, 1);
            Detector.data = data;
            Detector.count = intent.getIntExtra(d.COUNT, 0);
            Detector.loadAddress = intent.getIntExtra(d.LOAD_ADDRESS, 0);
            Detector.dateStamp = intent.getIntExtra(d.DATE_STAMP, 0);
            for (b_2 listener : e.listeners) listener.i(address);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
