/*
 * Startup screen that identifies the device, loads saved settings and a visual style, then asks
 * the server whether this device already has a user. onCreate fills the static fields in a fixed
 * order: deviceId, then sFile and storedSettings via preloadSaveData, then styles via
 * initializeViewDesign, then api, and only then calls checkUser, which needs all of them. A known
 * device goes to redirectToChat, while error code 102 reveals the registration block, whose button
 * calls registerUser. Most failures in checkUser show a timed message and retry after timeWait
 * milliseconds through repeaterCheckUser.
 */
package ru.mellalix.daftchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;

import org.json.JSONObject;

public class AuthActivity extends Activity {

    /**
     * Shared client created in onCreate before checkUser runs; checkUser and registerUser both
     * send their requests through it.
     */
    public static NNDAPI api;
    /**
     * The initial value is replaced in onCreate by the hardware serial or, when that equals
     * Build.UNKNOWN, by the ANDROID_ID setting; it is sent as the deviceId field of every request.
     */
    public static String deviceId = "ru.mellalix.daftchat:deviceId";
    /**
     * Resource ids returned by designViewStorage.getStyles for the saved design id, read at the
     * fixed positions used in initializeViewDesign.
     */
    public static int[] styles;
    /**
     * Settings file under the app's files directory, set by preloadSaveData before loadData reads
     * it; while it is null, loadData returns null.
     */
    public static File sFile = null;
    public static StorageData storedSettings = null;
    /**
     * Delay in milliseconds shared by every timer here: the retry, the greeting before the chat
     * screen, and the auto-hide of both message views.
     */
    public static int timeWait = 5000;
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

