/*
 * Checks MainActivity outside the device flow: the start state, a missing adapter, the back
 * dialog, the enable request, and the buttons that open the device list and the guide. Most tests
 * start through RunningApp, which turns Bluetooth on or off first; the no-Bluetooth test builds
 * its own activity and stops after create.
 */
package org.belnelio.ppl_bletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends RunningApp {

    @Test
    public void startShowsConnectAndTheStepOneGuide() {
        start(true);
        Button connect = activity.findViewById(R.id.Button_Connect);
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals("Connect", connect.getText().toString());
        assertEquals(activity.getString(R.string.Step1_enter_the_mode), text(R.id.textView_guide));
    }

    @Test
    public void withoutBluetoothItSaysSoAndCloses() {
        // Robolectric resets this static shadow state between tests, so the other tests still have
        // an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, so the toast and the finish must both happen there.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backAsksToConfirmAndYesCloses() {
        start(true);
        // Back opens a confirm dialog instead of finishing; the activity finishes only after the
        // dialog's positive button.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.popup_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectAsksToTurnBluetoothOnAndRefusingCloses() {
        start(false);
        // With Bluetooth off, onResume has already asked to enable it; taking that request here
        // leaves the next one to be the button's.
        shadowOf(activity).getNextStartedActivityForResult(); // the request of onResume
        activity.findViewById(R.id.Button_Connect).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // A cancelled enable request makes MainActivity finish.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectWithBluetoothOnOpensTheDeviceList() {
        start(true);
        activity.findViewById(R.id.Button_Connect).performClick();
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoOpensTheGuidePictures() {
        start(true);
        activity.findViewById(R.id.Button_Info).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Info.class.getName(), info.getComponent().getClassName());
        // Built from the very intent that MainActivity started.
        Activity_Info screen = Robolectric.buildActivity(Activity_Info.class, info).setup().get();
        Gallery gallery = screen.findViewById(R.id.gallery);
        // There are five pictures; position 4, the last, shows guide_image_1, and getView with a
        // null convertView returns an ImageView.
        assertEquals(5, gallery.getAdapter().getCount());
        assertEquals(R.drawable.guide_image_1, shadowOf(((android.widget.ImageView)
                gallery.getAdapter().getView(4, null, gallery)).getDrawable()).getCreatedFromResId());
    }
}
