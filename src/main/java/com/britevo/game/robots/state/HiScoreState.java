/*
 * Shows an online high-score table from "highscore.map" and fetches pages of scores for one
 * difficulty on a background thread. start and callExternal set the difficulty and offset, then
 * updateScores runs the loading script and launches a GetScoreRunnable. Only the newest runnable
 * reports back, through onScoresReceived, which stores the rows and runs "showScores" or
 * "showError". Text objects the map names are then styled and filled from m_scoreData in
 * createNamedTextObject. m_stateIsActive, cleared by pause and stop, makes results that arrive
 * while the state is not active get dropped.
 */
package com.britevo.game.robots.state;

import android.graphics.Paint;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.score.ScoreData;
import com.britevo.game.engine.score.ScoreSubmitter;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.ui.UiUtils;

import java.io.IOException;
import java.text.NumberFormat;

public class HiScoreState extends ScriptState {

	/**
	 * When true, the next onTick renders the full game map chain; it starts true for the first
	 * frame and is set again by resume and surface changes.
	 */
	private boolean m_renderScreen = true;
	private boolean m_stateIsActive = false;
	/**
	 * Set after a failed fetch, which stops "nxt" from paging further until a fetch succeeds.
	 */
	private boolean m_lastRequestWasError = false;
	private int m_selectedDifficulty;
	/**
	 * Offset into the score list, moved in steps of 10 from 0 up to 90.
	 */
	private int m_selectedOffset;
	/**
	 * Rows from the latest accepted fetch; null before any result, and null after a fetch whose
	 * IOException left no data.
	 */
	private ScoreData[] m_scoreData;
	/**
	 * The most recent fetch; updateScores invalidates it before starting a new one.
	 */
	private GetScoreRunnable m_getScoreRunnable;
	private NumberFormat m_numberFormatter = NumberFormat.getInstance();

	public HiScoreState(EngineActivity context) {
		super(context, R.id.gameView);
	}

	@Override
	protected GameManager getGameManager(int viewResourceId) {
		GameManager manager = new GameManager(activity, R.id.gameView, null);
		manager.loadGameMap(this, "highscore.map");
		return manager;
	}
	
	@Override
	public void start() {
		super.start();
		UiUtils.centerGameMap(gameManager, view);
		m_stateIsActive = true;
		m_selectedOffset = 0;
		// Falls back to difficulty 0, the index the "e" call selects, when there is no player
		// data.
		m_selectedDifficulty = (AppGlobals.playerData != null) ? AppGlobals.playerData.difficulty.ordinal() : 0;
		updateScores();
	}
	
	@Override
	public void stop() {
		m_stateIsActive = false;
		super.stop();
		gameManager.dispose();
	}
	
	@Override
	public void resume(IState previousState) {
		super.resume(previousState);
		m_stateIsActive = true;
		m_renderScreen = true;
		// Scores that came while paused were dropped, and the loading text still shows: fetch again.
		if (Float.valueOf(1.0f).equals(getNamedObject("showAnim"))) {
			updateScores();
		}
	}
	
	@Override
	public void pause(IState newState) {
		m_stateIsActive = false;
		super.pause(newState);
	}

	@Override
	public TextObject createNamedTextObject(String name, String text, float x, float y, float sizeRatio, boolean highlighted) {
		TextObject obj = super.createNamedTextObject(name, text, x, y, sizeRatio, highlighted);
		// The first character of the name picks the style; names starting with other characters
		// keep the default styling.
		char chr = name.charAt(0);

		if (chr == 't' || chr == 'd' || chr == 'l') {
			obj.setTypeface(activity, AppGlobals.FONT_8_BIT);
			obj.color = 0xffc2bf20;
			// For 't' names the second character picks the column: '1' position, '5' username, '3'
			// score, '4' level. Each row adds a newline and then its value, so row i sits on line
			// i+1 under the map's own text; any other digit adds only the line breaks.
			if (chr == 't' && m_scoreData != null) {
				StringBuilder builder = new StringBuilder(text);
				char num = name.charAt(1);
				for (ScoreData scoreData : m_scoreData) {
					builder.append("\n");
					if (num == '1') {
						builder.append(scoreData.position);
					} else if (num == '5') {
						builder.append(scoreData.username);
						// The username column is switched from the 8-bit font by passing a null
						// typeface.
						obj.setTypeface(activity, null);
					} else if (num == '3') {
						try {
							// Scores arrive as strings; "12345" is shown as "12,345" under an
							// English default locale, and any value that fails to parse shows
							// "????".
							int score = Integer.parseInt(scoreData.score);
							builder.append(m_numberFormatter.format(score));
						} catch (Exception e) {
							builder.append("????");
						}
					} else if (num == '4') {
						builder.append(scoreData.level);
					}
				}
				obj.setText(builder.toString());
			}
		} else if (chr == 'o') {
			obj.setTypeface(activity, AppGlobals.FONT_8_BIT);
			obj.color = 0xff807e15;
			obj.alignment = Paint.Align.CENTER;
			// 'o' names carry a 1-based difficulty, so "o2" maps to difficulty 1 and takes the
			// bright colour when that difficulty is selected.
			String num = name.substring(1);
			int difficulty = Integer.parseInt(num) - 1;
			if (m_selectedDifficulty == difficulty) {
				obj.color = 0xffc2bf20;
			}
		} else if (chr == 'h') {
			obj.setTypeface(activity, AppGlobals.FONT_8_BIT);
			obj.color = 0xc0333333;
		} else if (chr== 'n') {
			obj.setTypeface(activity, AppGlobals.FONT_8_BIT);
			obj.color = 0xc0333333;
			obj.alignment = Paint.Align.RIGHT;
		} else if (chr == 'e') {
			obj.setTypeface(activity, AppGlobals.FONT_8_BIT);
			obj.color = 0xffc2bf20;
			obj.alignment = Paint.Align.CENTER;
			obj.setText(activity.getString(R.string.highscoreE1, getErrorMessage()));
		}
		return obj;
	}
	
