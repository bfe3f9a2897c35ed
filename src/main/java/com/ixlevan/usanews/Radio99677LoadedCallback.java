package com.ixlevan.usanews;

final class Radio99677LoadedCallback implements TrackInfoCallback
	{
		final Radio99677 radio;
		final AudioItem item;
		
		Radio99677LoadedCallback (Radio99677 radio, AudioItem item) 
		{
			this.radio = radio;
			this.item = item;
		}
		
		/**
		 * Clears the pending task and item, so the dialog is not shown twice. A null trackInfo
		 * clears artist, album and year to empty strings.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{    		    		    		
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.pendingTrackInfo = null;
    		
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
    		
    		radio.trackInfoShoutcast = "";
    		
    		radio.trackInfoDescription = item.description;   		

    		radio.trackInfoScrollY = 0;
    		
    		radio.showingTrackInfo = true;
    		
            radio.showDialog(2);		
    	}
	}
