package com.mivorio.dev677517.app711689;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide Configuration.
 * <p/>
 *     Change the default setting: prefer the ARGB_8888 decode format.
 * </p>
 */
public class GlideConfiguration implements GlideModule {
	/**
	 * Only the decode format is set; every other builder setting keeps its value.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * No components are registered; Glide's defaults are kept.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
