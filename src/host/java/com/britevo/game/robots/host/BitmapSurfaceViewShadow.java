package com.britevo.game.robots.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part of a SurfaceView under Robolectric, whose own holder hands out no canvas:
 * this holder draws into a bitmap of the view's laid-out size, which keeps what was drawn
 * between frames as a screen does.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceViewShadow extends ShadowSurfaceView {

	/**
	 * One holder per view, so every getHolder call returns the same surface and callback list.
	 */
	private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class BitmapSurfaceHolder extends FakeSurfaceHolder {
		public Bitmap screen;

		/** Creates the surface at the given size and tells every callback, as a device does. */
		public void createSurface(int width, int height) {
			resize(width, height, true);
		}

		/** Gives the surface the view's new size and tells every callback, as a device does on a relayout. */
		public void changeSurface(int width, int height) {
			resize(width, height, false);
		}

		private void resize(int width, int height, boolean created) {
			// A fresh bitmap on every create or change: what was drawn before is dropped, and it
			// starts black.
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			screen.eraseColor(Color.BLACK);
			// Copied to an array so a callback may add or remove callbacks during the loop.
			for (SurfaceHolder.Callback callback : getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				if (created) {
					// surfaceCreated comes before surfaceChanged, in the order a device uses.
					callback.surfaceCreated(this);
				}
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		@Override
		public Canvas lockCanvas() {
			// Null until the surface is created. Every canvas draws into the same bitmap.
			return screen == null ? null : new Canvas(screen);
		}
	}
}
