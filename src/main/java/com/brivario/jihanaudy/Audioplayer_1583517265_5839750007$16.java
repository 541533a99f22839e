package com.brivario.jihanaudy;

/**
 * Bound to one activity and one track item. A successful load hands both the item and the payload
 * to the activity.
 */
final class Audioplayer_1583517265_5839750007$16 implements TrackLoader.Callback
{

    Audioplayer_1583517265_5839750007$16(Audioplayer_1583517265_5839750007 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // only the error codes -3 and -1 keep their message
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }

    @Override
    public final void onLoaded(Payload payload)
    {
        Audioplayer_1583517265_5839750007.access$3300(this$0, val$item, payload);
    }

    final Audioplayer_1583517265_5839750007 this$0;
    final AudioItem val$item;
}
