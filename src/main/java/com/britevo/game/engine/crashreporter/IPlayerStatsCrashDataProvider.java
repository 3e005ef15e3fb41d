/*
 * Supplies player statistics text for the crash report's playerStats section.
 */
package com.britevo.game.engine.crashreporter;

public interface IPlayerStatsCrashDataProvider {
	public String provideStats();
}
