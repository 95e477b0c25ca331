package com.qualelia.mcbruninho;

/**
 * Resources that the view helpers read, by the names they use.
 */
public final class LibraryResources {
	private LibraryResources() {
	}

	public static final class StyleableResources {
		private StyleableResources() {
		}

		/** 0 aspectFlags, 1 heightRatio, 2 referenceView, 3 widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
