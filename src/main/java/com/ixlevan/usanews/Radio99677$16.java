package com.ixlevan.usanews;

final class TrackInfoLoadedCallback implements TrackInfoCallback
	{
		final Radio99677 radio;
		final AudioItem item;
		
		TrackInfoLoadedCallback (Radio99677 radio, AudioItem item) 
		{
			this.radio = radio;
			this.item = item;
		}
		
		/**
		 * Cancels pending callbacks and the fallback runnable, so the dialog is not shown twice. A
		 * null trackInfo clears artist, album and year to empty strings.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{    		    		    		
    		radio.removeDialog(3);
    		radio.cancelTrackInfoCallbacks();
    		
    		radio.trackInfoTitle = item.title;
    		
    		if (trackInfo != null)
    		{    			
    			radio.trackInfoArtist = trackInfo.artist;
    			radio.trackInfoAlbum = trackInfo.album;
	    		radio.trackInfoYear = trackInfo.year;
    		}
    		else
    		{
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		
    		radio.PlaylistAdapter = "";
    		
    		radio.trackInfoDescription = item.description;   		

    		radio.setPlayerWebLinkText();
    		
    		radio.showingTrackInfo = true;
    		
    		radio.cancelTrackInfoFallbackRunnable();
    		
            radio.showDialog(2);		
    	}
	}
