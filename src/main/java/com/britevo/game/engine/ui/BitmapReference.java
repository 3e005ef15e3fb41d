package com.britevo.game.engine.ui;

public class BitmapReference {
	// the reference to the bitmap resource itself
	public int resourceReference;
	
	// does this tiled image need to have its background tiles individually resized?
	public boolean sizeTilesIndividually;
	
	// the integer scale factor of the bitmap
	public int scaleFactor;

	/**
	 * The default is per-tile resizing with scale factor 1.
	 */
	public BitmapReference(int _resourceReference) {
		this(_resourceReference, true, 1);
	}
	
	public BitmapReference(int _resourceReference, boolean _sizeTilesIndividually) {
		this(_resourceReference, _sizeTilesIndividually, 1);
	}

	public BitmapReference(int _resourceReference, boolean _sizeTilesIndividually, int _scaleFactor) {
		resourceReference = _resourceReference;
		sizeTilesIndividually = _sizeTilesIndividually;
		scaleFactor = _scaleFactor;
	}
}
