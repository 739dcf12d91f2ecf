package ru.mellalix.daftchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest extends ChatServerTest {

    @Test
    public void knownDeviceIsGreetedAndOpensChat() throws Exception {
        call("registerUser", "deviceId", "dev-1", "name", "Alice");
        AuthActivity auth = startApp("dev-1").get();

        assertEquals(View.VISIBLE, auth.findViewById(R.id.helloBlock).getVisibility());
        assertEquals("Alice", text(auth.getWindow().getDecorView(), R.id.helloUserName));
        idleFor(AuthActivity.timeWait);
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), next.getComponent().getClassName());
    }
}
