// Stand-in for the Umeng social SDK: an image attached to a share (only the URL form the app uses).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }
}
