package com.brivario.jihanaudy;

import android.widget.Toast;

final class Audioplayer_1583517519_22efd15277$19 implements Runnable {
	final Audioplayer_1583517519_22efd15277 outer;

	Audioplayer_1583517519_22efd15277$19(Audioplayer_1583517519_22efd15277 audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
