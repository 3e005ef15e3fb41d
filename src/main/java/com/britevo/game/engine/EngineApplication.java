package com.britevo.game.engine;

import android.app.Activity;
import android.app.Application;

import com.britevo.game.engine.crashreporter.CrashReporter;
import com.britevo.game.engine.crashreporter.IPlayerStatsCrashDataProvider;

import java.lang.Thread.UncaughtExceptionHandler;

/** This class' main purpose is to allow for post-crash data serialization. */
public abstract class EngineApplication extends Application {

	/** Polls the underlying application to retrieve player stats at time of crash submission. */
	public abstract IPlayerStatsCrashDataProvider getCrashDataProvider();

	/** Ensures that the most recent activity is always submitted for the crash data */
	public abstract Activity getActivity();

	/**
	 * Installs our custom exception handler so that we can process any uncaught exceptions and submit them.
	 */
	@Override
	public void onCreate()
	{
		// the previous default handler, restored once a crash has been caught
		final UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

		// The handler chooses how to submit the crash by the thread that died: for the main thread
		// it uses a headless submit directly.
		final UncaughtExceptionHandler newHandler = new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				    
			    // restore the previous default handler
				Thread.setDefaultUncaughtExceptionHandler(oldHandler);
				
			    // The old handler is restored before any reporting, so a second failure inside the
			    // reporting does not re-enter this handler.
			    IPlayerStatsCrashDataProvider statsProvider = getCrashDataProvider();

				// if this was the UiThread, submit headless
				if( t == getMainLooper().getThread() ){
					CrashReporter.doHeadlessSubmit(getActivity(), e, statsProvider);
				}
				else {

					// try to process the crash report; fall back to a headless submit if that fails
					try {
						CrashReporter.processCrashReport(getActivity(), e, statsProvider);
					} catch (Throwable ex) {
						// Any failure of the normal crash report, including a Throwable, falls
						// back to the headless submit for the original exception.
						CrashReporter.doHeadlessSubmit(getActivity(), e, statsProvider);
					}
				}
		    }
		};
		
		// setup the default handler and the handler for the current thread
		Thread.setDefaultUncaughtExceptionHandler(newHandler);
		// The current thread also gets the handler explicitly, because a per-thread handler takes
		// priority over the default one.
		Thread.currentThread().setUncaughtExceptionHandler(newHandler);

		
		// The handler is installed before super.onCreate, so failures during the rest of
		// application creation are caught as well.
		super.onCreate();
	}

}
