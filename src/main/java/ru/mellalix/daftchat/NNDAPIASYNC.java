/*
 * Fetches the newest comments off the UI thread for ChatScreen. setParams must supply the request
 * parameters before execute; doInBackground then calls getLastComments through the shared NNDAPI.
 * onPostExecute parses the body and hands it to ChatScreen.loadMessagesAsync on the UI thread. A
 * partial wake lock is taken in onPreExecute and released in onPostExecute, keeping the CPU on
 * during the request. A null or empty body, or one that fails to parse, is dropped without a
 * callback.
 */
package ru.mellalix.daftchat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import org.json.JSONObject;

public class NNDAPIASYNC extends AsyncTask<String, Integer, String> {
    /**
     * Application context, used here only to reach the power service.
     */
    public Context localcontext;

    private PowerManager.WakeLock mWakeLock;
    private NNDAPI api;
    private JSONObject params;
    private ChatScreen chatScreen;
    
    public NNDAPIASYNC(Context context, NNDAPI apiS, ChatScreen ch) {
        localcontext = context;
        api = apiS;
        chatScreen = ch;
    }
    
    /**
     * Must be called before execute, since doInBackground reads params.
     */
    public void setParams(JSONObject p) {
        params = p;
    }
    
    @Override
    protected String doInBackground(String... sUrl) {
        String s;
        try {
            // The arguments given to execute are ignored, and the method name is fixed.
            s = api.executeRequestString("getLastComments", params);
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // берем WakeLock
        PowerManager pm = (PowerManager) localcontext.getSystemService(Context.POWER_SERVICE);
        // The class name serves as the wake-lock tag.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            getClass().getName());
        mWakeLock.acquire();
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }
    @Override
    protected void onPostExecute(String result) {
        // Released before parsing, so a bad body cannot keep the lock held.
        mWakeLock.release();
        // For an empty or null result the callback is skipped, so ChatScreen does not re-arm its
        // timer from this fetch.
        if (result != null && !result.equals("")) {
            try {
                JSONObject answer = new JSONObject(result);
                chatScreen.loadMessagesAsync(answer);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
