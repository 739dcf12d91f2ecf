/*
 * Tests the profile screen reached from the chat's user-info button. It should show the signed-in
 * user's name and rank, and apply a dark or light design that later AuthActivity and ChatScreen
 * instances also show. An unknown device gets a sticky error and a back button that finishes the
 * screen.
 */
package ru.mellalix.daftchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PersonScreenTest extends ChatServerTest {

    /** ChatScreen's personInfo opens PersonScreen with its intent. */
    private static PersonScreen openProfile(ActivityController<ChatScreen> chat) {
        chat.get().findViewById(R.id.userInfoButton).performClick();
        Intent intent = shadowOf(chat.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PersonScreen.class, intent).setup().get();
    }

    private static int background(Activity screen) {
        // Throws ClassCastException if the BG background is not a plain colour drawable.
        return ((ColorDrawable) screen.findViewById(R.id.BG).getBackground()).getColor();
    }

    @Test
    public void profileShowsNameAndRank() throws Exception {
        call("registerUser", "deviceId", "me", "name", "Alice");
        call("registerUser", "deviceId", "peer", "name", "Bobby");
        // peer ranks user id 1, which is me, by 5, so the profile opened from me's chat should
        // read Alice with rank 5.
        call("rankUser", "deviceId", "peer", "toUserId", 1, "rank", 5);
        ActivityController<ChatScreen> chat = openChat("me");

        PersonScreen person = openProfile(chat);
        assertEquals("Alice", text(person, R.id.userName));
        assertEquals("5", text(person, R.id.rankUser));
        chat.pause().stop().destroy();
    }

    @Test
    public void designChoiceIsSavedAndApplied() throws Exception {
        call("registerUser", "deviceId", "me", "name", "Alice");
        ActivityController<ChatScreen> chat = openChat("me");
        PersonScreen person = openProfile(chat);

        // The design handlers are called directly with a null View, as though from their buttons,
        // so they must not depend on that argument.
        person.setDarkDesign(null);
        assertEquals(person.getColor(R.color.light_black), background(person));
        // A fresh AuthActivity already shows the dark colour, so the choice is stored beyond the
        // profile screen itself.
        assertEquals(person.getColor(R.color.light_black), background(startApp("me").get()));
        chat.pause().stop().destroy();
        // A newly opened chat is also expected to start dark.
        chat = openChat("me");
        assertEquals(person.getColor(R.color.light_black), background(chat.get()));

        person.setLightDesign(null);
        // Pausing and resuming without recreating the chat is expected to pick up the light choice
        // saved from the profile.
        chat.pause().resume();
        assertEquals(person.getColor(R.color.light_gray), background(chat.get()));
        chat.pause().stop().destroy();
    }

    @Test
    public void unknownUserSeesErrorAndGoesBack() {
        // ghost has no user on the server, so the profile is expected to show error 102.
        ChatScreen.deviceId = "ghost";
        PersonScreen person = Robolectric.buildActivity(PersonScreen.class,
                new Intent().putExtra(ChatScreen.deviceId, ChatScreen.deviceId)).setup().get();
        assertEquals(person.getString(R.string.error_102), text(person, R.id.stickyText));
        assertEquals(View.VISIBLE, person.findViewById(R.id.stickyMessage).getVisibility());

        person.findViewById(R.id.backButton).performClick();
        assertTrue(person.isFinishing());
    }
}
