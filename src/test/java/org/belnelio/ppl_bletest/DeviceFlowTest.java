/*
 * Each test drives MainActivity from a picked device to a finished transfer. AsyncTask work waits
 * in a paused executor and started service intents are run by hand, so every step happens only
 * when a helper releases it. The helpers nest: pickDevice delivers a device and runs the service,
 * readDevice adds the delayed replies and the background tasks and returns the region dialog, and
 * chooseRegions confirms regions and runs the work that follows. MainActivity's private static
 * state is read by reflection.
 */
package org.belnelio.ppl_bletest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import b.a.a.a.Detector;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.CameraServer;

/** Read the device, choose regions, check the serial, build the database and send it. */
public class DeviceFlowTest extends RunningApp {
    private static final String ADDRESS = "00:11:22:33:44:55", SERIAL = "SN4711";
    private final PausedExecutorService background = new PausedExecutorService();
    private CameraServer server;

    @Before
    public void startServer() throws IOException {
        // This must be set before start creates the activity, so that any background work waits
        // for runTasks.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Each test gets a fresh server; a test that needs a known serial registers it, and
        // stopServer stops the server even when the test fails.
        server = CameraServer.start();
        start(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void runTasks() {
        // Background work runs first, then the main looper, so the results the tasks post back to
        // the UI thread are handled as well.
        background.runAll();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    /** The device at ADDRESS comes back from DeviceListActivity, and the transfer service runs. */
    private void pickDevice() {
        // Request code 1, with the extras as DeviceListActivity sets them: the address as a String
        // under EXTRA_DEVICE.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ADDRESS).putExtra(BluetoothDevice.EXTRA_NAME, "EBT1"));
        runService();
    }

    private AlertDialog readDevice(String header) {
        // The detector at ADDRESS answers with this header, the serial 0042 and SERIAL as extra
        // info; the screen shows the extra info after SN.
        Detector.play(ADDRESS, header, "0042", SERIAL);
        pickDevice();
        // idle runs only work that is due now; advancing 200 ms lets delayed posts run before the
        // tasks do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        runTasks();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void chooseRegions(int... regions) {
        AlertDialog dialog = readDevice("EBT1 v2");
        // Each index is a position in the region list, from 0 to 8.
        for (int region : regions) shadowOf(dialog).clickOnItem(region);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming queues background work, which only runTasks carries out.
        runTasks();
    }

    private String connectText() {
        return text(R.id.Button_Connect);
    }

    @Test
    public void readingTheDeviceShowsModelAndSerialThenTheRegionDialog() {
        AlertDialog dialog = readDevice("EBT-1 v2");
        assertEquals("Model : 4ZERO ELITE", text(R.id.textView_modelName));
        assertEquals("SN : " + SERIAL, text(R.id.textView_modelSN));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageView_Bluetooth).getVisibility());
        assertTrue(dialog.isShowing());
        // Nine regions are offered, which are the indices 0 to 8 that chooseRegions accepts.
        assertEquals(9, dialog.getListView().getCount());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After a cancel the button reads Select DB, and pressing it opens a new region dialog
        // instead of reusing the old one.
        assertEquals("Select DB", connectText());
        activity.findViewById(R.id.Button_Connect).performClick();
        idle();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnregisteredSerialGetsTheRegisterErrorAndRegisterOpensThePage() {
        chooseRegions(0);
        TextView guide = activity.findViewById(R.id.textView_guide);
        assertEquals(activity.getString(R.string.register_error), guide.getText().toString());
        assertEquals(Color.parseColor("#FFEB3B"), guide.getCurrentTextColor());
        assertEquals("Register", connectText());

        // Register puts SERIAL, the extra info, on the clipboard and starts a VIEW intent for the
        // registration page.
        activity.findViewById(R.id.Button_Connect).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SERIAL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://www.registration.example/RegisterTrap.cfm"), page.getData());
    }

    @Test
    public void aRegisteredSerialGetsTheChosenRegionsCamerasNorthToSouthAndTheProductRecord() throws Exception {
        server.register(SERIAL);
        chooseRegions(0, 8);
        assertEquals("Download", connectText());
        CameraDbBuilder db = field("cameraDbBuilder");
        assertEquals(3, db.count);
        int[] latitudes = new int[3]; // 1e-4 degrees, in the 20 bits above bit 5 of each first word
        for (int i = 0; i < 3; i++) {
            // Records start at byte 4 and are ten bytes apart; the word is built big-endian from
            // each record's first four bytes.
            int word = (db.data[4 + 10 * i] & 0xFF) << 24 | (db.data[5 + 10 * i] & 0xFF) << 16
                    | (db.data[6 + 10 * i] & 0xFF) << 8 | (db.data[7 + 10 * i] & 0xFF);
            latitudes[i] = word >>> 5 & 0xFFFFF;
        }
        assertArrayEquals(new int[] {533361, 515100, 488566}, latitudes); // Dublin, London, Paris
        CameraRecord record = field("cameraRecord");
        assertEquals(0x1F, record.code);
        assertEquals("Windscreen mount", record.notes);
        assertEquals(5, record.cameraType);
    }

    @Test
    public void downloadSendsTheDatabaseToTheDetectorAndCloseEndsTheApp() throws Exception {
        server.register(SERIAL);
        chooseRegions(0, 8);
        CameraDbBuilder db = field("cameraDbBuilder");
        // The button now reads Download; its click starts the transfer service, which runService
        // then runs.
        activity.findViewById(R.id.Button_Connect).performClick();
        runService();
        assertArrayEquals(db.data, Detector.data);
        assertEquals(3, Detector.count);
        assertEquals(0x1E000, Detector.loadAddress);
        assertEquals(db.dateStamp, Detector.dateStamp);
        assertEquals(activity.getString(R.string.Download_complete), text(R.id.textView_guide));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressbar_circular)).getProgress());
        assertEquals("Close", connectText());

