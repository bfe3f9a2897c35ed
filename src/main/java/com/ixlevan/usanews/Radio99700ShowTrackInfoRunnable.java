/*
 * Removes dialog 3, clears the activity's task and pending item, and fills the track info fields
 * from the audio item only. Then it shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99700ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    /**
     * this$0 is the activity whose fields run() writes and whose dialogs it swaps.
     */
    final Radio99700 this$0;

    Radio99700ShowTrackInfoRunnable(Radio99700 radio99700, AudioItem audioitem) {
        this$0 = radio99700;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        // No metadata is available here, so these four fields are empty strings.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
