/*
 * activity stays null until start runs, so each test calls start first, unless it builds its own
 * activity as the no-Bluetooth test does.
 */
package org.belnelio.ppl_bletest;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.belnelio.ppl_bletest.dfu.DfuService;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher does, and pauses it after the test as Android would, so that
 * its transfer listener doesn't outlive the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    private ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start(boolean bluetoothOn) {
        // Set before setup, because resume checks it and asks to enable Bluetooth when it is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    @After
    public void pause() {
        // controller is null when start was never called.
        if (controller != null) controller.pause();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Plays Android's part for the transfer service that MainActivity started. */
    static void runService() {
        // Takes the next started service intent from the queue, so each runService consumes one
        // service start by MainActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1);
    }

    static void idle() {
        // Runs only what is due now; delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
