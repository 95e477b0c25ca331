package com.qualelia.mcbruninho;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// PREFER_ARGB_8888 favours full 32-bit colour over smaller decoded bitmaps.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
