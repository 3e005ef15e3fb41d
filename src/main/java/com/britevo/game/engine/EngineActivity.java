package com.britevo.game.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.sound.SoundManager;
import com.britevo.game.engine.timer.FrameTimer;
import com.britevo.game.engine.ui.BitmapManager;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.ui.IBitmapResourceResolver;
import com.britevo.game.engine.ui.IGameManagerChangeListener;
import com.britevo.game.engine.ui.IGameSurfaceViewParamResolver;
import com.britevo.game.engine.ui.IGameSurfaceViewsChangeListener;
import com.britevo.game.engine.ui.UiEventQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the base activity for the whole architecture.
 */
public abstract class EngineActivity extends Activity {

	/**
	 * Used to globally identify this instance of the activity. Use a different ID for each Activity which needs to exist as a
	 * global singleton.
	 */
	protected abstract int getActivityId();

	/** How the Menu button should be treated. */
	public enum MenuButtonAction {
		IGNORE,
		EMULATE_BACK_BUTTON,
		DISPLAY_MENU
	};

	/** How the Menu button (if one exists) should be treated by this activity. */
	protected abstract MenuButtonAction getMenuButtonAction();

	/** Override this and define all "LOCAL" resource strings which need to extracted for use within all screens within this activity. 
	 * Pass in to {@link EngineBundle} helper. Then use {@link EngineBundle#get(String)} to retrieve the resource ID associated with a
	 * generic reference for a resource string ID. CAUTIONARY NOTE: {@link #autoLocalizeStrings} supports auto-generateation of mappings via Reflection. */
	protected abstract void initializeLocalizedStrings(EngineBundle bundle);

	/** Activity state shared by all instances with the same activity ID, so it survives activity recreation; static, so it holds none of them */
	private static class EngineActivityData {
		public List<IEngineActivityChangeListener> engineActivityChangeListenerList = new ArrayList<IEngineActivityChangeListener>();
		public List<IGameSurfaceViewsChangeListener> gameSurfaceViewChangeListenerList = new ArrayList<IGameSurfaceViewsChangeListener>();
		public List<IGameManagerChangeListener> gameManagerChangeListenerList = new ArrayList<IGameManagerChangeListener>();
		public SparseArray<GameManager> activeGameManagerMap = new SparseArray<GameManager>();
		public SparseArray<GameRenderer> gameRendererMap = new SparseArray<GameRenderer>();
		public IActivityListener activityListener = null;
		public FrameTimer frameTimer;
		public BitmapManager bitmapManager;
		public UiEventQueue uiEventQueue;
		public EngineBundle engineBundle;
		public SoundManager soundManager;

		public void initialize(EngineActivity activity) {
			frameTimer = new FrameTimer(activity);
			bitmapManager = new BitmapManager();
			uiEventQueue = new UiEventQueue();
			engineBundle = new EngineBundle();
			soundManager = new SoundManager(activity);
		}
	}

	/** Holds all of the dynamic data that should persist through configuration changes (ex. changing orientation). Indexed by Activity ID. */
	private static final SparseArray<EngineActivityData> m_activityDataMap = new SparseArray<EngineActivityData>();

	/** The base value for computing the font size, relative to the screen tile pixel size. */
	public float BASE_FONT_SIZE = 0.30f;
	/** The font scaling factor for the default highlighted font, relative to the screen tile pixel size. */
	public float BASE_FONT_SIZE_HIGHLIGHT = 0.4f;
	/** Computed in {@link #initializeScreenTilePixelSize(int)}. */
	public float BASE_FONT_SIZE_PX = 0.0f;
	/** Computed in {@link #initializeScreenTilePixelSize(int)}. */
	public float BASE_FONT_SIZE_HIGHLIGHT_PX = 0.0f;

	/** The manager for this Activity, stored as non-serializable data */
	public BitmapManager bitmapManager;
	/** The outside object resolving the resource IDs and drawable resource IDs to bitmaps and drawables */
	public IBitmapResourceResolver bitmapResourceResolver;
	/** The manager for this Activity, stored as non-serializable data */
	public UiEventQueue uiEventQueue;
	/** The manager for this Activity, stored as non-serializable data */
	public FrameTimer frameTimer;
	/** The resolver of the GameSurfaceView layout parameters, which resides outside of this object */
	public IGameSurfaceViewParamResolver gameSurfaceViewParamResolver;
	/** The manager for this Activity, stored as non-serializable data */
	public SoundManager soundManager;
	
