package com.ixlevan.usanews;

final class ItemPlaylistListener implements StreamInfoTask.Listener {
    final Radio99675 parent;
    final AudioItem item;

    ItemPlaylistListener(Radio99675 radio, AudioItem audioitem) {
        super();
        parent = radio;
        item = audioitem;
    }

	@Override
	public final void onResult(TrackInfo2 trackinfo) {
		parent.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the queried address. Other codes are ignored.
		if (i == -3 || i == -1)
		    parent.lastBadHtml = s;		
	}

}
