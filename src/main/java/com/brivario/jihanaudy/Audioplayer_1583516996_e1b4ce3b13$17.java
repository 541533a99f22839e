package com.brivario.jihanaudy;

/**
 * Shows track details once tags are available. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audioplayer_1583516996_e1b4ce3b13$17 implements DialogCallback {
    final Audioplayer_1583516996_e1b4ce3b13 outer;
    final AudioItem item;

    Audioplayer_1583516996_e1b4ce3b13$17(final Audioplayer_1583516996_e1b4ce3b13 outer,
                                         final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo i) {
        outer.removeDialog(3);
        Audioplayer_1583516996_e1b4ce3b13.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (i != null) {
            outer.trackInfoArtist = i.artist;
            outer.trackInfoAlbum = i.album;
            outer.trackInfoYear = i.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoGenre = "";

        // The path comes from the item, not from the returned info.
        outer.trackInfoPath = item.path;

        Audioplayer_1583516996_e1b4ce3b13.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1583516996_e1b4ce3b13.access$5500(outer);
        outer.showDialog(2);
    }
}