        /** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Set policy (for Main Thread)
            if (Build.VERSION.SDK_INT > 9) {
                // Lifts every StrictMode thread restriction for the UI thread, where onCreate
                // reads the settings file and checkUser and registerUser call api.executeRequest
                // synchronously.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // Must come before initializeViewDesign and checkUser, which look up views from this
            // layout.
            setContentView(R.layout.activity_auth);

            // Refresh deviceID (fall back to ANDROID_ID when the serial is unknown)
            deviceId = !Build.SERIAL.equals(Build.UNKNOWN) ? Build.SERIAL : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // 1. GET ALL SAVED DATA
            preloadSaveData(); // Load Data from stored file

            // Set interface style
            initializeViewDesign(storedSettings.getDesignView());

            // New API connection point
            api = new NNDAPI();

            // 4. CHECK USER
            checkUser();
        }

        /**
         * Check user for exist via API
         */
    private void checkUser() {
        // The preloader stays visible until a branch below hides it through hidePreLoader,
        // showError or showStickyMessage; on success redirectToChat shows it again.
        showPreLoader();

        // The connection check runs before any request is built; the retry then loops back here
        // every timeWait ms until a connection appears.
        if(!api.isOnline((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            showError(getResources().getString(R.string.error_no_connection));
            repeaterCheckUser();
        }
        else {
            try {
                // Data structure
                JSONObject sendData = new JSONObject();
                // The request body holds only the device id.
                sendData.put("deviceId", deviceId);

                // Make request
                JSONObject myLastResultData = api.executeRequest("checkUser", sendData);

                // Validation for data (isset data)
                if(myLastResultData.has("status")) {
                    // Expected message
                    if(myLastResultData.getString("status").equals("Error")) {
                        // Not Found
                        if(myLastResultData.getString("ErrorCode").equals("102")) {
                            // Hide Preloader
                            hidePreLoader();

                            // Show reg. field
                            findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                        }
                        // Incorrect packet
                        else if(myLastResultData.getString("ErrorCode").equals("101")) {
                            // Unlike the other failure branches, this one schedules no retry.
                            showError(getResources().getString(R.string.error_102));
                        }
                        else {
                            // Get error from API
                            showError(myLastResultData.getString("ErrorDescription"));
                            repeaterCheckUser();
                        }
                    }
                    else {
                        // No Error - redirect to chat
                        redirectToChat(myLastResultData.getString("userName"));
                    }
                }
                else {
                    // Send Repeater
                    showError(getResources().getString(R.string.error_no_answer));
                    repeaterCheckUser();
                }
            }
            catch (Exception e) {
                // Covers JSON errors such as a missing ErrorCode, ErrorDescription or userName
                // key, as well as anything executeRequest throws; the message is shown and the
                // check retried.
                showError(e.getMessage());
                repeaterCheckUser();
                e.printStackTrace();
            }
        }
    }

    private void repeaterCheckUser() {
        // Waits timeWait ms, ignoring the one-second ticks, then calls checkUser again; each
        // failed check schedules one new timer, so the chain continues until a branch that does
        // not retry.
        new CountDownTimer(timeWait, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Keeps checkUser and its findViewById calls from running after the activity was
                // destroyed while the timer was pending.
                if (!isDestroyed()) checkUser();
            }
        }.start();
    }

    /**
     * Register User - Button Control
     * @param view
     */
    public void registerUser(View view) {
        // Show Preloader
        showPreLoader();

        // Get user name
        EditText regField = (EditText) findViewById(R.id.regField);
        // The tapped view is unused; the name is taken from regField as typed, without trimming.
        String userName = regField.getText().toString();

        // Min length check
        if(userName.length() < 4 ) {
            // Local check: "abc" (length 3) is rejected here without a request, while "abcd" is
            // sent; the server can still reject it with code 103.
            showStickyMessage(getResources().getString(R.string.error_103));
        }
        else {
            // Hide reg. block
            findViewById(R.id.registerBlock).setVisibility(View.GONE);

            // The register block was hidden above, so every failure path below shows it again to
            // let the user try another name.
            try {
                // Data structure
                JSONObject sendData = new JSONObject();
                sendData.put("deviceId", deviceId);
                // The request body carries the device id and the chosen name.
                sendData.put("name", userName);

                // Make request
                JSONObject myLastResultData = api.executeRequest("registerUser", sendData);

                // Validation for data (isset data)
                if(myLastResultData.has("status")) {
                    // Expected message
                    if(myLastResultData.getString("status").equals("Error")) {
                        // User Exist
                        if(myLastResultData.getString("ErrorCode").equals("110")) {
                            // Show reg. field
                            findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                            showStickyMessage(getResources().getString(R.string.error_110));
                        }
                        // User Exist (in Hash)
                        else if(myLastResultData.getString("ErrorCode").equals("111")) {
                            // Show reg. field
                            findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                            showStickyMessage(getResources().getString(R.string.error_111));
                        }
                        // Name length error
                        else if(myLastResultData.getString("ErrorCode").equals("103")) {
                            // Show reg. field
                            findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                            showStickyMessage(getResources().getString(R.string.error_103));
                        }
                        // Incorrect packet
                        else if(myLastResultData.getString("ErrorCode").equals("101")) {
                            // Show reg. field
                            findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                            showStickyMessage(getResources().getString(R.string.error_102));
                        }
                        else {
                            // Show reg. field
                            findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                            showStickyMessage(myLastResultData.getString("ErrorDescription")); // Get error from API
                        }
                    }
                    else {
                        // No Error - redirect to chat
                        redirectToChat(userName);
                    }
                }
                else {
                    // Show reg. field
                    findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                    showStickyMessage(getResources().getString(R.string.error_no_answer));
                }
            }
            catch (Exception e) {
                // Show reg. field
                findViewById(R.id.registerBlock).setVisibility(View.VISIBLE);
                // Unlike the server-error branches, exceptions use the timed top error view rather
                // than the sticky message.
                showError(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Redirect to chat window
     * @param userName
     */
    private void redirectToChat(String userName) {
        // Show Preloader
        showPreLoader();

        // Greets the user by name for timeWait ms before the chat screen opens, with the preloader
        // still visible.
        TextView helloUserName = (TextView) findViewById(R.id.helloUserName);
        helloUserName.setText(userName);
        findViewById(R.id.helloBlock).setVisibility(View.VISIBLE);

        // Next action - Chat Window
        new CountDownTimer(timeWait, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Redirect
                Intent input = new Intent(getBaseContext(), ChatScreen.class);
                // The extra's key and value are both the device id string.
                input.putExtra(deviceId, deviceId);
                startActivity(input);
            }
        }.start();
    }

    /**
     * Design init function
     * @param designId
     */
    private void initializeViewDesign(int designId) {
        // Connect DESIGN MODULE
        designViewStorage dvs = new designViewStorage();
        // The designs are initialised before getStyles reads one by id.
        dvs.initDesigns();
        styles = dvs.getStyles(designId);

        // BG
        findViewById(R.id.BG).setBackgroundColor(getResources().getColor(styles[104]));

        // LOGO
        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setImageResource(styles[1]);

        // STICKY MESSAGE
        findViewById(R.id.stickyMessage).setBackgroundResource(styles[7]);

        // TEXT VIEWS (LOADING, ERROR ETC) and REGISTER BLOCK
        TextView loadText = (TextView) findViewById(R.id.loadingText);
        loadText.setTextColor(getResources().getColor(styles[109]));
        TextView errorText = (TextView) findViewById(R.id.errorMessage);
        errorText.setTextColor(getResources().getColor(styles[109]));
        TextView hText = (TextView) findViewById(R.id.hello);
        hText.setTextAppearance(getApplicationContext(), styles[4]);
        TextView hTextUser = (TextView) findViewById(R.id.helloUserName);
        hTextUser.setTextAppearance(getApplicationContext(), styles[5]);
        EditText regField = (EditText) findViewById(R.id.regField);
        regField.setTextColor(getResources().getColor(styles[111]));
        regField.setHintTextColor(getResources().getColor(styles[110]));
        Button regButton = (Button) findViewById(R.id.regButton);
        regButton.setBackgroundResource(styles[6]);
        regButton.setTextColor(getResources().getColor(styles[100]));
        TextView stickyText = (TextView) findViewById(R.id.stickyText);
        stickyText.setTextColor(getResources().getColor(styles[106]));
    }

    /**
     * Preload data from stored file
     */
    private void preloadSaveData() {
        // Resolves to the app files directory plus /settsStorage.dat and is kept in the static
        // sFile, which loadData reads.
        String sPath = getBaseContext().getFilesDir().getPath().toString()+"/settsStorage.dat";
        sFile = new File(sPath);

        storedSettings = (StorageData) this.loadData();
        // A missing or unreadable file makes loadData return null, so a default StorageData is
        // used; init runs on the loaded object and on the new one alike.
        if(storedSettings == null) {
            storedSettings = new StorageData();
        }

        storedSettings.init();
    }

    /**
     * Deserialises one object from sFile with Java serialization; each failure, including a
     * missing file, is printed and turned into a null return.
     */
    public Object loadData() {
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new FileInputStream(sFile));
            return ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Show top error block
     * @param errorMessage
     */
    private void showError(String errorMessage) {
        // Hide Preloader
        hidePreLoader();
        
        // The preloader is hidden first, then the message is shown for timeWait ms before the
        // timer hides it.
        TextView errorMessageView = (TextView) findViewById(R.id.errorMessage);
        errorMessageView.setText(errorMessage);
        errorMessageView.setVisibility(View.VISIBLE);

        new CountDownTimer(timeWait, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                findViewById(R.id.errorMessage).setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Show Sticky Message
     * @param errorMessage
     */
    private void showStickyMessage(String errorMessage) {
        // Hide Preloader
        hidePreLoader();

        // Message Body
        TextView stickyTextView = (TextView) findViewById(R.id.stickyText);
        // Uses its own styled block, stickyMessage with stickyText, instead of the top error view,
        // and serves registration feedback; it also hides after timeWait ms.
        stickyTextView.setText(errorMessage);
        findViewById(R.id.stickyMessage).setVisibility(View.VISIBLE);

        // Hide delay
        new CountDownTimer(timeWait, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                findViewById(R.id.stickyMessage).setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Hide Preloader
     */
    private void hidePreLoader() {
        // Each message helper calls this, so showing any message ends the loading state.
        findViewById(R.id.preloader).setVisibility(View.GONE);
    }

    /**
     * Show Preloader
     */
    private void showPreLoader() {
        // Called at the start of checkUser, registerUser and redirectToChat.
        findViewById(R.id.preloader).setVisibility(View.VISIBLE);
    }
}
