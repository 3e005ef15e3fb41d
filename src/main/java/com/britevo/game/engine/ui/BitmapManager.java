/*
 * Caches decoded bitmaps by reference id. On a miss, getBitmap resolves the id through the
 * activity, decodes the resource, and rescales it by BITMAP_TILE_PIXEL_SIZE times scaleFactor over
 * TILE_PIXEL_SIZE. It then wraps the result in a BitmapDefinition and stores it. If loading fails
 * once, every cached bitmap is disposed and the load is retried one time. The public methods are
 * synchronized on this manager, so loads and evictions from different threads do not interleave.
 */
package com.britevo.game.engine.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.britevo.game.engine.EngineActivity;

public class BitmapManager {
	// sparse array of BitmapDefinitions 
	private SparseArray<BitmapDefinition> m_bitmapMap = new SparseArray<BitmapDefinition>();

	private static final int GARBAGE_COLLECT_INTERVAL = 3;
	private int m_loadedImageCount = 0;
	
	// get bitmap from Bitmap or drawable
	public synchronized BitmapDefinition getBitmap(View view, int bitmapReference) {
		// A negative index means the id is not cached. Once it is cached, every call returns the
		// same definition object until it is cleared.
		if(m_bitmapMap.indexOfKey(bitmapReference) < 0) {
			EngineActivity activity = (EngineActivity)view.getContext();


			// parse out the scaleFactor and the backing tile dimension
			BitmapReference ref = activity.bitmapResourceResolver.resolveBitmapReference(bitmapReference);
			if (ref == null) {
				// An id that cannot be resolved fails at once, without the retry.
				throw new IllegalArgumentException("Invalid bitmap reference " + bitmapReference);
			}

			// construct the bitmap
			BitmapDefinition result = null;
			Resources res = view.getResources();
			boolean previouslyFailed = false;
			// The loop runs at most twice. The first failure sets previouslyFailed and empties the
			// cache, and a second failure throws.
			while (result == null) {
				// create the base Bitmap from the drawable resource
				try {
					Bitmap bitmap = BitmapFactory.decodeResource(res, ref.resourceReference);
					// and now create a new bitmap re-sized to fit with the background 
					// tiles
					bitmap = resizeBitmap(activity, bitmap, ref);
					
					result = new BitmapDefinition(activity, bitmap);
				} catch(Throwable t) {
					// Catching Throwable lets errors thrown while decoding or resizing, such as
					// running out of memory, trigger the cache flush and retry.
					if (previouslyFailed) {
						// give up, no bitmap available
						throw new IllegalStateException("Unable to load bitmap " + bitmapReference, t);
					}
					
					// record the issue and clear existing pre-loaded images
					// from memory so this image can be loaded successfully
					previouslyFailed = true;
					Log.e("ctge", "First exception loading bitmap " + bitmapReference, t);
					// Definitions handed out earlier are disposed as well, so their bitmap field
					// becomes null.
					this.clearBitmapDefinitions();
				}
			}
	
			// periodically gc after loading images
			if (m_loadedImageCount++ % GARBAGE_COLLECT_INTERVAL == 0) {
				// The post-increment tests the count before it rises. Counts 0, 3 and 6, meaning
				// the 1st, 4th and 7th loads, trigger a collection.
				System.gc();
			}

			// cache the result
			m_bitmapMap.put(bitmapReference, result);
			
			return result;
		}

		return m_bitmapMap.get(bitmapReference);
	}
	
	private Bitmap resizeBitmap(EngineActivity activity, Bitmap source, BitmapReference bitmapReference) {
		int widthPixels = source.getWidth();
		int heightPixels = source.getHeight();
		// Example: with TILE_PIXEL_SIZE 32, BITMAP_TILE_PIXEL_SIZE 16, scaleFactor 1 and a width
		// of 320, this gives 16*1*320/32 = 160.
		double scaleWidthPixels = 
				((double) activity.BITMAP_TILE_PIXEL_SIZE * bitmapReference.scaleFactor * widthPixels) / 
				activity.TILE_PIXEL_SIZE;
		double scaleHeightPixels = 
				((double) activity.BITMAP_TILE_PIXEL_SIZE * bitmapReference.scaleFactor * heightPixels) / 
				activity.TILE_PIXEL_SIZE;
		
		Bitmap resizedImage = source;
		// Only the width is compared. If it already matches, the source is returned unscaled.
		if (widthPixels != (int)scaleWidthPixels) {
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			resizedImage = Bitmap.createBitmap((int)scaleWidthPixels, (int)scaleHeightPixels, conf);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			
			Canvas canvas = new Canvas(resizedImage);
			
			// Only whole tiles are copied, because widthTiles and heightTiles use integer
			// division. For example, a 100-pixel width with 32-pixel tiles copies 3 columns of
			// tiles, and the last 4 pixels are not drawn. Each target cell is
			// BITMAP_TILE_PIXEL_SIZE square whatever the scaleFactor.
			if (bitmapReference.sizeTilesIndividually) {
				Rect src = new Rect();
				Rect dest = new Rect();
				int widthTiles = widthPixels / activity.TILE_PIXEL_SIZE;
				int heightTiles = heightPixels / activity.TILE_PIXEL_SIZE;
	
				for (int xtile = 0; xtile < widthTiles; xtile++) {
					for (int ytile = 0; ytile < heightTiles; ytile++) {
						src.left = xtile * activity.TILE_PIXEL_SIZE;
						src.top = ytile * activity.TILE_PIXEL_SIZE;
						src.right = src.left + activity.TILE_PIXEL_SIZE;
						src.bottom = src.top + activity.TILE_PIXEL_SIZE;
						
						dest.left = xtile * activity.BITMAP_TILE_PIXEL_SIZE;
						dest.top = ytile * activity.BITMAP_TILE_PIXEL_SIZE;
						dest.right = dest.left + activity.BITMAP_TILE_PIXEL_SIZE;
						dest.bottom = dest.top + activity.BITMAP_TILE_PIXEL_SIZE;
					
						canvas.drawBitmap(source, src, dest, paint);
					}
				}
			} else {
				// The whole image is stretched in one draw to the scaled size.
				Rect src = new Rect(0, 0, widthPixels, heightPixels);
				Rect dest = new Rect(0, 0, (int)scaleWidthPixels, (int)scaleHeightPixels);
				canvas.drawBitmap(source, src, dest, paint);
			}
			  
			// The source is recycled only when a new bitmap replaced it; otherwise it is the
			// returned object.
			source.recycle();
		}
		
		return resizedImage;
	}
	
	public synchronized void clearBitmapDefinitions() {
		int size = m_bitmapMap.size();
		for (int index = 0; index < size; index++) {
			BitmapDefinition def = m_bitmapMap.valueAt(index);
			// Disposing recycles each bitmap before the map is emptied.
			def.dispose();
		}
		m_bitmapMap.clear();
		
		System.gc(); // clear native heap
	}
	
	public synchronized void clearBitmapDefinition(int bitmapReference) {
		BitmapDefinition def = m_bitmapMap.get(bitmapReference);
		// An id that is not cached is ignored.
		if (def != null) {
			def.dispose();
			m_bitmapMap.remove(bitmapReference);
		}
	}
}
