/*
 * Checks the sign-in screen against a live loopback server. Each test seeds users through call and
 * starts AuthActivity with a chosen Android ID. It then checks which block or error text is shown,
 * and whether ChatScreen is started once the test advances the main looper past
 * AuthActivity.timeWait with idleFor.
 */
package ru.mellalix.daftchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest extends ChatServerTest {

    @Test
    public void knownDeviceIsGreetedAndOpensChat() throws Exception {
        // The server gives the first registered user id 1. Because dev-1 is known before the
        // screen starts, the screen should greet the user rather than ask for a name.
        call("registerUser", "deviceId", "dev-1", "name", "Alice");
        AuthActivity auth = startApp("dev-1").get();

        assertEquals(View.VISIBLE, auth.findViewById(R.id.helloBlock).getVisibility());
        assertEquals("Alice", text(auth, R.id.helloUserName));
        // Nothing is started until the looper clock passes timeWait, so getNextStartedActivity
        // only finds the ChatScreen intent after this.
        idleFor(AuthActivity.timeWait);
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registrationChecksTheNameThenOpensChat() throws Exception {
        call("registerUser", "deviceId", "dev-1", "name", "Alice");
        // dev-2 has no user, so the registration block is expected. dev-1's Alice is there only to
        // make that name taken.
        AuthActivity auth = startApp("dev-2").get();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.registerBlock).getVisibility());
        EditText regField = auth.findViewById(R.id.regField);

        // Three letters is under the server's four-character minimum, so it answers 103. checkUser
        // still gives 102 afterwards because nothing was stored for dev-2.
        regField.setText("Bob");
        auth.findViewById(R.id.regButton).performClick();
        assertEquals(auth.getString(R.string.error_103), text(auth, R.id.stickyText));
        assertEquals("102", call("checkUser", "deviceId", "dev-2").getString("ErrorCode"));

        // Alice belongs to dev-1, so the server answers 110 and the block must stay open for
        // another try.
        regField.setText("Alice");
        auth.findViewById(R.id.regButton).performClick();
        assertEquals(auth.getString(R.string.error_110), text(auth, R.id.stickyText));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.registerBlock).getVisibility());

        // Five letters and not yet used, so the server stores the user and the screen is expected
        // to switch to the greeting with the new name.
        regField.setText("Bobby");
        auth.findViewById(R.id.regButton).performClick();
        assertEquals("Bobby", call("checkUser", "deviceId", "dev-2").getString("userName"));
        assertEquals("Bobby", text(auth, R.id.helloUserName));
        idleFor(AuthActivity.timeWait);
        assertEquals(ChatScreen.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineStartShowsNoConnectionAndRetriesUntilClosed() {
        // The active network is saved so it can be restored later. Setting it to null makes the
        // shadow report no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Two screens start offline and the first is destroyed while still offline. After the
        // network returns, the live screen is expected to retry and show registration for the
        // unknown dev-3, while the destroyed one must stay where it was.
        ActivityController<AuthActivity> closed = startApp("dev-3");
        AuthActivity auth = startApp("dev-3").get();
        assertEquals(auth.getString(R.string.error_no_connection), text(auth, R.id.errorMessage));
        closed.pause().stop().destroy();

        shadowOf(cm).setActiveNetworkInfo(network);
        // After one timeWait the test expects the live screen's retry to have reached the server.
        idleFor(AuthActivity.timeWait);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.registerBlock).getVisibility());
        assertEquals(View.GONE, closed.get().findViewById(R.id.registerBlock).getVisibility());
    }

    @Test
    public void silentServerShowsNoAnswer() {
        // Port 1 on loopback is not the test server's port, so the request gets no answer. The
        // next test's @Before sets the property back to its own server.
        System.setProperty("daftchat.apiUrl", "http://127.0.0.1:1/");
        AuthActivity auth = startApp("dev-4").get();
        assertEquals(auth.getString(R.string.error_no_answer), text(auth, R.id.errorMessage));
    }
}
