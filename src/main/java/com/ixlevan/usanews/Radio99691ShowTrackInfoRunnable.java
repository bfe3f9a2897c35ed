/*
 * Replaces dialog 3 with dialog 2 after filling the activity's track info fields from the audio
 * item's title and description alone.
 */
package com.ixlevan.usanews;

final class Radio99691ShowTrackInfoRunnable
    implements Runnable
{
    final Radio99691 radio;
    final AudioItem item;

    Radio99691ShowTrackInfoRunnable(Radio99691 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
    {
        radio.removeDialog(3);
        // The lookup task and its pending track are released from the activity.
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // Empty strings, not null, replace artist, album, year and shoutcast.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll offset 0 opens the dialog at its top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
