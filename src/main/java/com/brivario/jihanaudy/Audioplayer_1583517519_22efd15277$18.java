package com.brivario.jihanaudy;

final class Audioplayer_1583517519_22efd15277$18 implements Runnable {
	final Audioplayer_1583517519_22efd15277 outer;
	final AudioItem item;

	Audioplayer_1583517519_22efd15277$18(Audioplayer_1583517519_22efd15277 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1583517519_22efd15277.access$5300(outer);
		// Unlike the metadata listener, this runs before the fields are set.
		Audioplayer_1583517519_22efd15277.access$5500(outer);

		outer.trackInfoPath = item.path;
		outer.trackInfoTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoComment = "";

		outer.trackInfoDuration = item.duration;
		Audioplayer_1583517519_22efd15277.access$5100(outer);
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
