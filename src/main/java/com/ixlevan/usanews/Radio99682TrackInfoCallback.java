/*
 * Callback that finishes a track lookup for one item: it drops the owner's pending task and item,
 * fills the owner's track info fields from the item and result, and opens dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99682TrackInfoCallback
        implements TrackInfoCallback
{

    Radio99682TrackInfoCallback(Radio99682 radio99682, AudioItem audioitem)
    {
        this.owner = radio99682;
        this.item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with title and description from the item and
        // empty artist, album and year.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio99682 owner;

    final AudioItem item;
}