	/** Default tile size. May not match the actual screen tile size. */
	public int TILE_PIXEL_SIZE = 48;
	/** The actual screen tile resolution. Populated by {@link #initializeScreenTilePixelSize(int)} */
	public int SCREEN_TILE_PIXEL_SIZE;
	/** The size for any bitmap we create: the smaller of the screen tile size and {@link #TILE_PIXEL_SIZE}. */
	public int BITMAP_TILE_PIXEL_SIZE;

	/** The data for this Activity, which we need to persist, save, etc. */
	private EngineActivityData data;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Looking up by activity ID lets a recreated instance (e.g. after rotation) reuse the
		// timer, managers and listeners of the previous one instead of rebuilding them.
		data = m_activityDataMap.get(getActivityId());
		if (data == null)
		{
		    data = new EngineActivityData();
		    m_activityDataMap.put(getActivityId(), data);
			// Initialization happens after the data is stored in the map, so anything it creates
			// is tied to this activity ID from the first instance on.
			data.initialize(this);
			
			// obtain localized strings via the initializer. We only want to do it once, and not after e.x. a config change
			initializeLocalizedStrings(data.engineBundle);
		}
		else
		{
			// notify the listeners of the new Activity instance
			data.frameTimer.queueSynchronizedUiEvent(new Runnable() {
				@Override
				public void run() {
					// The listener loop runs as a synchronized UI event on the frame timer rather
					// than directly, so it is ordered with the other queued events.
					for(IEngineActivityChangeListener listener : data.engineActivityChangeListenerList) {
						listener.onEngineActivityChanged(EngineActivity.this);
					}
				}
			});
		}
		
		// points to our persisted objects (i.e. the FrameTimer, BitmapManager, etc.)
		bitmapManager = data.bitmapManager;
		// These fields are copies of the references held in the shared data; replacing an object
		// in the data does not update them.
		uiEventQueue = data.uiEventQueue;
		frameTimer = data.frameTimer;
		soundManager = data.soundManager;
			
		// The persisted references are set before super.onCreate so they are already assigned
		// during the base class's creation.
		super.onCreate(savedInstanceState);

		// listen for the screen turning off
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		m_sleepButtonBroadcastReceiver = new SleepButtonBroadcastReceiver();
		this.registerReceiver(m_sleepButtonBroadcastReceiver, filter);

		// no title bar, fullscreen and keep screen on
		int window_fs = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int window_ksn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		
		// The no-title feature must be requested before any content is set on the window, so this
		// belongs in onCreate ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(window_fs | window_ksn, window_fs | window_ksn);

