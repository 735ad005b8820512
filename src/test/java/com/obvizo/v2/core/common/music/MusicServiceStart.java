/*
 * Prints the notification after play, pause and skip so its title, text, buttons and ongoing flag
 * can be read from the test output; nothing is asserted. It reuses MusicNotificationManagerTest's
 * helpers, so the same queue-then-play order and looper idling apply.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.item;
import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.labels;
import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.play;
import static com.obvizo.v2.core.common.music.MusicNotificationManagerTest.shown;

import android.app.Notification;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, not a test: MusicService as Android creates it, played by a media controller. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceStart
{
    @Test
    public void start()
    {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());

        // The second item is in the live radio section, so after the skip the printed buttons are
        // the live ones.
        print("play", play(controller, item("1", "sound", "101", null), item("2", "radio", "102", null)));
        controller.getTransportControls().pause();
        print("pause", shown());
        // Skipping while paused calls play, which sets STATE_PLAYING again.
        controller.getTransportControls().skipToNext();
        print("next", shown());
    }

    private static void print(String step, Notification notification)
    {
        System.out.println(step + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + labels(notification)
                + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : ""));
    }
}
