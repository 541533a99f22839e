package com.brivario.jihanaudy;

/**
 * Passes load results for one item back to the outer object.
 */
final class Audioplayer_1583516996_e1b4ce3b13$16 implements TrackLoader.Callback {
    final Audioplayer_1583516996_e1b4ce3b13 outer;
    final AudioItem item;

    Audioplayer_1583516996_e1b4ce3b13$16(final Audioplayer_1583516996_e1b4ce3b13 outer,
                                         final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final Payload payload) {
        Audioplayer_1583516996_e1b4ce3b13.access$3300(outer, item, payload);
    }

    @Override
    public final void onMessage(final String s, final int n) {
        // Only codes -3 and -1 store the message. Any other code is ignored.
        if (n == -3 || n == -1) {
            outer.errorMessage = s;
        }
    }
}