        System.setSecurityManager(new SecurityManager() { // stops System.exit to see that Close calls it
            // An empty checkPermission grants everything else, so only exiting is refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.Button_Connect).performClick();
            fail("Close did not end the app");
        } catch (IllegalStateException clicked) {
            // The SecurityException thrown by System.exit(0) arrives here wrapped twice by the
            // click path, hence the two getCause calls.
            assertEquals("exit 0", clicked.getCause().getCause().getMessage());
        } finally {
            // The manager is removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void aDatabaseOver504000BytesArrivesWholeThroughDataX() throws Exception {
        server.register(SERIAL);
        chooseRegions(0);
        CameraDbBuilder db = field("cameraDbBuilder");
        // 50500 records of 10 bytes plus the 4-byte count make 505004 bytes before padding; the
        // detector must still receive every byte and the full count.
        db.buildDatabase(Collections.nCopies(50500, db.inputRecords[0]).toArray(new String[0]));
        assertTrue(db.data.length > 504000);
        activity.findViewById(R.id.Button_Connect).performClick();
        runService();
        assertArrayEquals(db.data, Detector.data);
        assertEquals(50500, Detector.count);
    }

    @Test
    public void noDetectorOrAnUnreadableHeaderShowsTheConnectionErrorAndEndsTheWait() throws Exception {
        // The detector answers only at another address, so the picked ADDRESS gets no answer.
        Detector.play("66:77:88:99:AA:BB", "EBT1", "0042", SERIAL);
        pickDevice();
        assertEquals(activity.getString(R.string.connectiond_error), text(R.id.textView_guide));
        assertFalse(((ProgressDialog) field("progressDialog")).isShowing());

        ((TextView) activity.findViewById(R.id.textView_guide)).setText("");
        Detector.play(ADDRESS, null, "0042", SERIAL); // a detector that reports no model
        // The guide was cleared beforehand, so the error seen next must come from this second
        // attempt.
        pickDevice();
        assertEquals(activity.getString(R.string.connectiond_error), text(R.id.textView_guide));
        assertFalse(((ProgressDialog) field("progressDialog")).isShowing());
    }

    @Test
    public void anUnreachableCameraServiceShowsTheErrorAndEndsTheWait() throws Exception {
        // The server is stopped before the regions are chosen, so the query after confirming fails
        // with a ConnectException, whose text the guide shows.
        server.stop();
        chooseRegions(0);
        assertTrue(text(R.id.textView_guide).contains("ConnectException"));
        assertFalse(((ProgressDialog) field("progressDialog")).isShowing());
        assertEquals("Connect", connectText());
    }
}
