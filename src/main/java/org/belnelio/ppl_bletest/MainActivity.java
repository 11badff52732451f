/*
 * Runs a single-screen update flow driven by one button whose meaning comes from `state`, which
 * only setConnectButtonState changes. Tapping Connect opens DeviceListActivity. The chosen address
 * goes into a new dfuController, which receives the activity and DfuService.class. When
 * dfuListener gets a step-2 callback, it parses header data into cameraRecord and opens
 * DatabaseDialogFragment. Pressing OK there runs SerialCheckTask, which queries the server and
 * fills cameraDbBuilder, after which Download sends cameraDbBuilder.data through the controller.
 * Views, the progress dialog, cameraRecord and cameraDbBuilder are static, so every instance and
 * the static fragment share them.
 */
package org.belnelio.ppl_bletest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.a.e;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.belnelio.ppl_bletest.dfu.DfuService;

public class MainActivity extends AppCompatActivity {

    /**
     * Static view references, assigned in initViews, so they point at the views of whichever
     * activity instance last ran it.
     */
    private static TextView guideText, progressValueText, modelNameText, serialNumberText;
    private static ImageView bluetoothIcon;
    private static ImageButton infoButton;
    private static Button connectButton;

    /**
     * Created only when a device is picked in onActivityResult; startSerialCheck and the listener
     * callbacks call show/hide on it, so they rely on a device having been selected first.
     */
    private static ProgressDialog progressDialog;
    /**
     * onBackPressed compares this with 0x14; at its starting value of 0x15 a back press shows the
     * exit confirmation instead.
     */
    private static int homeMode = 0x15;
    private static BluetoothDevice remoteDevice = null;
    private static BluetoothAdapter bluetoothAdapter = null;
    /**
     * REQUEST_SELECT_DEVICE and REQUEST_PERMISSION_ACCESS_COARSE_LOCATION are both 1 without
     * clashing, because one comes back through onActivityResult and the other through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	/**
	 * Counts progress callbacks since the last Download tap; the progress callback turns it into a
	 * percentage.
	 */
	private static int progressCounter = 0;
	/**
	 * Holds the address of the last device picked; it is null until the first selection.
	 */
	private static String deviceAddress = null;
	/**
	 * Shared with the static DatabaseDialogFragment, which reads regionNames and writes
	 * regionSelected on cameraDbBuilder.
	 */
	private static CameraRecord cameraRecord = new CameraRecord();
	private static CameraDbBuilder cameraDbBuilder = new CameraDbBuilder();
	
	/**
	 * This initializer runs when the activity is constructed, using deviceAddress as it is then
	 * (null on first launch). onActivityResult and the Download branch therefore rebuild the
	 * controller before using it.
	 */
	public b.a.a.a.d dfuController = new b.a.a.a.d(deviceAddress).a("test").a(false);
	
	/**
	 * payloadBuffer is allocated and filled in onActivityResult; offset starts at 0 and is passed
	 * along with it.
	 */
	byte[] payloadBuffer;
	int bufferSize = 0, offset = 0;

    private ProgressBar progressBar;
	
	/**
	 * Set to 4 before each controller setup and passed as the first argument of a(updateMode,
	 * fileUri, filePath).
	 */
	private int updateMode = 0;
	private String filePath, altFileName;
	private Uri fileUri, altFileUri;
	
	/**
	 * These are final fields initialized with constants, so they are constant variables and can
	 * serve as case labels in the switches below. state starts at stateConnect.
	 */
	public final int stateConnect = 0;
	public final int stateDownload = 1;
	public final int stateSelectDb = 2;
	public final int stateClose = 3;
	public final int stateRegister = 4;
	public int state = stateConnect;

