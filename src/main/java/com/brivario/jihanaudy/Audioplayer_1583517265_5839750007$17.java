package com.brivario.jihanaudy;

/**
 * Fills the track fields from the looked-up info, blanking artist, album and genre when none was
 * found. It then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1583517265_5839750007$17
    implements DialogCallback
{

    Audioplayer_1583517265_5839750007$17(Audioplayer_1583517265_5839750007 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1583517265_5839750007.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoPath = val$item.path;
        // Called after all track fields are set, so it sees this item's values.
        Audioplayer_1583517265_5839750007.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1583517265_5839750007.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1583517265_5839750007 this$0;
    final AudioItem val$item;
}
