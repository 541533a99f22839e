package com.brivario.jihanaudy;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message instead of dialog 2.
 */
final class Audioplayer_1583517265_5839750007$19
    implements Runnable
{

    Audioplayer_1583517265_5839750007$19(Audioplayer_1583517265_5839750007 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.brivario.jihanaudy.R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1583517265_5839750007 this$0;
}
