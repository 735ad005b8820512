/*
 * Drives a real MusicService through a MediaControllerCompat under Robolectric and checks the
 * notification posted as id 103: text, buttons, foreground state, tap intent and large icon. Each
 * test builds a fresh service in its field initialisers. play queues items and plays the first;
 * shown idles the main looper so posted work has run before the notification is read. Section ids
 * refer to the shipped gbsettings.json, whose values SettingsTest checks.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.chascoapp.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest
{
    /**
     * create() runs onCreate, so the session and notification manager exist before the controller
     * below is built.
     */
    private final ServiceController<MusicService> mServiceController = Robolectric.buildService(MusicService.class).create();
    private final MusicService mService = mServiceController.get();
    private final MediaControllerCompat mController = new MediaControllerCompat(mService, mService.getSessionToken());

    /**
     * All four extras are set even when null; the title comes from the media id so tests can tell
     * items apart.
     */
    static MediaDescriptionCompat item(String mediaId, String sectionId, String unformattedId, String thumbnail)
    {
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", sectionId);
        extras.putString("__PLAYLIST_ID__", "playlist");
        extras.putString("__UNFORMATTED_ID__", unformattedId);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        return new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle("Title " + mediaId).setSubtitle("Artist").setExtras(extras).build();
    }

    /** Hands the queue to the service and plays its first item, as the app's player screen does. */
    static Notification play(MediaControllerCompat controller, MediaDescriptionCompat... queue)
    {
        // Items must be queued first, since the service plays only ids already in its queue.
        for (MediaDescriptionCompat item : queue)
        {
            controller.addQueueItem(item);
        }
        controller.getTransportControls().playFromMediaId(queue[0].getMediaId(), null);
        return shown();
    }

    static Notification shown()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing is posted as 103, which the disabled-section test relies on.
        return notifications().getNotification(103);
    }

    static List<String> labels(Notification notification)
    {
        return Arrays.stream(notification.actions).map(action -> action.title.toString()).collect(Collectors.toList());
    }

    private static ShadowNotificationManager notifications()
    {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private static Notification press(Notification notification, int action) throws Exception
    {
        // Sending only queues delivery; shown() idles the looper so the action and the refreshed
        // notification have happened.
        notification.actions[action].actionIntent.send();
        return shown();
    }

    private int state()
    {
        return mController.getPlaybackState().getState();
    }

    /** A colour tells the images apart: the notification scales its large icon. */
    private static int centre(Bitmap bitmap)
    {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int largeIcon(Notification notification)
    {
        return centre(notification.getLargeIcon().getBitmap());
    }

    private int drawable(int id)
    {
        // Decodes the app's drawable at full size; only its centre colour is compared with the
        // scaled large icon.
        return centre(BitmapFactory.decodeResource(mService.getResources(), id));
    }

    @Test
    public void playingShowsTheNowPlayingNotification()
    {
        Notification notification = play(mController, item("1", "sound", "u1", null), item("2", "sound", "u2", null));

        assertEquals(1, notifications().size());
        assertSame(notification, shadowOf(mService).getLastForegroundNotification());
        assertEquals("Title 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Nothing comes before item 1, so the service's actions give Pause and Next but no
        // Previous.
        assertEquals(List.of("Pause", "Next"), labels(notification));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals("media_channel", notification.getChannelId());
    }

    @Test
    public void notificationButtonsDrivePlayback() throws Exception
    {
        Notification notification = press(play(mController, item("1", "sound", "u1", null), item("2", "sound", "u2", null)), 0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(List.of("Play", "Next"), labels(notification));

        notification = press(notification, 0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        notification = press(notification, 1);
        assertEquals("2", mController.getMetadata().getDescription().getMediaId());
        // Item 2 is the last of two, so Next disappears and Previous leads.
        assertEquals(List.of("Previous", "Pause"), labels(notification));
        press(notification, 0);
        assertEquals("1", mController.getMetadata().getDescription().getMediaId());

        // FLAG_NO_CREATE returns only an already registered media button broadcast, used here as
        // the notification's cancel intent; its key event is dispatched to the session.
        Intent cancel = shadowOf(PendingIntent.getBroadcast(mService, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(mService.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)).getSavedIntent();
        mController.dispatchMediaButtonEvent(cancel.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        shown();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void stopOnALiveSectionResetsOrStopsAsTheSectionSays() throws Exception
    {
        Notification notification = play(mController, item("1", "radio", "u1", null), item("2", "radio_buffered", "u2", null));
        // The radio section is live, so its first button is a stop icon and no elapsed time is
        // shown.
        assertEquals(R.drawable.ic_stop_black_24dp, notification.actions[0].getIcon().getResId());
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        press(notification, 0);
        // Only the service's reset custom action sets STATE_NONE, so stopping this no-buffer live
        // section resets the stream.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        mController.getTransportControls().playFromMediaId("2", null);
        // At index 1 of two the buttons are Previous then Stop; radio_buffered keeps its buffer,
        // so pressing Stop leaves STATE_STOPPED.
        press(shown(), 1);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void notificationFollowsTheSession() throws Exception
    {
        // A shipped drawable read through a file: URL serves as art, so the fetch needs no
        // network.
        String artUrl = new File("src/main/res/drawable/ic_pause_black_24dp.png").toURI().toString();
        Notification notification = play(mController, item("1", "sound", "u1", artUrl));
        // Polls up to 500 times 10 ms; the cache is filled by a runnable posted to the main
        // looper, so each shown() call is what lets it land.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(artUrl) == null; i++)
        {
            Thread.sleep(10);
            notification = shown();
        }
        assertEquals(drawable(R.drawable.ic_pause_black_24dp), largeIcon(notification));

        mController.getTransportControls().stop();
        // Stopping leaves the same notification object posted but takes the service out of the
        // foreground.
        assertSame(notification, shown());
        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification()
    {
        play(mController, item("1", "sound", "u1", null));
        mServiceController.destroy();

        assertEquals(0, notifications().size());
    }

    @Test
    public void stopNotificationAfterSetStartedNeedsNoReceiver() throws Exception
    {
        // A manager marked started without ever showing a notification must still stop cleanly.
        MusicNotificationManager manager = new MusicNotificationManager(mService);
        manager.setStarted(true);
        manager.stopNotification();

        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void tappingOpensTheSplashscreenWithADeepLink()
    {
        Intent intent = shadowOf(play(mController, item("12", "sound", "34", null), item("13", "sound", null, null)).contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
        // Media id 12 and unformatted id 34 give the link; the section parameter carries the media
        // id, not the section id sound.
        assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=12&item=34", intent.getDataString());

        mController.getTransportControls().skipToNext();
        // Item 13 has no unformatted id, so the intent carries an empty data string instead of a
        // link.
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void nothingIsShownWithoutASectionOrWhenItsPlayerIsDisabled()
    {
        // No section id, or a section with disablenotificationplayer set, means nothing is posted.
        assertNull(play(mController, item("1", null, "u1", null), item("2", "hidden", "u2", null)));
        mController.getTransportControls().skipToNext();
        assertNull(shown());
    }

    @Test
    public void largeIconFallsBackWithoutArt()
    {
        Notification notification = play(mController, item("1", "sound", "u1", ""), item("2", "sound", "u2", "file:/missing.png"));
        // An empty art URL falls back to music_big_icon, while a URL that fails to load gives
        // ic_notification.
        assertEquals(drawable(R.drawable.music_big_icon), largeIcon(notification));

        mController.getTransportControls().skipToNext();
        assertEquals(drawable(R.drawable.ic_notification), largeIcon(shown()));
    }
}
