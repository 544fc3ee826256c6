package com.lorlavio.tflow;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread: its result reaches the listener on the main thread.
 * P is what it reads from (a stream's URL, an asset, a file's URL), T what it finds.
 */
public abstract class TrackInfoTask<P, T> extends AsyncTask<P, Void, T>
{
    public enum TrackInfoStatus { RUNNING, SUCCESS, ERROR }

    /** Why a lookup failed, as the user is told. */
    public enum TrackInfoError
    {
        NOT_AVAILABLE(R.string.track_info_is_not_available),
        CANNOT_READ(R.string.file_cannot_be_played);

        private final int messageResId;

        TrackInfoError(int messageResId)
        {
            this.messageResId = messageResId;
        }

        public int getMessageResId()
        {
            return messageResId;
        }
    }

    public volatile TrackInfoStatus status = TrackInfoStatus.RUNNING;
    public volatile TrackInfoError error;
    /** The location whose lookup failed for good, which later lookups skip; null otherwise. */
    public volatile String htmlTag;

    void fail(TrackInfoError error)
    {
        this.error = error;
        status = TrackInfoStatus.ERROR;
    }
}
