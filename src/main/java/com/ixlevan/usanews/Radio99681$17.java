package com.ixlevan.usanews;

/**
 * Shows track info built only from the item's title and description. The views are refreshed
 * before these fields are filled.
 */
final class Radio99681$17 implements Runnable {
	final Radio99681 owner;
	final AudioItem item;

	Radio99681$17(Radio99681 radio99681, AudioItem audioItem) {
		this.owner = radio99681;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio99681.resetTrackInfo(this.owner);
		Radio99681.refreshTrackInfoViews(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio99681.applyTrackInfo(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
