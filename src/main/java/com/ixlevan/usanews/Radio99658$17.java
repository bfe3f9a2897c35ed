package com.ixlevan.usanews;

/** Shows the track info dialog without track details. */
final class Radio99658$17 implements Runnable {

	final Radio99658 radio;	// The activity this runnable belongs to. 
	final AudioItem item;
	
    Radio99658$17(Radio99658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This gives the same result as a null track info in Radio99658$16. The info fields are
		// filled before dialog 2 is shown.
		this.radio.removeDialog(3);
		com.ixlevan.usanews.Radio99658.access$5200(this.radio);
		com.ixlevan.usanews.Radio99658.access$5400(this.radio);
		this.radio.infoName = this.item.name;
		this.radio.infoArtist = "";
		this.radio.infoTitle = "";
		this.radio.infoAlbum = "";
		this.radio.infoComment = "";
		this.radio.infoDescription = this.item.description;
		com.ixlevan.usanews.Radio99658.access$5000(this.radio);
		this.radio.trackInfoShown = true;
		this.radio.showDialog(2);
	}
}
