package com.britevo.game.engine.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.timer.FrameTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameSurfaceLayout extends ViewGroup {

	
	private List<View> m_initializedSurfaceList = new ArrayList<View>(); 
	
	public GameSurfaceLayout(Context context) {
		super(context);
	}
	
	public GameSurfaceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GameSurfaceLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public synchronized void notifySurfaceInitialized(GameSurfaceView view) {
		if (!m_initializedSurfaceList.contains(view)) {
			m_initializedSurfaceList.add(view);
		}
		// Counted against getChildCount(), so every child must be a surface that reports here.
		boolean allInitialized = (getChildCount() == m_initializedSurfaceList.size());

		// now that all the surfaces are initialized, start the engine (this
		// will wake up the old thread or create a new one if needed)
		if (allInitialized) {
			final EngineActivity activity = (EngineActivity)getContext();
			
			// queue the notification of the surface changes on the
			// synchronized ui event queue
			activity.frameTimer.queueSynchronizedUiEvent(new Runnable() {
				@Override
				public void run() {
					activity.notifyGameSurfaceViewsChanged();
				}
			});
			
			// if the frameTimer isn't running yet, then 
    		// start it now
    		if (!activity.frameTimer.isRunning()) {
    			activity.frameTimer.start();
    		} else {
    			activity.frameTimer.resume(FrameTimer.PAUSE_REASON_SURFACE_VIEW);
    		}
		}
	}

	/**
	 * Clear the game data when the first surface is destroyed after all
	 * surfaces were initialized. This will synchronize with the engine's
	 * run() loop.
	 */
	public synchronized void notifySurfaceDestroyed(GameSurfaceView view) {
		// Checked before removal, so only the first destroy after all were ready pauses the timer.
		boolean allInitialized = (getChildCount() == m_initializedSurfaceList.size()); 
		m_initializedSurfaceList.remove(view);
		if (allInitialized) {
			EngineActivity activity = (EngineActivity)getContext();
			if (activity.frameTimer.isRunning()) {
				// clear all the existing buffered ui data
				this.synchronizedClearUiData();

				// pause with the surfaces change token until all
				// the surfaces are initialized again
				activity.frameTimer.pause(FrameTimer.PAUSE_REASON_SURFACE_VIEW);
			}
		}
	}
	
	/**
	 * Compute the screen tile size and lay out the child surfaces along
	 * the layout orientation, giving fixed-size children their tile count
	 * and sharing the remaining space among the auto-sized children.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		EngineActivity activity = (EngineActivity)getContext();
		
		IGameSurfaceViewParamResolver params = activity.gameSurfaceViewParamResolver;
		int totalWidthPixels = r - l;
		int totalHeightPixels = b - t;
		
		// layout orientation is how the container will layout the surfaces in it
		IGameSurfaceViewParamResolver.Orientation o = params.getLayoutOrientation();
		
		// first measure the results of the dynamic surface tile size, and then
		// base everything else off of that
		int origScreenTilePixelSize = activity.SCREEN_TILE_PIXEL_SIZE;
		int measureSpecTileSize, screenTilePixelSize;
		IGameSurfaceViewParamResolver.Orientation measureOrientation = params.getMeasurementOrientation();
		switch(measureOrientation) {
		case VERTICAL:
			// The measured tile count is used as a divisor and must not be zero.
			measureSpecTileSize = totalHeightPixels / params.getMeasurementTileCount(totalWidthPixels, totalHeightPixels);
			break;
		// horizontal is the default
		default:
			measureSpecTileSize = totalWidthPixels / params.getMeasurementTileCount(totalWidthPixels, totalHeightPixels);
		}
		
		// finally enforce maximum tile size if it was requested
		screenTilePixelSize = measureSpecTileSize;
		// Without growth allowed, screen tiles are capped at the source tile size.
		if (!params.allowTilesToGrow() && screenTilePixelSize > activity.TILE_PIXEL_SIZE) {
			screenTilePixelSize = activity.TILE_PIXEL_SIZE;
		}
		
		// if the layout or the tile size changed, then clear all existing
		// bitmaps and queued ui events
		if (changed || origScreenTilePixelSize != screenTilePixelSize) {
			this.synchronizedClearUiData();	
		}

		activity.initializeScreenTilePixelSize(screenTilePixelSize);
		
		// compute the size of each child in the layout direction and
		// collect the children that are sized automatically
		int childCount = getChildCount();
		Map<View,Rect> childLayoutMap = new HashMap<View,Rect>();
		List<View> childAutoSizeList = new ArrayList<View>();
		int autoSizeRemainder = 0;
		int totalPixels = 0;
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			
			// see how big this content should be
			int numTiles = params.getLayoutOrientationTileCountLimit(child.getId(), screenTilePixelSize, totalWidthPixels, totalHeightPixels); 
			int axisMaxPixels;
			// A count of zero or less marks an auto-sized child; fixed children use up space
			// first.
			if (numTiles <= 0) {
				axisMaxPixels = 0;
				childAutoSizeList.add(child);
			} else {
				axisMaxPixels = screenTilePixelSize * numTiles;
				totalPixels += axisMaxPixels;
			}
			
			// pixels along the row/col
			Rect currentRect = new Rect();
			switch (o) {
			case VERTICAL:
				currentRect.left = 0;
				currentRect.right = totalWidthPixels;
				currentRect.top = 0;
				currentRect.bottom = axisMaxPixels;
				break;
			// horizontal is the default
			default:
				currentRect.left = 0;
				currentRect.right = axisMaxPixels;
				currentRect.top = 0;
				currentRect.bottom = totalHeightPixels;
			}
			childLayoutMap.put(child, currentRect);
		}

		// evenly distribute the remaining space amongst the auto sized
		// children; the first one also gets any leftover remainder
		switch (o) {
		case VERTICAL:
			autoSizeRemainder = totalHeightPixels - totalPixels;
			break;
		// horizontal is the default
		default:
			autoSizeRemainder = totalWidthPixels - totalPixels;
		}
		int pixelsLayoutDirection = 0;
		int pixelsLayoutDirectionRemainder = 0;
		if (!childAutoSizeList.isEmpty()) {
			int count = childAutoSizeList.size();
			pixelsLayoutDirection = autoSizeRemainder / count;
			// For example, 100 pixels over 3 auto children gives 33 each and 1 extra to the first.
			pixelsLayoutDirectionRemainder = autoSizeRemainder - (pixelsLayoutDirection * count);
		}		

		// finally set up the rectangles in the child leaves
		int layoutOffset = 0, layoutIncrement;
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			Rect currentRect = childLayoutMap.get(child);
			
			// pixels along the row/col
			if (childAutoSizeList.contains(child)) {
				// this view is auto-sized in the layout direction
				// set the pixels in the layout direction for this view
				switch (o) {
				case VERTICAL:
					currentRect.top = layoutOffset;
					currentRect.bottom = layoutOffset + pixelsLayoutDirection + pixelsLayoutDirectionRemainder;
					break;
				// horizontal is the default
				default:
					currentRect.left = layoutOffset;
					currentRect.right = layoutOffset + pixelsLayoutDirection + pixelsLayoutDirectionRemainder;
				}
				
				// clean up the leftover and adjust to current offset
				layoutOffset += pixelsLayoutDirection + pixelsLayoutDirectionRemainder;
				pixelsLayoutDirectionRemainder = 0;
			} else {
				// set the pixels in the layout direction for this view
				switch (o) {
				case VERTICAL:
					// The fixed size was stored in the end edge in the first pass, and is shifted
					// here by the offset.
					layoutIncrement = currentRect.bottom;
					currentRect.top = layoutOffset;
					currentRect.bottom += layoutOffset;
					break;
				// horizontal is the default
				default:
					layoutIncrement = currentRect.right;
					currentRect.left = layoutOffset;
					currentRect.right += layoutOffset;
				}
				
				// adjust to current offset
				layoutOffset += layoutIncrement;
			}
		}
		
		// now do the actual layout
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			Rect currentRect = childLayoutMap.get(child);
			child.layout(currentRect.left, currentRect.top, currentRect.right, currentRect.bottom);
		}
	}

	private void synchronizedClearUiData() {
		EngineActivity activity = (EngineActivity)getContext();
		// Clearing runs on the timer's synchronized queue so it does not race the engine loop.
		activity.frameTimer.queueSynchronizedUiEvent(new Runnable() {
			@Override
			public void run() {
				if (activity.uiEventQueue != null) {
					activity.uiEventQueue.clearEventQueue();
				}
				if (activity.bitmapManager != null) {
					activity.bitmapManager.clearBitmapDefinitions();
				}
			}
		});
	}
}
