package com.ixlevan.usanews;

/**
 * Implemented by the AudioCacheService.  Its StatusListener is told each change of a record.
 */
public interface CacheConnectionState
{
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
