package net.mivorio.dev260045.app406796;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Glide prefers full 32-bit ARGB_8888 when decoding, which uses more memory than a 16-bit
        // format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
