/*
 * A Glide module that sets the bitmap decode format and adds no components of its own.
 */
package com.mivorio.dev842139.app956582;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final android.content.Context context, final GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel and keeps alpha.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(final android.content.Context context, final com.bumptech.glide.Glide glide) {
    }
}