	/**
	 * Wraps error text longer than 40 characters into lines of 35. An 80-character error becomes
	 * the pieces 0–35, 35–70 and 70–80, joined by two newlines; errors of 40 characters or fewer
	 * are returned unchanged.
	 */
	private String getErrorMessage() {
		int lineBreak = 35;
		String error = ScoreSubmitter.getLastScoreDataError();
		int length = error.length();
		if (length > 40) {
			StringBuilder builder = new StringBuilder();
			for (int i=0; i<length; i+=lineBreak) {
				int end = i + lineBreak;
				if (end > length) end = length;
				if (builder.length() > 0) {
					builder.append("\n");
				}
				builder.append(error.substring(i, end));
			}
			error = builder.toString();
		}
		return error;
	}

	@Override
	public void callExternal(String callName, Object... objectList) {
		activity.soundManager.playSoundEffect(R.raw.tick);
		boolean updateScores = false;
		// "nxt" pages forward by 10 only while the offset is under 90 and the last fetch
		// succeeded; otherwise nothing is fetched, though the tick sound still plays. Every other
		// call name resets the offset to 0, runs "updateOpts" and fetches again; names other than
		// e, n and h keep the current difficulty.
		if (callName.equals("nxt")) {
			if (!m_lastRequestWasError && m_selectedOffset < 90) {
				updateScores = true;
				m_selectedOffset += 10;
			}
		} else {
			updateScores = true;
			if (callName.equals("e")) {
				m_selectedDifficulty = 0;
			} else if (callName.equals("n")) {
				m_selectedDifficulty = 1;
			} else if (callName.equals("h")) {
				m_selectedDifficulty = 2;
			}
			m_selectedOffset = 0;
			executeScript("updateOpts");
		}
		if (updateScores) {
			updateScores();
		}
	}
	
	@Override
	public void onTick(int frame) {
		super.onTick(frame);
		if (m_renderScreen) {
			// The first frame after start, resume or a surface change renders the full game map
			// chain, later frames the update screen chain.
			m_renderScreen = false;
			view.gameRenderer.render(GameRenderer.FULL_GAME_MAP_RENDERER);
		} else {
			view.gameRenderer.render(GameRenderer.UPDATE_SCREEN_RENDERER);
		}
	}
	
	@Override
	public void onGameSurfacesChanged() {
		super.onGameSurfacesChanged();
		UiUtils.centerGameMap(gameManager, view);
		// Forces a full game map render on the next tick after the map is re-centred.
		m_renderScreen = true;
	}
	
	@Override
	public boolean onBackButtonExit() {
		return true;
	}
	
	/**
	 * Called on the fetch thread. Success is decided by the error text alone: a null message runs
	 * "showScores", anything else runs "showError".
	 */
	private void onScoresReceived(int offset, int difficulty, ScoreData[] scoreData, String errorMessage) {
		if (m_stateIsActive) {
			m_scoreData = scoreData;
			if (errorMessage == null) {
				m_lastRequestWasError = false;
				// showNext is 1 while another page can be requested, so at offset 90 it becomes 0.
				setNamedObject("showNext", ((m_selectedOffset < 90) ? 1 : 0));
				executeScript("showScores");
			} else {
				m_lastRequestWasError = true;
				executeScript("showError");
			}
		}
	}
	
	/**
	 * Synchronized so invalidating the old runnable and storing the new one happen together when
	 * several requests overlap.
	 */
	private synchronized void updateScores() {
		if (m_getScoreRunnable != null) {
			m_getScoreRunnable.invalidate();
		}
		Object showingLoadingAnim = getNamedObject("showAnim");
		// "showLoading" runs only when showAnim is absent or is a Float other than 1.0, so
		// back-to-back requests do not start it again.
		if (showingLoadingAnim == null || (showingLoadingAnim instanceof Float && ((Float) showingLoadingAnim).floatValue() != 1.0f)) {
			executeScript("showLoading");	
		}
		m_getScoreRunnable = new GetScoreRunnable(m_selectedOffset, m_selectedDifficulty);
		new Thread(m_getScoreRunnable).start();
	}
	
	private class GetScoreRunnable implements Runnable {
		
		private int m_offset;
		private int m_difficulty;
		private boolean m_valid = true;
		
		public GetScoreRunnable(int offset, int difficulty) {
			m_offset = offset;
			m_difficulty = difficulty;
		}
		
		public void run() {
			ScoreData[] scoreData = null;
			try {
				// An IOException leaves scoreData null; the error passed on is read from
				// ScoreSubmitter either way.
				scoreData = ScoreSubmitter.getScoreData("robots", m_offset, m_difficulty);
			} catch (IOException e) {
			}
			// An invalidated runnable still finishes its request but discards the result.
			if (m_valid) {
				onScoresReceived(m_offset, m_difficulty, scoreData, ScoreSubmitter.getLastScoreDataError());
			}
		}
		
		public void invalidate() {
			m_valid = false;
		}
	}
}
