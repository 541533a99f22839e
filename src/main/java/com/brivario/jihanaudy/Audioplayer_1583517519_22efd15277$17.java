package com.brivario.jihanaudy;

final class Audioplayer_1583517519_22efd15277$17 implements DialogCallback {
    final Audioplayer_1583517519_22efd15277 outer;
    final AudioItem item;

    Audioplayer_1583517519_22efd15277$17(Audioplayer_1583517519_22efd15277 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        outer.removeDialog(3);
        Audioplayer_1583517519_22efd15277.access$5300(outer);

        outer.trackInfoPath = item.path;
        if (metadata != null) {
            outer.trackInfoTitle = metadata.title;
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
        } else {
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoComment = "";

        outer.trackInfoDuration = item.duration;
        Audioplayer_1583517519_22efd15277.access$5100(outer);
        // Marked ready only after every field is filled, just before the dialog is shown.
        outer.showingTrackInfo = true;

        // Show track metadata in a dialog
        Audioplayer_1583517519_22efd15277.access$5500(outer);
        outer.showDialog(2);
    }
}
