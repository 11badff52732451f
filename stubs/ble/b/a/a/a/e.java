// Stand-in for the obfuscated BLE transfer library b.a.a.a: where listeners register for the
// transfer's reports.
package b.a.a.a;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class e {
    static final List<b_2> listeners = new CopyOnWriteArrayList<>();

    public static void a(Context context, b_2 listener) {
        listeners.add(listener);
    }

    public static void b(Context context, b_2 listener) {
        listeners.remove(listener);
    }
}