    /**
     * Stores newState before touching the button, so the next tap reaches the matching branch of
     * onClickConnect. A value outside 0–4 still updates visibility and enabled but leaves the
     * label as it was.
     */
    private void setConnectButtonState(boolean isVisible, int newState, boolean isEnabled) {
        state = newState;
        if (isVisible) {
            connectButton.setVisibility(View.VISIBLE);
        } else {
            connectButton.setVisibility(View.INVISIBLE);
        }
        connectButton.setEnabled(isEnabled);

        switch (newState) {
            case (stateConnect):
                connectButton.setText(R.string.connect);
                break;
            case (stateDownload):
                connectButton.setText(R.string.Download);
                break;
            case (stateSelectDb):
                connectButton.setText(R.string.Select_DB);
                break;
            case (stateClose):
                connectButton.setText(R.string.drawer_close);
                break;
            case (stateRegister):
                connectButton.setText(R.string.register);
                break;
        }
    }

    /**
     * The colour is parsed only when isColoured is true; otherwise the view keeps its previous
     * text colour. The shown callers pass "#FFEB3B" for errors and "#000000" for normal text.
     */
    public void setStatusText(TextView textComponent, String textValue, Boolean isVisible, Boolean isColoured, String colour) {
        textComponent.setText(textValue);
        if (isVisible) {
            textComponent.setVisibility(View.VISIBLE);
        } else {
            textComponent.setVisibility(View.INVISIBLE);
        }
        if (isColoured) {
            textComponent.setTextColor(Color.parseColor(colour));
        }
    }

    /**
     * Turning the icon off only swaps the drawable and leaves visibility alone, which is why
     * initViews hides it in a separate step.
     */
    public void setBluetoothIcon(Boolean isOn){//블루투스 아이콘 토글 함수
        if(isOn){
            bluetoothIcon.setBackgroundResource(R.drawable.ic_bluetooth_white_36dp);
            bluetoothIcon.setVisibility(View.VISIBLE);
        }else{
            bluetoothIcon.setBackgroundResource(R.drawable.ic_bluetooth_disabled_white_36dp);
        }
    }

    /**
     * Called by the database dialog's buttons. OK (true) shows the progress dialog and starts the
     * server check. Cancel (false) skips the check and sets the button to Select DB so the dialog
     * can be reopened.
     */
    public void startSerialCheck(Boolean isStart) {
        if (isStart) {
            progressDialog.show();
            (new SerialCheckTask()).execute();
        } else {
            setConnectButtonState(true, stateSelectDb, true);
        }
    }

