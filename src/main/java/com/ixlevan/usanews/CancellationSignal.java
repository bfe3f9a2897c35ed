/*
 * A one-way cancel flag: FileDownloader sets it from onStartCommand, and its worker thread polls
 * it.
 */
package com.ixlevan.usanews;

public class CancellationSignal implements DownloadTask
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
