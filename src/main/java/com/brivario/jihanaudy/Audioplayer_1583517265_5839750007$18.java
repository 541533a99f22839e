package com.brivario.jihanaudy;

/**
 * Gives the same result as the callback with no track info. Here, though, access$5500 runs before
 * the fields change and before showingTrackInfo is set.
 */
final class Audioplayer_1583517265_5839750007$18
    implements Runnable
{

    Audioplayer_1583517265_5839750007$18(Audioplayer_1583517265_5839750007 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1583517265_5839750007.access$5300(this$0);
        Audioplayer_1583517265_5839750007.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoPath = val$item.path;
        Audioplayer_1583517265_5839750007.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1583517265_5839750007 this$0;
    final AudioItem val$item;
}
