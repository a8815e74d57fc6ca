package com.mivorio.dev677517.app711689;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.a_2;

/**
 * Glide Configuration.
 * <p/>
 *     Change the default setting: prefer the ARGB_8888 decode format.
 * </p>
 */
public class GlideConfiguration implements a {
	/**
	 * Only the field g is assigned; every other builder setting keeps its value.
	 */
	@Override
	public final void a(f_2 builder) {
		builder.g = a_2.PREFER_ARGB_8888;
	}
}
