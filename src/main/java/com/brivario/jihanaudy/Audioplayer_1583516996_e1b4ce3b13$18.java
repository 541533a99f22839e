package com.brivario.jihanaudy;

/**
 * Shows dialog 2 with only the item's title and path; every tag field is left blank.
 */
final class Audioplayer_1583516996_e1b4ce3b13$18 implements Runnable {
    final Audioplayer_1583516996_e1b4ce3b13 outer;
    final AudioItem item;

    Audioplayer_1583516996_e1b4ce3b13$18(final Audioplayer_1583516996_e1b4ce3b13 outer,
                                         final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1583516996_e1b4ce3b13.access$5300(outer);
        Audioplayer_1583516996_e1b4ce3b13.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoGenre = "";
        outer.trackInfoPath = item.path;
        Audioplayer_1583516996_e1b4ce3b13.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
