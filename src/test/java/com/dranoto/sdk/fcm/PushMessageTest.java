/*
 * Feeds data messages to PangSdkMessagingService and reads the notifications it posts through the
 * shadow NotificationManager. receive turns alternating key and value arguments into the message
 * data, and the sortID value becomes the notification id the tests look up. setUp sets the SDK
 * language to en, which the locale test changes to ko to pick the localized title and content. The
 * tests cover the default and a message-defined channel, the tap intent back to the game with its
 * extra payload, and messages that post nothing.
 */
package com.dranoto.sdk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dranoto.sdk.SdkTestSupport;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private PangSdkMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        service = Robolectric.setupService(PangSdkMessagingService.class);
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        SdkTestSupport.prefs().setLanguageCode("en");
    }

    private void receive(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs, so an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void messageShowsNotificationWhoseTapCarriesThePayload() {
        Activity game = SdkTestSupport.gameActivity();
        receive("sortID", "7", "title", "Event", "content", "Double drops today", "extra", "{\"event\":3}");

        // sortID 7 is the notification id.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Event", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Double drops today", text(notification, Notification.EXTRA_TEXT));
        // A message without a channel field goes to the default dranoto channel, named Notices
        // with the language en.
        assertEquals("dranoto", notification.getChannelId());
        assertEquals("Notices", manager.getNotificationChannel("dranoto").getName().toString());

        // The activity opens on a tap, not unasked as a full-screen intent.
        assertNull(notification.fullScreenIntent);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent names the game activity created at the start of the test.
        assertEquals(game.getComponentName(), tap.getComponent());
        Activity opened = Robolectric.buildActivity(Activity.class, tap).get();
        // Built but not set up, the opened activity only carries the tap intent; getExtraPayload
        // must return the message's extra JSON from it.
        assertEquals("{\"event\":3}", PangSdkMessagingService.getExtraPayload(opened));
    }

    @Test
    public void localeChannelAndMissingContent() {
        ShadowNotificationManager shadow = shadowOf(manager);
        // The SDK's language picks title and content; the message's own channel is made.
        SdkTestSupport.prefs().setLanguageCode("ko");
        // locale maps a language code to a title and content pair; with language ko, the ko pair
        // replaces the title and content fields.
        receive("sortID", "1", "title", "T", "content", "C", "locale", "{\"en\":[\"E\",\"e\"],\"ko\":[\"제목\",\"내용\"]}",
                "channel", "{\"id\":\"events\",\"name\":\"Events\"}");
        Notification notification = shadow.getNotification(1);
        assertEquals("제목", text(notification, Notification.EXTRA_TITLE));
        assertEquals("내용", text(notification, Notification.EXTRA_TEXT));
        assertEquals("events", notification.getChannelId());
        assertEquals("Events", manager.getNotificationChannel("events").getName().toString());

        // Fewer than two items for the language, or no content: nothing is shown.
        receive("sortID", "2", "title", "T", "content", "C", "locale", "{\"ko\":[\"제목\"]}");
        receive("sortID", "3", "title", "T");
        // A count of 1 proves ids 2 and 3 were never posted.
        assertEquals(1, shadow.size());
    }
}
