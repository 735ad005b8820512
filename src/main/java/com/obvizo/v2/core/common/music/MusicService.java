/*
 * A controller adds items with addQueueItem, then plays one by media id; SessionCallback turns
 * each transport command into play or setState, which publish metadata and playback state on the
 * session. After each play and pause, MusicNotificationManager is told to show the notification
 * for the section and playlist ids in the current metadata. The queue, index and metadata are
 * shared with the art callback, which AlbumArtCache runs on the main thread.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's media browser service: owns the media session, plays its queue and shows the
 * notification. Playback is the session's state; no audio is decoded here.
 */
public class MusicService extends MediaBrowserServiceCompat
{
    private static final String ACTION_RESET = "ACTION_RESET";
    /**
     * Extras copied from each queue item into its metadata as strings; play reads the thumbnail
     * URL and startNotification reads the section and playlist ids back from the metadata.
     */
    private static final String[] ITEM_KEYS = {"__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__"};

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
    /**
     * -1 until the first play, so that play then always builds metadata.
     */
    private int mCurrentIndex = -1;
    /**
     * Metadata of the current item, null until the first play; onPause and onStop do nothing while
     * it is null.
     */
    private MediaMetadataCompat mMetadata;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // Without this flag MediaControllerCompat refuses addQueueItem, so onAddQueueItem would
        // never fill the queue.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        try
        {
            // A RemoteException from the manager's constructor becomes unchecked, so creating the
            // service fails.
            mNotificationManager = new MusicNotificationManager(this);
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy()
    {
        // The notification is taken down while the session still exists; releasing the session
        // afterwards tells its controllers it ended.
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints)
    {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification)
    {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification)
    {
        stopForeground(removeNotification);
    }

    /**
     * Replaying the current index keeps its position, so play after pause resumes; another index
     * starts at 0 with that item's metadata.
     */
    private void play(int index)
    {
        long position = 0;
        if (index == mCurrentIndex)
        {
            position = getCurrentPosition();
        }
        else
        {
            mCurrentIndex = index;
            MediaMetadataCompat metadata = createMetadata(mQueue.get(index));
            mMetadata = metadata;
            mSession.setMetadata(metadata);
            String artUrl = metadata.getString("__LARGE_THUMBNAIL__");
            // Art is fetched only for a non-empty URL not already cached; cached art needs no
            // second metadata update.
            if (Utils.isStringValid(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null)
            {
                // Setting the same metadata again reposts the notification with the fetched art.
                AlbumArtCache.getInstance().fetch(artUrl, () -> {
                    // The identity check drops a late fetch once another item has been played, so
                    // its metadata is not put back.
                    if (mMetadata == metadata)
                    {
                        mSession.setMetadata(metadata);
                    }
                });
            }
        }
        // Must follow the index update above, because setState derives the skip actions from
        // mCurrentIndex.
        setState(PlaybackStateCompat.STATE_PLAYING, position);
        startNotification();
    }

    private static MediaMetadataCompat createMetadata(MediaDescriptionCompat description)
    {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
        Bundle extras = description.getExtras();
        for (String key : ITEM_KEYS)
        {
            builder.putString(key, extras == null ? null : extras.getString(key));
        }
        return builder.build();
    }

    /**
     * While playing, the position is extrapolated from the last update at speed 1: a position of
     * 5000 ms set at elapsed time 100000 reads as 8000 at 103000. Other states return the stored
     * position.
     */
    private long getCurrentPosition()
    {
        PlaybackStateCompat state = mSession.getController().getPlaybackState();
        if (state.getState() != PlaybackStateCompat.STATE_PLAYING)
        {
            return state.getPosition();
        }
        return state.getPosition() + SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
    }

    private void setState(int state, long position)
    {
        // STOP is always offered; with two items, index 0 gives STOP plus SKIP_TO_NEXT and index 1
        // gives STOP plus SKIP_TO_PREVIOUS.
        long actions = PlaybackStateCompat.ACTION_STOP;
        if (mCurrentIndex > 0)
        {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex + 1 < mQueue.size())
        {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(state, position, 1f).build());
    }

    private void startNotification()
    {
        mNotificationManager.startNotification(mMetadata.getString("__SECTION_ID__"), mMetadata.getString("__PLAYLIST_ID__"));
    }

    private final class SessionCallback extends MediaSessionCompat.Callback
    {
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description)
        {
            // Duplicates are kept; onPlayFromMediaId always plays the first item with a matching
            // id.
            mQueue.add(description);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            for (int i = 0; i < mQueue.size(); i++)
            {
                if (mQueue.get(i).getMediaId().equals(mediaId))
                {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause()
        {
            if (mMetadata != null)
            {
                // The extrapolated position is frozen into the paused state, and the notification
                // is refreshed to show it.
                setState(PlaybackStateCompat.STATE_PAUSED, getCurrentPosition());
                startNotification();
            }
        }

        @Override
        public void onStop()
        {
            if (mMetadata != null)
            {
                setState(PlaybackStateCompat.STATE_STOPPED, getCurrentPosition());
            }
        }

        @Override
        public void onSkipToPrevious()
        {
            // These bounds match the skip actions setState offers, so an out-of-range skip does
            // nothing.
            if (mCurrentIndex > 0)
            {
                play(mCurrentIndex - 1);
            }
        }

        @Override
        public void onSkipToNext()
        {
            if (mCurrentIndex + 1 < mQueue.size())
            {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras)
        {
            if (ACTION_RESET.equals(action))
            {
                // The buffered live position is dropped; the next play starts the stream anew.
                setState(PlaybackStateCompat.STATE_NONE, 0);
            }
        }
    }
}
