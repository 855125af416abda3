package com.mivorio.dev842139.app956582;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Decodes images as ARGB_8888, keeping alpha and full colour.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
