// Stand-in for the DCloud uni-app runtime: this runtime loads no images, so there is nothing to set up.
package io.dcloud.common.util;

import android.content.Context;

public class ImageLoaderUtil {

    public static void initImageLoaderL(Context context) {
    }
}