    /**
     * Makes three GET requests one after another on a background thread and records the outcome in
     * result. onPostExecute reads result on the UI thread after doInBackground returns.
     */
    private class SerialCheckTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * A fresh ParseResult per task. buildDatabase may replace it with the object it returns.
         */
        private ParseResult result = new ParseResult();
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            HttpURLConnection conn = null;
            // The first URL is built from the serial stored in cameraRecord.extraInfo and then
            // read back from cameraDbBuilder.url.
            cameraDbBuilder.buildUrl(cameraRecord.extraInfo);
            try {
                URL url = new URL(cameraDbBuilder.url);
                conn = (HttpURLConnection) url.openConnection();
                // Both connecting and reading give up after 5 seconds. The resulting exception
                // lands in the catch below.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.connect();
                int resp = conn.getResponseCode();
                if (resp == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies the body in chunks of up to 1024 bytes until read signals end of
                    // stream.
                    while ((len = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    byte[] byteArray = baos.toByteArray();
                    // Decodes the bytes with the platform default charset.
                    String respString = new String(byteArray);

                    // A body that mentions "Serial" is treated as a server message rather than
                    // data. Both recognised outcomes produce a message containing "Serial", which
                    // onPostExecute turns into the register prompt. A body with "Serial" but
                    // neither word leaves result untouched.
                    if (respString.contains("Serial")) {
                        if (respString.contains("recognised")) {
                            result.hasError = true;
                            result.errorMessage = "Serial recognised";
                        } else if (respString.contains("enabled")) {
                            result.hasError = true;
                            result.errorMessage = "Serial enabled";
                        }
                    } else {
                        // Otherwise each CRLF-separated line is one record, and buildDatabase's
                        // ParseResult replaces result.
                        String[] records = respString.split("\r\n");
                        result = cameraDbBuilder.buildDatabase(records);
                    }
                } else {
                    // A non-200 reply becomes an error such as "HTTP 404". The following requests
                    // still run.
                    result.hasError = true;
                    result.errorMessage = "HTTP " + resp;
                }

                //Read product info
                String OSVersion = Build.VERSION.RELEASE;
                // Product info is requested by cameraRecord.name whatever the first request
                // returned.
                String uri = "http://203.0.113.10/ppl_products/info/" + cameraRecord.name;
                url = new URL(uri);
                // The previous connection is closed before the variable is reassigned, so only the
                // current one is left for the finally block.
                conn.disconnect();
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.connect();
                resp = conn.getResponseCode();
                if (resp == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    byte[] byteArray = baos.toByteArray();
                    String respString = new String(byteArray);

                    // The body is Base64 text. Malformed input makes Base64.decode throw
                    // IllegalArgumentException, which the catch records as the error.
                    String decodedString = new String(Base64.decode(respString, Base64.DEFAULT));
                    cameraRecord.parseRecord(decodedString);
                }

                //Read Firmware
                uri = "http://203.0.113.10/ppl_products_firmware/info/" + cameraRecord.name + "/_and_" + OSVersion;
                url = new URL(uri);
                conn.disconnect();
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.connect();
                resp = conn.getResponseCode();
                if (resp == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    byte[] byteArray = baos.toByteArray();
                    String respString = new String(byteArray);
                    String decodedString = new String(Base64.decode(respString, Base64.DEFAULT));
                }

            } catch (Exception e) {
                // Any exception (bad URL, timeout, I/O, bad Base64) replaces whatever error
                // message was set earlier with e.toString().
                result.hasError = true;
                result.errorMessage = e.toString();
            } finally {
                // Runs on every exit path, so the most recent connection is always released.
                if (conn != null) conn.disconnect();
            }
            // The returned value is ignored; the outcome travels in result.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer value) {
            if (result.hasError) {
                // Only messages containing "Serial" move the button to Register. Other errors are
                // shown in yellow and leave the button in its current state.
                if (result.errorMessage.contains("Serial")) {
                    setStatusText(guideText,getString(R.string.register_error), true, true, "#FFEB3B");
                    setConnectButtonState(true, stateRegister, true);
                    progressDialog.hide();
                } else {
                    setStatusText(guideText, result.errorMessage, true, true, "#FFEB3B");
                    progressDialog.hide();
                }

                result.hasError = false;
            } else {
                // With no error the download step is offered, shown in black text.
                setStatusText(guideText,getString(R.string.Please_select_download_button), true, false, "#000000");
                setConnectButtonState(true, stateDownload, true);
                progressDialog.hide();
            }
        }
    }

