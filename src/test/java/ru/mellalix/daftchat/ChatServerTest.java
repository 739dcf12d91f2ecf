/*
 * Gives every test an empty server: @Before builds a new one and @After stops it, so users,
 * comments and their ids restart from 1 each time. Subclasses rely on this for fixed ids such as
 * toUserId 2.
 */
package ru.mellalix.daftchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import chatservice.ChatApiServer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the chat API stand-in on loopback and points NNDAPI at it; helpers that join the screens as the app does. */
public abstract class ChatServerTest {

    protected ChatApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChatApiServer();
        System.setProperty("daftchat.apiUrl", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * params are name and value pairs in order, so call("checkUser", "deviceId", "me") sends
     * deviceId=me. An odd count throws ArrayIndexOutOfBoundsException and a non-String name throws
     * ClassCastException.
     */
    protected static JSONObject call(String method, Object... params) throws Exception {
        JSONObject sendData = new JSONObject();
        for (int i = 0; i < params.length; i += 2) {
            sendData.put((String) params[i], params[i + 1]);
        }
        return new NNDAPI().executeRequest(method, sendData);
    }

    protected static void idleFor(long millis) {
        // Moves the paused main looper's clock forward by millis and runs the tasks that come due
        // in that span, such as work posted with a timeWait delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static ActivityController<AuthActivity> startApp(String device) {
        // The tests use the Android ID set here as the device they seeded on the server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        return Robolectric.buildActivity(AuthActivity.class).setup();
    }

    /** Waits for NNDAPIASYNC's answer and lets ChatScreen render it. */
    protected static void loaded(ChatScreen chat) throws Exception {
        // A missing answer fails the test after ten seconds instead of hanging. idle() then runs
        // only tasks already due, without moving the clock.
        chat.apiSync.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AuthActivity signs the device in and, after timeWait, its intent opens ChatScreen; its first feed is loaded. */
    protected static ActivityController<ChatScreen> openChat(String device) throws Exception {
        AuthActivity auth = startApp(device).get();
        idleFor(AuthActivity.timeWait);
        // This is null if AuthActivity started nothing, as for a device with no user, so every
        // caller registers the device first.
        Intent intent = shadowOf(auth).getNextStartedActivity();
        ActivityController<ChatScreen> chat = Robolectric.buildActivity(ChatScreen.class, intent).setup();
        loaded(chat.get());
        return chat;
    }
}
