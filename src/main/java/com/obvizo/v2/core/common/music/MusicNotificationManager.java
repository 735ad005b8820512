/*
 * Builds and keeps up to date a media-style foreground notification for a music service, and turns
 * taps on its buttons into commands for the service's media session. A MediaControllerCompat built
 * from the service's session token supplies metadata and playback state to createNotification,
 * which picks artwork, buttons and timing from them. The same object is the BroadcastReceiver for
 * the play, pause, stop, previous and next PendingIntents it creates, and each broadcast becomes a
 * transport-control call. startNotification registers the controller callback and the receiver,
 * and stopNotification removes them while mNotificationDisplayed is true.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.chascoapp.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver
{
    /**
     * One id is used for notify, startForeground and cancel, so all of them address the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * All five broadcast PendingIntents share this request code and stay distinct because their
     * Intent actions differ.
     */
    private static final int REQUEST_CODE = 100;

    private static final String ACTION_PLAY = "com.obvizo.chascoapp.play";
    private static final String ACTION_PAUSE = "com.obvizo.chascoapp.pause";
    private static final String ACTION_STOP = "com.obvizo.chascoapp.stop";
    private static final String ACTION_PREV = "com.obvizo.chascoapp.prev";
    private static final String ACTION_NEXT = "com.obvizo.chascoapp.next";
    private static final String ACTION_RESET = "ACTION_RESET";

    /**
     * Fixed to dark gray in the constructor and used as the colorized notification's color.
     */
    private final int mNotificationColor;

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaMetadataCompat mMetadata;

    private PlaybackStateCompat mPlaybackState;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private NotificationManagerCompat mNotificationManager;

    /**
     * These three are overwritten from the current metadata on every createNotification call;
     * mIsLiveStream picks stop or pause for both the button and the receiver filter.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    /**
     * Guards teardown in stopNotification and the timing logic in setNotificationPlaybackState;
     * setStarted can change it without registering anything.
     */
    private boolean mNotificationDisplayed;

    /**
     * Registered on the controller only while the notification is meant to be displayed.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback()
    {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat playbackState)
        {
            // Only stored here for the next build; a state change alone does not repost the
            // notification.
            mPlaybackState = playbackState;
            if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED || playbackState.getState() == PlaybackStateCompat.STATE_NONE)
            {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null)
            {
                // Reposting under the same id replaces the notification already shown rather than
                // adding a second one.
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed()
        {
            super.onSessionDestroyed();
            try
            {
                // A destroyed session may come with a new token, so the controller is rebuilt; a
                // RemoteException is ignored and the old controller is kept.
                updateSessionToken();
            }
            catch (RemoteException e)
            {
            }
        }
    };

    public MusicNotificationManager(@NonNull MusicService musicService) throws RemoteException
    {
        mMusicService = musicService;
        // Runs first so the controller and transport controls exist before any notification is
        // built.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager  = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same action, and
        // setPackage limits delivery to this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));

        // Clears every notification this app has posted, including one left by an earlier
        // instance.
        mNotificationManager.cancelAll();
    }

    public void startNotification(@Nullable String sectionId, @Nullable String idPlaylist)
    {
        // Both ids are required; without them nothing is shown or registered.
        if (sectionId == null || idPlaylist == null)
        {
            return;
        }

        // Sections can turn the notification player off through settings.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
        {
            return;
        }

        // Reads the current values directly instead of waiting for callbacks, so the first build
        // has data.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();

        // createNotification has just set mPlaylistId from the session metadata, so this compares
        // the requested playlist with the one in that metadata, not with the one shown before.
        if (!mNotificationDisplayed || !idPlaylist.equals(mPlaylistId))
        {
            if (notification != null)
            {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // Only one of stop or pause is listened for, matching the single button
                // addPlayPauseAction adds for live and non-live content.
                filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null)
        {
            // Set only after a notification was built, so a build that returns null leaves the
            // service out of the foreground.
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName)
    {
        // Called on every build on API 26 and later; creating a channel whose id already exists
        // adds no duplicate.
        NotificationChannel chan = new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    public void stopNotification()
    {
        // Skipped unless shown, so repeated calls do nothing.
        if (mNotificationDisplayed)
        {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try
            {
                mNotificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException when this receiver was never
                // registered, for example after setStarted(true) without startNotification
                // registering it.
                mMusicService.unregisterReceiver(this);
            }
            catch (IllegalArgumentException ex)
            {
                //IGNORE
            }
        }
    }

    public void setStarted(boolean started)
    {
        // Changes only the flag; no callback or receiver is registered or removed here.
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        switch (action)
        {
            case ACTION_PLAY:
                // Restarts the current item by the media id from the last stored metadata; an id
                // that fails Utils.isStringValid sends no command.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId))
                {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_STOP:
                // Uses mSectionId from the last build; when the live no-buffer setting is on, a
                // custom reset action is sent instead of a plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                {
                    mTransportControls.sendCustomAction(ACTION_RESET, null);
                }
                else
                {
                    mTransportControls.stop();
                }
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            default:
                break;
        }
    }

    private void updateSessionToken() throws RemoteException
    {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // The controller is replaced only when the token goes from null to non-null or changes to
        // a different token; the same token leaves everything as is.
        if (mSessionToken == null && freshToken != null || mSessionToken != null && !mSessionToken.equals(freshToken))
        {
            if (mController != null)
            {
                // The callback is removed from the old controller before switching, so it is not
                // left attached to a stale session.
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null)
            {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // Re-registered only while displayed, matching the registration done in
                // startNotification.
                if (mNotificationDisplayed)
                {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(@NonNull MediaDescriptionCompat description)
    {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP delivers the link to an existing splash screen instead of starting another
        // when it is already on top.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        // FLAG_UPDATE_CURRENT keeps one PendingIntent but refreshes its data, so the link always
        // points at the current item.
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @NonNull
    private String createInternalLink(@NonNull MediaDescriptionCompat description)
    {
        // Example: media id "abc" and unformatted id "42" give the scheme followed by
        // "#!section=abc&item=42"; if either is empty, an empty string is returned.
        String mediaId = description.getMediaId();
        String unformattedId = mMetadata.getString("__UNFORMATTED_ID__");
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(unformattedId))
        {
            return "";
        }

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mediaId, unformattedId);
    }

    private Notification createNotification()
    {
        // Both values are needed; callers treat null as nothing to show.
        if (mMetadata == null || mPlaybackState == null)
        {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" before the settings
        // lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        String channelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On older APIs the builder accepts the channel id but does not use it.
            channelId = createNotificationChannel("media_channel", "gb_media_channel");
        }
        else
        {
            channelId = "media_channel";
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        // Without a URL the bundled music icon is used; when the cache returns no bitmap, the
        // notification icon is used instead.
        if (artUrl == null || artUrl.isEmpty())
        {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.music_big_icon);
        }
        else
        {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);

            if (art == null)
            {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_notification);
            }
        }

        // Counts only the previous button, so it ends as the index of the play/pause button: 0
        // without previous, 1 with it.
        int numActions = 0;
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
        {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp, mMusicService.getString(R.string.label_previous), mPreviousIntent);
            numActions++;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)
        {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);
        notificationBuilder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(new int[]{numActions})
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // May be switched off again by setNotificationPlaybackState when not playing.
        if (!mIsLiveStream)
        {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent()
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // This is a media button broadcast carrying an ACTION_DOWN stop key event. It
        // is used as the MediaStyle cancel button.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // Request code 0 and base flags 0 are passed through IntentUtils like the other
        // PendingIntents.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder)
    {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the label reads pause; for a live stream the icon and intent are stop,
        // and that stop broadcast is handled in onReceive.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING)
        {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_black_24dp : R.drawable.ic_pause_black_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        }
        else
        {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_black_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(@NonNull NotificationCompat.Builder builder)
    {
        // On the first startNotification call the flag is still false while building, so this
        // branch calls stopForegroundForMusicService(false) and no timing is set.
        if (mPlaybackState != null && mNotificationDisplayed)
        {
            if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0)
            {
                builder
                        .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                        .setShowWhen(true);

                if (!mIsLiveStream)
                {
                    builder.setUsesChronometer(true);
                }
            }
            else
            {
                // When paused or when the position is negative, the time and chronometer are
                // hidden.
                builder
                        .setWhen(0)
                        .setShowWhen(false)
                        .setUsesChronometer(false);
            }

            // Ongoing only while playing, so the user can swipe away a paused notification.
            builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        }
        else
        {
            mMusicService.stopForegroundForMusicService(false);
        }
    }
}
