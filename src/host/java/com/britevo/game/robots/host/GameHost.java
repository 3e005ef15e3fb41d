package com.britevo.game.robots.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.robots.PrimaryActivity;
import com.britevo.game.robots.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Starts the game in Robolectric the way a device starts it, and plays the device's part: the
 * surface is created at the laid-out size, the main thread's messages are handled while the
 * game's FrameTimer runs on its own thread, and taps and keys reach the views as a player's do.
 * Run as the game's start: it runs for -Dseconds (10), prints the state on top of the FrameTimer
 * once a second, and writes the screen to -Dscreenshot (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = GameHost.SCREEN)
public class GameHost {

	/**
	 * Landscape at mdpi, where one dp is one pixel, so the game view is laid out within 1280x720
	 * pixels.
	 */
	public static final String SCREEN = "w1280dp-h720dp-land-mdpi";

	public ActivityController<PrimaryActivity> controller;
	public PrimaryActivity activity;
	/** The game's own activity that it started over this one (the options screen), if any. */
	private ActivityController<? extends Activity> other;
	private Intent otherIntent;

	/** Launches the activity named in the manifest and creates its game surface. */
	public static GameHost launch() {
		// Robolectric's media players need to be told about a data source before they play it. Each
		// track lasts a second, so that a track that does not loop ends and the game starts the next.
		// When a looping track starts again at its end, Robolectric schedules its next end twice, and
		// the pending ends would double on every loop until the main thread did nothing else: an
		// event after the end drops the first of the two.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			// One second long, ready at once.
			ShadowMediaPlayer.MediaInfo track = new ShadowMediaPlayer.MediaInfo(1000, 0);
			track.scheduleEventAtOffset(1000, (player, shadow) -> {
				if (player.isLooping()) {
					shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
				}
			});
			return track;
		});
		GameHost host = new GameHost();
		host.controller = Robolectric.buildActivity(PrimaryActivity.class).setup();
		host.activity = host.controller.get();
		// The surface is made only after setup, once the views have a layout size.
		host.createSurface();
		return host;
	}

	public GameSurfaceView gameView() {
		return activity.findGameSurfaceView(R.id.gameView);
	}

	public BitmapSurfaceViewShadow.BitmapSurfaceHolder holder() {
		return (BitmapSurfaceViewShadow.BitmapSurfaceHolder) gameView().getHolder();
	}

	public void createSurface() {
		// Runs pending layout so the view has its size before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		GameSurfaceView view = gameView();
		holder().createSurface(view.getWidth(), view.getHeight());
	}

	public IState topState() {
		return activity.frameTimer.peekActiveState();
	}

	/** Handles the main thread's messages for the given time while the game runs. */
	public void run(long millis) {
		// Wall-clock time, because the FrameTimer thread runs in real time, not on Robolectric's
		// clock.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	private void step() {
		// Moves the paused main looper's clock 10 ms on and handles the messages due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// The layout changes when the ad banner shows or hides; the surface follows the view's size.
		GameSurfaceView view = gameView();
		// Width 0 means no layout yet, so there is nothing to size the surface to.
		if (view.getWidth() > 0 && (view.getWidth() != holder().screen.getWidth() || view.getHeight() != holder().screen.getHeight())) {
			holder().changeSurface(view.getWidth(), view.getHeight());
		}
		try {
			// The real-time sleep matches the 10 ms the looper advanced, so both threads keep
			// roughly the same pace.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the game until the condition holds, failing after the given time. */
	public void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what + "; top state " + topState());
			}
			step();
		}
	}

	/** Waits until a state of the class is on top of the FrameTimer and has been started. */
	public void waitForState(Class<? extends IState> stateClass) {
		waitFor(stateClass.getSimpleName(), 15000, () -> stateClass.isInstance(topState()));
		// A pushed state starts on the timer's next frame: two frames make sure.
		frames(2);
	}

	/** Runs the work on the FrameTimer's thread between two frames, where the game changes, and returns what it gives. */
	public <T> T onTimer(Supplier<T> work) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicBoolean done = new AtomicBoolean();
		activity.frameTimer.queueSynchronizedUiEvent(() -> {
			result.set(work.get());
			done.set(true);
		});
		// Waiting through step keeps the main looper handling messages rather than blocking it.
		waitFor("the frame timer", 5000, done::get);
		return result.get();
	}

	/** Lets the FrameTimer run the given number of frames. */
	public void frames(int count) {
		for (int frame = 0; frame < count; frame++) {
			// Each queued event runs between two frames, so each call waits for one frame
			// boundary.
			onTimer(() -> null);
		}
	}

	/** A tap at a point of the game view, given in screen tiles. */
	public void tap(float tileX, float tileY) {
		touch(gameView(), tileX * activity.SCREEN_TILE_PIXEL_SIZE, tileY * activity.SCREEN_TILE_PIXEL_SIZE);
	}

	/** A slider touched at the given fraction of its track and let go at once. */
	public static void slide(SeekBar bar, float fraction) {
		// x lies between the paddings. With width 200, padding 10 on each side and fraction 0.5, x
		// is 10 + 0.5 * 180 = 100.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, x, bar.getHeight() / 2f);
	}

	/** A finger put down on the view at the point, in its pixels, and lifted there. */
	private static void touch(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Lifted 50 ms later at the same point, so the view sees a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A tap at a point of the active game map, given in map tiles. */
	public void tapMap(float mapX, float mapY) {
		PointF offset = activity.getActiveGameManager(R.id.gameView).getMapScrollOffset();
		// The scroll offset is in tiles, and adding it turns map tiles into screen tiles.
		tap(mapX + offset.x, mapY + offset.y);
	}

	public void pressBack() {
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The menu key: a device's window reports it as the options panel opening. (On this xlarge
	 * screen the window skips that for apps that target Honeycomb or later, so the host reports it.)
	 */
	public void pressMenu() {
		activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
	}

	public File writeScreen(File file) throws IOException {
		// Absolute first, so a bare file name still has a parent directory.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Bitmap picture;
		// While another activity is over the game, its views are drawn instead of the game's
		// surface.
		if (other != null) {
			View views = other.get().getWindow().getDecorView();
			picture = Bitmap.createBitmap(views.getWidth(), views.getHeight(), Bitmap.Config.ARGB_8888);
			views.draw(new Canvas(picture));
		} else {
			// Copied on the timer's thread between two frames, so the picture is never half drawn.
			picture = onTimer(() -> holder().screen.copy(Bitmap.Config.ARGB_8888, false));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}

	public void finish() {
		activity.frameTimer.stop();
		controller.pause().stop().destroy();
	}

	@Test
	public void play() throws IOException {
		int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
		// A player's input, "SECOND:ACTION; ...", each run once that second has passed: tap X Y (pixels
		// of the screen picture), back, menu, yes or no (the question's buttons), click TEXT, slide N
		// PERCENT or choose TEXT (in a dialog or the options screen), screen FILE.
		String[] input = System.getProperty("input", "").split(";");
		GameHost host = launch();
		for (int second = 1; second <= seconds; second++) {
			host.run(1000);
			host.followStartedActivities();
			IState state = host.topState();
			System.out.println("second " + second + ": " + (state == null ? "no state" : state.getClass().getSimpleName()));
			for (String entry : input) {
				// Split once, so the action may hold further ':' characters.
				String[] timed = entry.trim().split(":", 2);
				if (timed.length == 2 && Integer.parseInt(timed[0].trim()) == second) {
					try {
						host.act(timed[1].trim().split("\\s+"));
					} catch (RuntimeException e) {
						System.out.println("input not done: " + e);
					}
				}
			}
		}
		File screen = host.writeScreen(new File(System.getProperty("screenshot", "target/screen.png")));
		System.out.println("screen: " + screen);
		host.finish();
	}

	/** The game's own activities are started over the game, as a device does; others are printed. */
	public void followStartedActivities() {
		// This takes the entry off Robolectric's list, so each started activity is handled once.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null) {
			return;
		}
		ComponentName component = started.intent.getComponent();
		if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
			System.out.println("started: " + started.intent);
			return;
		}
		try {
			// The game is paused, as a device pauses the activity underneath.
			controller.pause();
			other = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent).setup();
			otherIntent = started.intent;
			System.out.println("started: " + component.getShortClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Back in the game's other activity closes it and hands its result back to the game. */
	public void closeOther() {
		other.get().onBackPressed();
		other.pause().stop().destroy();
		other = null;
		controller.resume();
		// The game always gets RESULT_CANCELED with no data, for the intent that started the other
		// activity.
		shadowOf(activity).receiveResult(otherIntent, Activity.RESULT_CANCELED, null);
	}

	private void act(String[] action) throws IOException {
		System.out.println("input: " + String.join(" ", action));
		// Everything after the action word, joined by single spaces.
		String words = String.join(" ", Arrays.copyOfRange(action, 1, action.length));
		if (action[0].equals("tap")) {
			float tile = activity.SCREEN_TILE_PIXEL_SIZE;
			// The pixels of the screen picture are turned into screen tiles for tap.
			tap(Float.parseFloat(action[1]) / tile, Float.parseFloat(action[2]) / tile);
		} else if (action[0].equals("back") && other != null) {
			closeOther();
		} else if (action[0].equals("back")) {
			pressBack();
		} else if (action[0].equals("menu")) {
			pressMenu();
		} else if (action[0].equals("yes") || action[0].equals("no")) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(action[0].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		} else if (action[0].equals("click") || action[0].equals("slide") || action[0].equals("choose")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A showing dialog is used first. Otherwise the views are those of the game's other
			// activity.
			View views = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : other.get().getWindow().getDecorView();
			useView(views, action[0], words);
		} else if (action[0].equals("screen")) {
			System.out.println("screen: " + writeScreen(new File(action[1])));
		} else {
			throw new IllegalArgumentException("Unknown input " + action[0]);
		}
		// Handles the messages the action posted before the next second runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** click TEXT: the view showing it; slide N PERCENT: the Nth slider, let go there; choose TEXT: a list's entry. */
	private static void useView(View views, String how, String words) {
		List<View> found = new ArrayList<>();
		// Depth-first, parent before children, so "the Nth slider" counts in this order and the
		// first matching text wins.
		collect(views, found);
		for (View view : found) {
			if (how.equals("click") && view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(words)) {
				view.performClick();
				return;
			}
			if (how.equals("choose") && view instanceof Spinner) {
				Spinner list = (Spinner) view;
				for (int entry = 0; entry < list.getCount(); entry++) {
					if (String.valueOf(list.getItemAtPosition(entry)).equalsIgnoreCase(words)) {
						list.setSelection(entry);
						return;
					}
				}
			}
		}
		if (how.equals("slide")) {
			String[] numbers = words.split(" ");
			// N is 1-based.
			SeekBar bar = (SeekBar) found.stream().filter(view -> view instanceof SeekBar).toArray()[Integer.parseInt(numbers[0]) - 1];
			slide(bar, Float.parseFloat(numbers[1]) / 100);
			return;
		}
		throw new IllegalArgumentException("Nothing to " + how + ": " + words);
	}

	private static void collect(View view, List<View> found) {
		found.add(view);
		if (view instanceof ViewGroup) {
			for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
				collect(((ViewGroup) view).getChildAt(child), found);
			}
		}
	}
}
