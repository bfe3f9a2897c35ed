package com.ixlevan.usanews;

/**
 * A snapshot of one record of an AudioCacheMap: its state, whether its file is downloaded and
 * the absolute path of that file.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final CacheState state;
    public final boolean complete;
    public final String fileName;

    CacheItem(CacheState state, boolean complete, String fileName)
    {
        this.state = state;
        this.complete = complete;
        this.fileName = fileName;
    }

    /*
     * The item of a url that has no record.
     */
    public static CacheItem empty()
    {
        return new CacheItem(CacheState.NONE, false, "");
    }
}