    /**
     * Puts the screen into its starting state: button on Connect, info button and Bluetooth icon
     * hidden, text views emptied and the guide text blinking.
     */
    public void initViews(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        connectButton = findViewById(R.id.Button_Connect);
        infoButton = findViewById(R.id.Button_Info);
        infoButton.setVisibility(View.INVISIBLE);
        setConnectButtonState(true,stateConnect,true);

        guideText = findViewById(R.id.textView_guide);
        progressValueText = findViewById(R.id.textView_progress_val);
        modelNameText = findViewById(R.id.textView_modelName);
        serialNumberText = findViewById(R.id.textView_modelSN);

        bluetoothIcon = findViewById(R.id.ImageView_Bluetooth);
        setBluetoothIcon(false);
        bluetoothIcon.setVisibility(View.INVISIBLE);

        setStatusText(guideText,getString(R.string.Step1_enter_the_mode),true,false,"#000000");
        setStatusText(progressValueText,getString(R.string.empty),true,false,"#000000");
        setStatusText(modelNameText,getString(R.string.empty),true,false,"#000000");
        setStatusText(serialNumberText,getString(R.string.empty),true,false,"#000000");

        // Alpha goes from 0 to 1 over 2000 ms and then reverses, so the guide fades in and out
        // every 4 seconds indefinitely.
        Animation blink = new AlphaAnimation(0.0f, 1.0f);
        blink.setDuration(2000);
        blink.setStartOffset(20);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        guideText.startAnimation(blink);


        // The circular progress bar starts visible at 0 and is reset again on each Connect tap.
        progressBar = findViewById(R.id.progressbar_circular);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    infoButton.setEnabled(false);
                    // The address comes from the BluetoothDevice.EXTRA_DEVICE string extra that
                    // DeviceListActivity returns.
                    deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = data.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

                    // The dialog cannot be cancelled, so it stays until a listener callback (g or
                    // step 2 of the header callback) hides it.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.Please_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Rebuilt so that the controller carries the address just selected rather than
                    // the one present when the field was initialized.
                    dfuController = new b.a.a.a.d(deviceAddress).a("test").a(false);

                    updateMode = 4;

                    // updateMode was set to 4 just above, so this block always runs on this path.
                    if (updateMode != 0) {
                        // Allocates 51200 bytes, every one set to 0x17, and passes them together
                        // with offset and the other fixed arguments.
                        bufferSize = 51200;
                        payloadBuffer = new byte[bufferSize];
                        for (int i = 0; i < payloadBuffer.length; i++) {
                            payloadBuffer[i] = 0x17;
                        }

                        dfuController.a(payloadBuffer, bufferSize, 0x1E000, offset, 0x01, 0, 0, payloadBuffer, 0, 0);
                        dfuController.a(updateMode, fileUri, filePath).a(altFileUri, altFileName);
                    }

                    // This call comes after all the configuration calls on dfuController.
                    dfuController.a(this, DfuService.class);
                }
                break;