		// dim the system bars on devices which have them
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		
		// allows us to utilize the STREAM_MUSIC stream such that the user can easily adjust its global value
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// hand the back key over to the frame timer
            frameTimer.notifyBackButtonHit();
			// Returning true consumes the back key, so the activity is not finished by the default
			// handling; the frame timer decides what back means.
			result = true;
		}
		else
    	{
    		// Keys other than back are forwarded to super.onKeyUp.
    		result = super.onKeyUp(keyCode, msg);
    	}

		return result;
	}
	
	/** Convenience method to find a {@link GameSurfaceView} by its view ID */
	public GameSurfaceView findGameSurfaceView(int id)
	{
		return (GameSurfaceView)findViewById(id);
	}
	
	/** Starts the given activity for a result, from the UI thread */
    public void startActivity(final int requestCode, final Class<?> activityClass)
    {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent i = new Intent(EngineActivity.this, activityClass);
				EngineActivity.this.startActivityForResult(i, requestCode);
			}
		});
    }

   @Override
   public boolean onMenuOpened(int featureId, Menu menu)
   {
	   // Returning false keeps the platform's menu closed.
	   boolean result = false;

	    switch (getMenuButtonAction())
	    {
			case EMULATE_BACK_BUTTON:
				// simulate back button hit rather than displaying the menu
				frameTimer.notifyBackButtonHit();
				break;

			case IGNORE:
				// The menu stays closed and the frame timer is left untouched.
				result = false;
				break;

			case DISPLAY_MENU:
				// pause the frame timer while the menu is open; resumed in onOptionsMenuClosed
				frameTimer.pause(FrameTimer.PAUSE_REASON_MENU);

		        result = super.onMenuOpened(featureId, menu);
			
				break;
			}
		
      return result;
   }

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);

		// restart the timer again
        frameTimer.resume(FrameTimer.PAUSE_REASON_MENU);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with resume(PAUSE_REASON_ACTIVITY) in onResume.
		frameTimer.pause(FrameTimer.PAUSE_REASON_ACTIVITY);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		frameTimer.resume(FrameTimer.PAUSE_REASON_ACTIVITY);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Unregistering here matches the registration in onCreate; every instance registers its
		// own receiver, so every instance must unregister it.
		unregisterReceiver(m_sleepButtonBroadcastReceiver);

		// a precautionary measure which clears any accumulating elements on the UiThread
		uiEventQueue.clearEventQueue();

		// the frame timer is only paused, not terminated, unless the activity is closed for good:
		// then the shared data is dropped and its timer and sound released, so that they no longer
		// hold this activity
		frameTimer.pause(FrameTimer.PAUSE_REASON_ACTIVITY);
		if (isFinishing()) {
			m_activityDataMap.remove(getActivityId());
			frameTimer.stop();
			soundManager.dispose();
		}
	}
	
	
    /**
     * The receiver only needs to exist and be registered for ACTION_SCREEN_OFF; it does no work.
     */
    private final class SleepButtonBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// intentionally empty
       	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// notify any listener of the activity request code
		if (this.data.activityListener != null) {
			this.data.activityListener.activityComplete(requestCode);
		}
	}

	/**
	 * Sets the screen tile pixel size and derives the bitmap tile size and font pixel sizes from it. Bitmap definitions
	 * are cleared when the size changes.
	 */
	public void initializeScreenTilePixelSize(int screenTilePixelSize) {
		// The bitmap definitions are cleared only when the size actually changes, and the clear
		// runs as a synchronized UI event. The fields below are updated at once.
		if (SCREEN_TILE_PIXEL_SIZE != screenTilePixelSize) {

			frameTimer.queueSynchronizedUiEvent(new Runnable() {
				@Override
				public void run() {
					bitmapManager.clearBitmapDefinitions();
				}
			});
		}
		
    	SCREEN_TILE_PIXEL_SIZE = screenTilePixelSize;
		// Bitmaps are never larger than TILE_PIXEL_SIZE, e.g. a screen tile of 64 with
		// TILE_PIXEL_SIZE 48 gives 48, and a screen tile of 32 gives 32.
		BITMAP_TILE_PIXEL_SIZE = Math.min(SCREEN_TILE_PIXEL_SIZE, TILE_PIXEL_SIZE);
		// For example, a screen tile of 64 px gives 64 * 0.30 = 19.2 px for the base font and 64 *
		// 0.4 = 25.6 px for the highlight font.
		BASE_FONT_SIZE_PX = SCREEN_TILE_PIXEL_SIZE * BASE_FONT_SIZE;
		BASE_FONT_SIZE_HIGHLIGHT_PX = SCREEN_TILE_PIXEL_SIZE * BASE_FONT_SIZE_HIGHLIGHT;
	}

	
	public void initialize(IBitmapResourceResolver bitmapResourceResolver, IGameSurfaceViewParamResolver gameSurfaceViewParamResolver) {

		this.bitmapResourceResolver = bitmapResourceResolver;
		this.gameSurfaceViewParamResolver = gameSurfaceViewParamResolver;
	}

	/** Any implementing class should call this to detect for onActivityResult events */
	public synchronized void setActivityListener(IActivityListener activityListener) {
		data.activityListener = activityListener;
	}

	/** Sets the active {@link GameManager} for a game surface view and notifies the listeners */
	public synchronized void setActiveGameManager(int gameSurfaceViewId, GameManager gameManager) {
		// Put replaces any earlier manager for the same view ID; listeners are told even when the
		// same manager is set again.
		data.activeGameManagerMap.put(gameSurfaceViewId, gameManager);
		
		// apply gameManager to the surface or update its references
		for(IGameManagerChangeListener listener : data.gameManagerChangeListenerList) {
			listener.onGameManagerChanged(gameSurfaceViewId, gameManager);
		}
	}

	/** Returns the active {@link GameManager} for a game surface view */
	public synchronized GameManager getActiveGameManager(int gameSurfaceViewId) {
		return data.activeGameManagerMap.get(gameSurfaceViewId);
	}

	public synchronized GameRenderer getGameRenderer(int gameSurfaceViewId) {
		return data.gameRendererMap.get(gameSurfaceViewId);
	}

	/** Sets the {@link GameRenderer} for a game surface view */
	public synchronized void setGameRenderer(int gameSurfaceViewId, GameRenderer gameRenderer) {
		data.gameRendererMap.put(gameSurfaceViewId, gameRenderer);
	}

	/** This is triggered whenever the {@link GameManager} for the {@link GameSurfaceView} is changed */
	public synchronized void addGameManagerChangedListener(IGameManagerChangeListener gameManagerChangeListener) {
		// The contains check keeps each listener registered at most once, so it is notified once
		// per change.
		if (!data.gameManagerChangeListenerList.contains(gameManagerChangeListener)) {
			data.gameManagerChangeListenerList.add(gameManagerChangeListener);
		}
	}

	/** This is triggered whenever the {@link GameManager} for the {@link GameSurfaceView} is changed */
	public synchronized void removeGameManagerChangedListener(IGameManagerChangeListener gameManagerChangeListener) {
		data.gameManagerChangeListenerList.remove(gameManagerChangeListener);
	}

	/** This is triggered whenever a live update of the surface view parameters is requested */
	public synchronized void addGameSurfaceViewsChangedListener(IGameSurfaceViewsChangeListener gameSurfaceViewChangeListener) {
		if (!data.gameSurfaceViewChangeListenerList.contains(gameSurfaceViewChangeListener)) {
			data.gameSurfaceViewChangeListenerList.add(gameSurfaceViewChangeListener);
		}
	}

	/** This is triggered whenever a live update of the surface view parameters is requested */
	public synchronized void removeGameSurfaceViewsChangedListener(IGameSurfaceViewsChangeListener gameSurfaceViewChangeListener) {
		data.gameSurfaceViewChangeListenerList.remove(gameSurfaceViewChangeListener);
	}

	/** Requests a live update of the surface view parameters */
	public synchronized void notifyGameSurfaceViewsChanged() {
		for (IGameSurfaceViewsChangeListener listener : data.gameSurfaceViewChangeListenerList) {
			listener.onGameSurfacesChanged();
		}
	}

	/** This is triggered whenever the engine activity is recreated (i.e. due to an orientation change) */
	public synchronized void addEngineActivityChangedListener(IEngineActivityChangeListener engineActivityChangeListener) {
		if (!data.engineActivityChangeListenerList.contains(engineActivityChangeListener)) {
			data.engineActivityChangeListenerList.add(engineActivityChangeListener);
		}
	}

	/** This is triggered whenever the engine activity is recreated (i.e. due to an orientation change) */
	public synchronized void removeEngineActivityChangedListener(IEngineActivityChangeListener engineActivityChangeListener) {
		data.engineActivityChangeListenerList.remove(engineActivityChangeListener);
	}

	/** Returns the localized string registered in the engine bundle under the given id */
	public String localizeEngineBundleString(String tag) {
		// The tag must have been added to the engine bundle; otherwise EngineBundle.get throws
		// IllegalArgumentException.
		return getString(data.engineBundle.get(tag));
	}
	
	/** 
	 * Adds every public field of the given R class (typically R.string) to the engine bundle, using the field name as id.
	 * The filterList is currently not applied. */
	public void autoLocalizeStrings(Class<?> rClass, String... filterList) throws IllegalArgumentException, IllegalAccessException {
		// This reads the shared data by activity ID, so it works from initializeLocalizedStrings
		// before the instance fields are assigned.
		EngineBundle bundle = m_activityDataMap.get(getActivityId()).engineBundle;
		for (Field field : rClass.getFields()) {
			// With a bitwise OR and a positive PUBLIC flag this test is always true, so every
			// field returned by getFields is added.
			if ((field.getModifiers() | Modifier.PUBLIC) > 0) {
				final String name = field.getName();
				if (filterList != null && filterList.length > 0) {
					for (String filter : filterList) {
						if (name.startsWith(filter)) {
						}
					}
				}
				// getInt(null) requires static int fields; a non-static or non-int field throws.
				final int value = field.getInt(null);

				// add to our bundle with simplified parameterization
				bundle.add(name, value);
			}
		}
	}
	
	
	private SleepButtonBroadcastReceiver m_sleepButtonBroadcastReceiver;
}
