/*
 * A Glide app module that keeps Glide's defaults apart from manifest parsing.
 */
package com.ixvenor.wzb;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/** Makes Glide's annotation processor generate GlideApp. */
@GlideModule
public final class WzbGlideModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from also reading module entries from the manifest.
        return false;
    }
}
