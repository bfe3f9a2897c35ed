/*
 * Handles the stream info lookup for one audio item: a result goes to owner.showTrackInfo together
 * with that item, and an error can only record text in owner.lastHtml.
 */
package com.ixlevan.usanews;

final class Radio99682StreamInfoListener
        implements StreamInfoTask.Listener
{

    Radio99682StreamInfoListener(Radio99682 radio99682, AudioItem audioitem)
    {
        this.owner = radio99682;
        this.item = audioitem;
    }

    @Override
	public final void onResult(TrackInfo2 trackinfo2)
    {
        // The item stored at construction pairs the result with the entry it was requested for.
        owner.showTrackInfo(item, trackinfo2);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML in owner.lastHtml. Other codes are ignored.
     */
    @Override
	public final void onError(String htmlReturnedFromICEcastErrorMessage, int httpErrorCode)
    {
        if (httpErrorCode == -3 ||
            httpErrorCode == -1)
        {
            owner.lastHtml = htmlReturnedFromICEcastErrorMessage;
        }
    }

    final Radio99682 owner;

    final AudioItem item;
}
