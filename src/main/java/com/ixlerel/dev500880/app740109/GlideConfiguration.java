package com.ixlerel.dev500880.app740109;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB_8888 decoding, trading memory for colour depth.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
