/*
 * A Glide module that asks Glide to decode images in ARGB_8888 where it can, and registers no
 * extra components of its own.
 */
package com.ixlerel.dev500880.app740109;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
