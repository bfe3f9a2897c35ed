package com.ixlevan.usanews;

final class ShowTrackInfoTask implements Runnable 
{
	  final Radio99689 radio;
      final AudioItem item;
      ShowTrackInfoTask(Radio99689 radio, AudioItem item) 
      {
    	  this.radio = radio;
    	  this.item = item;
      }
      
	  @Override
	  public final void run() 
      {
          // Shows the item's own title and description with no looked-up metadata. The state is
          // refreshed here before showingTrackInfo becomes true.
          radio.removeDialog(3);
          Radio99689.clearPendingInfo(radio);
          Radio99689.refreshTrackInfoState(radio);
          radio.trackInfoTitle = item.title;
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          Radio99689.updateTrackInfoViews(radio);
          radio.showingTrackInfo = true;
          radio.showDialog(2);
      }
}
