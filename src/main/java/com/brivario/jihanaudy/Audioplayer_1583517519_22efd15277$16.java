package com.brivario.jihanaudy;

/** Listens for when a particular item is ready. */
final class Audioplayer_1583517519_22efd15277$16 implements TrackLoader.Callback {
    final Audioplayer_1583517519_22efd15277 outer;
    final AudioItem item;

    Audioplayer_1583517519_22efd15277$16(Audioplayer_1583517519_22efd15277 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(Payload playermedia) {
        Audioplayer_1583517519_22efd15277.access$3300(outer, item, playermedia);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only status codes -3 and -1 keep their message. All other codes are ignored.
        if (i == -3 || i == -1) {
            outer.errorMessage = s;
        }
    }
}
