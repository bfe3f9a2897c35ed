package com.ixlevan.usanews;

/**
 * A running load, save or download that can be cancelled from another thread.
 */
public interface DownloadTask
{
    void cancel();

    boolean isCancelled();
}
