/*
 * Tests the chat feed screen end to end. Each test seeds users and comments through call, then
 * opens ChatScreen as the app does via openChat, or builds it directly for an unknown device, and
 * inspects the children of messagesBlock. The helpers below assume each message is a ViewGroup
 * whose child 0 is the text. For other users' comments, child 1 is a group of rate buttons.
 */
package ru.mellalix.daftchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatServerTest {

    /**
     * Assigned by every test so that closeChat always has a screen to destroy.
     */
    private ActivityController<ChatScreen> chat;

    /**
     * JUnit runs this before the inherited stopServer, so the screen is torn down while its server
     * still runs.
     */
    @After
    public void closeChat() {
        chat.pause().stop().destroy();
    }

    private ChatScreen open(String device) throws Exception {
        chat = openChat(device);
        return chat.get();
    }

    /**
     * The casts throw ClassCastException if the layout changes, and getChildAt gives null for an
     * index past the end, which then fails on use.
     */
    private static ViewGroup message(ChatScreen screen, int index) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.messagesBlock)).getChildAt(index);
    }

    private static String messageText(ChatScreen screen, int index) {
        return ((TextView) message(screen, index).getChildAt(0)).getText().toString();
    }

    /**
     * Present only on comments from other users; on the user's own message there is no child 1.
     */
    private static ViewGroup rateButtons(ChatScreen screen, int index) {
        return (ViewGroup) message(screen, index).getChildAt(1);
    }

    @Test
    public void feedShowsCommentsAndRefreshesAfterLastComment() throws Exception {
        call("registerUser", "deviceId", "me", "name", "Alice");
        call("registerUser", "deviceId", "peer", "name", "Bobby");
        // Comment ids follow posting order, so "hi" by me is id 1 and comes first in the feed,
        // "hello" by peer second. lastComment is sent only because the server requires it.
        call("postComment", "deviceId", "me", "lastComment", 0, "comment", "hi");
        call("postComment", "deviceId", "peer", "lastComment", 0, "comment", "hello");
        ChatScreen screen = open("me");
        ViewGroup block = screen.findViewById(R.id.messagesBlock);

        assertEquals(2, block.getChildCount());
        assertEquals("hi", messageText(screen, 0));
        // The user's own message holds only its text, while peer's message carries both rate
        // buttons.
        assertEquals(1, message(screen, 0).getChildCount());
        assertEquals(2, rateButtons(screen, 1).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.preLoader).getVisibility());

        // Posted after the screen loaded. The periodic refresh is expected to append only "later"
        // as the third child.
        call("postComment", "deviceId", "peer", "lastComment", 0, "comment", "later");
        idleFor(ChatScreen.timeUpdateMessages);
        loaded(screen);
        assertEquals(3, block.getChildCount());
        assertEquals("later", messageText(screen, 2));
    }

    @Test
    public void messageColourFollowsAuthorRank() throws Exception {
        call("registerUser", "deviceId", "me", "name", "Alice");
        call("registerUser", "deviceId", "peer", "name", "Bobby");
        // me is id 1 and peer id 2, so this adds 201 to peer's rank; the server adds to the rank
        // rather than setting it.
        call("rankUser", "deviceId", "me", "toUserId", 2, "rank", 201);
        call("postComment", "deviceId", "peer", "lastComment", 0, "comment", "ranked");
        call("postComment", "deviceId", "me", "lastComment", 0, "comment", "plain");
        ChatScreen screen = open("me");

        // Feed order follows posting, so message 0 is peer's rank-201 comment and message 1 is
        // me's rank-0 comment. The colours are read from each message's GradientDrawable.
        GradientDrawable ranked = (GradientDrawable) message(screen, 0).getBackground();
        GradientDrawable plain = (GradientDrawable) message(screen, 1).getBackground();
        assertEquals(screen.getColor(R.color.message_max_lvl1_color), ranked.getColor().getDefaultColor());
        assertEquals(screen.getColor(R.color.message_default_color), plain.getColor().getDefaultColor());
    }

    @Test
    public void sendMessageRefusesEmptyThenPosts() throws Exception {
        call("registerUser", "deviceId", "me", "name", "Alice");
        ChatScreen screen = open("me");
        EditText form = screen.findViewById(R.id.messageForm);

        // Clicking with an empty form must show the error without posting, which the zero-length
        // commentsFrame below confirms.
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals(screen.getString(R.string.error_empty_message), text(screen, R.id.errorText));
        assertEquals(0, call("getLastComments", "deviceId", "me", "lastComment", 0).getJSONArray("commentsFrame").length());

        form.setText("hi there");
        screen.findViewById(R.id.sendButton).performClick();
        // lastComment 0 asks for every comment, so index 0 is the single comment just posted.
        assertEquals("hi there", call("getLastComments", "deviceId", "me", "lastComment", 0)
                .getJSONArray("commentsFrame").getJSONObject(0).getString("comment"));
        // After a send, the form is expected to be cleared and the new comment shown without
        // waiting for a refresh.
        assertEquals("", form.getText().toString());
        assertEquals("hi there", messageText(screen, 0));
    }

    @Test
    public void rateButtonsChangeTheAuthorsRank() throws Exception {
        call("registerUser", "deviceId", "me", "name", "Alice");
        call("registerUser", "deviceId", "good", "name", "Bobby");
        call("registerUser", "deviceId", "bad", "name", "Carol");
        // good is id 2 and bad is id 3, so message 0 is "nice" and message 1 is "rude". me posts
        // nothing and so sees rate buttons on both.
        call("postComment", "deviceId", "good", "lastComment", 0, "comment", "nice");
        call("postComment", "deviceId", "bad", "lastComment", 0, "comment", "rude");
        ChatScreen screen = open("me");

        View plus = rateButtons(screen, 0).getChildAt(0);
        // Child 0 is the plus button. One click should raise good's server rank from 0 to 1,
        // remove the other button and give plus the set icon.
        plus.performClick();
        assertEquals(1, call("checkUser", "deviceId", "good").getInt("userRank"));
        assertEquals(1, rateButtons(screen, 0).getChildCount());
        assertEquals(R.mipmap.ic_action_good_set, shadowOf(plus.getBackground()).getCreatedFromResId());

        View minus = rateButtons(screen, 1).getChildAt(1);
        minus.performClick();
        assertEquals(-1, call("checkUser", "deviceId", "bad").getInt("userRank"));
        // With plus removed, the clicked minus button moves to index 0 of its group.
        assertEquals(minus, rateButtons(screen, 1).getChildAt(0));
        assertEquals(R.mipmap.ic_action_bad_set, shadowOf(minus.getBackground()).getCreatedFromResId());
    }

    @Test
    public void unknownDeviceShowsServerErrorText() throws Exception {
        // ghost was never registered, so the first load returns error 102. The screen is built
        // directly, skipping AuthActivity.
        AuthActivity.deviceId = "ghost";
        chat = Robolectric.buildActivity(ChatScreen.class,
                new Intent().putExtra(AuthActivity.deviceId, AuthActivity.deviceId)).setup();
        // The test waits for the first answer with loaded before reading the error text.
        loaded(chat.get());
        assertEquals(chat.get().getString(R.string.error_102), text(chat.get(), R.id.errorText));
    }
}