            case REQUEST_ENABLE_BT:
                // Declining to enable Bluetooth closes the activity. Accepting does nothing
                // further, and the user taps Connect again.
                if (resultCode != Activity.RESULT_OK) {
                    Log.d("BleUpdater", "BT not enabled");
                    finish();
                }
                break;
            default:
                Log.e("BleUpdater", "wrong request code");
                break;
        }
    }

    /**
     * Clears the region selections off the UI thread, then shows the selection dialog on the UI
     * thread.
     */
    private class DatabaseDialogTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer ... params) {

            cameraDbBuilder.clearSelections();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer value) {
            FragmentManager manager = getSupportFragmentManager();
            DatabaseDialogFragment dialog = new DatabaseDialogFragment();
            dialog.show(manager, "StreetStorm");
            // The button shows Connect while the dialog is open; OK or Cancel then moves it on
            // through SerialCheckTask or startSerialCheck(false).
            setConnectButtonState(true, stateConnect, true);
        }
    }

    @Override
    public void onBackPressed() {

        // With homeMode at 0x14, back sends the user to the home screen and leaves this activity
        // alive; otherwise it asks before finishing.
        if(homeMode == 0x14) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else{
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.popup_title)
                    .setMessage(R.string.popup_message)
                    .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .setNegativeButton(R.string.popup_no, null)
                    .show();
        }
    }
    /**
     * Routes the single button's tap to the branch matching the current state.
     */
    public void onClickConnect(View view) {
        switch(state) {
            case stateConnect:
                progressBar.setProgress(0);
                // If Bluetooth is off, the user is asked to enable it instead of being sent to the
                // device list; the answer arrives as REQUEST_ENABLE_BT.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBleIntent, REQUEST_ENABLE_BT);
                }else{
                    final Intent scanIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(scanIntent, REQUEST_SELECT_DEVICE);
                }
                break;
            case stateDownload:
                // Disables the button so a second tap cannot start another transfer, and restarts
                // progress counting at 0.
                setConnectButtonState(true,stateDownload,false);
                guideText.setText(getString(R.string.Step3_downloading));
                updateMode = 4;
                progressCounter = 0;
                dfuController = new b.a.a.a.d(deviceAddress).a("test").a(false);
                // Data larger than 504000 bytes goes through the private file "data_x": the
                // controller gets a one-byte array plus the real length and a final flag of 0x01.
                // Smaller data is passed directly with length 0 and flag 0. For example, 600000
                // bytes take the file path and 400000 bytes do not.
                if (cameraDbBuilder.data.length > 504000) {
                    // Large databases are handed over through the private file "data_x"
                    try (FileOutputStream fos = openFileOutput("data_x", Context.MODE_PRIVATE)) {
                        fos.write(cameraDbBuilder.data);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatusText(guideText, e.toString(), true, true, "#FFEB3B");
                        setConnectButtonState(true, stateDownload, true);
                        break;
                    }

                    byte dummy[] = new byte[1];
                    dfuController.a(dummy, cameraDbBuilder.count, 0x1E000, cameraDbBuilder.dateStamp, 0x00, 0, cameraDbBuilder.count, dummy, cameraDbBuilder.data.length, 0x01);
                } else {
                    dfuController.a(cameraDbBuilder.data, cameraDbBuilder.count, 0x1E000, cameraDbBuilder.dateStamp, 0x00, 0, cameraDbBuilder.count, new byte[2], 0, 0);
                }

                dfuController.a(updateMode, fileUri, filePath).a(altFileUri, altFileName);
                dfuController.a(this, DfuService.class);
                break;
            case stateSelectDb:
                // Does what DatabaseDialogTask does, but synchronously and without resetting the
                // button.
                cameraDbBuilder.clearSelections();
                FragmentManager selectDbManager = getSupportFragmentManager();
                DatabaseDialogFragment dialog = new DatabaseDialogFragment();
                dialog.show(selectDbManager, "StreetStorm");
                break;
            case stateClose:
                // Ends the whole process rather than just this activity.
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case stateRegister:
                // Copies the serial from cameraRecord.extraInfo to the clipboard, shows it in a
                // centred toast and opens the registration page in a browser.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Serial Number", cameraRecord.extraInfo);
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(this, "Copied the Serial Number to Clipboard: " + cameraRecord.extraInfo, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Intent launchRegister = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.registration.example/RegisterTrap.cfm"));
                startActivity(launchRegister);
                break;
        }
    }

    public void onClickInfo(View view) {
        Intent launchInfo = new Intent(getApplicationContext(), Activity_Info.class);
        startActivity(launchInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location is requested on every launch; onRequestPermissionsResult handles the
        // answer.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_ACCESS_COARSE_LOCATION);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }else{
            initViews();
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @SuppressLint("ValidFragment")
    public static class DatabaseDialogFragment extends DialogFragment {
        /**
         * Captures cameraDbBuilder.regionNames when the fragment is constructed. Checkbox indexes
         * match positions in this array and in regionSelected.
         */
        String[] databaseNames = cameraDbBuilder.regionNames;
        ArrayList< String > selectedNames;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Recreated for every dialog. Passing null as the checked states starts every box
            // unchecked, which matches the clearSelections call made before the dialog is shown.
            selectedNames = new ArrayList<>();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.title_dialog);
            builder.setTitle(getString(R.string.Please_select_database)).setMultiChoiceItems(databaseNames, null, new DialogInterface.OnMultiChoiceClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked){
                    if (isChecked) {
                        selectedNames.add(databaseNames[which]);
                        // regionSelected[which] mirrors the checkbox at the same index. This is
                        // what SerialCheckTask's database build sees afterward.
                        cameraDbBuilder.regionSelected[which] = true;
                    } else  {
                        // Unchecking clears the flag only if the name is in the list. With
                        // duplicate names, indexOf removes the first occurrence.
                        if (selectedNames.contains(databaseNames[which])) {
                            selectedNames.remove(selectedNames.indexOf(databaseNames[which]));
                            cameraDbBuilder.regionSelected[which] = false;
                        }
                    }
                }
            }).setPositiveButton("OK", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    ((MainActivity)getActivity()).startSerialCheck(true);
                    dialog.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    ((MainActivity)getActivity()).startSerialCheck(false);
                    dialog.dismiss();
                }
            });

            return builder.create();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_COARSE_LOCATION: {
                // Both outcomes return without changing anything, so the flow continues whether or
                // not the permission was granted.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listener passed to e.a in onResume and e.b in onPause. Its a, c, e and f callbacks taking
     * only an address do nothing.
     */
    private final b.a.a.a.b_2 dfuListener = new b.a.a.a.c() {
        @Override
        public void a(String deviceAddress) {
        }

        @Override
        public void c(String deviceAddress) {
        }

        @Override
        public void e(String deviceAddress) {
        }

        @Override
        public void f(String deviceAddress) {
        }

        @Override
        public void g(String deviceAddress) {
            // Shows the connection error and releases the waiting dialog, leaving the button as it
            // was.
            guideText.setText(getString(R.string.connectiond_error));
            progressDialog.hide();

        }

        @Override
        public void a(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
                if (cameraDbBuilder.data != null) {
                    if (cameraDbBuilder.data.length % 122880 != 0) {
                        progressBar.setProgress(progressCounter * 100 / (cameraDbBuilder.data.length / 122880 + 1));
                    } else {
                        progressBar.setProgress(progressCounter * 100 / (cameraDbBuilder.data.length / 122880));
                    }
                    progressCounter++;

                    guideText.setText(getString(R.string.Step3_downloading));
                }
            }
        }

        @Override
        public void a(String deviceAddress, int error, int errorType, String message) {
            // After a 200 ms delay, cancels the notification with id 283.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void j(String deviceAddress) {
            // Same delayed cancellation as the error callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void i(String deviceAddress) {
            // Cancels the same notification at once, reports completion, fills the bar and
            // switches the button to Close.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancel(283);
            setStatusText(guideText,getString(R.string.Download_complete), true, false, "#000000");
            progressBar.setProgress(100);
            setConnectButtonState(true,stateClose,true);
        }

        @Override
        public void a(String header, String serial, String extraInfo, int step) {
            if(step == 1){
                setStatusText(guideText,getString(R.string.Installing), true, false, "#000000");
            }else if (step == 2) {

                try {
                    // A parse error is rethrown so that it and any runtime failure in the steps
                    // below all end up in one catch.
                    ParseResult headerResult = cameraRecord.parseHeader(header, serial, extraInfo);
                    if (headerResult.hasError) throw new IllegalArgumentException(headerResult.errorMessage);
                    setBluetoothIcon(true);

                    // The model name and serial come from the cameraRecord fields that parseHeader
                    // just set.
                    setStatusText(modelNameText,"Model : " + cameraRecord.displayName, true, false, "#000000");
                    setStatusText(serialNumberText,"SN : " + cameraRecord.extraInfo, true, false, "#000000");

                    // The notification is cancelled after 100 ms; the database dialog opens after
                    // 200 ms, once the progress dialog has been hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(283);
                        }
                    }, 100);

                    progressDialog.hide();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new DatabaseDialogTask().execute();
                        }
                    }, 200);

                } catch (Exception e) {
                    // Any failure leaves the model and serial text unchanged and reports a
                    // connection error.
                    progressDialog.hide();
                    guideText.setText(getString(R.string.connectiond_error));
                }
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        e.a(this, dfuListener);
        if (!bluetoothAdapter.isEnabled()) {
            Log.i("BleUpdater", "onResume - BT not enabled yet");
            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBleIntent, REQUEST_ENABLE_BT);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        e.b(this, dfuListener);
    }
}
