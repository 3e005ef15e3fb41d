/*
 * Plays the animated intro from "intro.map" plus "shared_scripts.map", with music and a ship
 * character. The map's scripts create characters, large objects, text and sounds through the
 * create callbacks and switch animations through callExternal. onTick advances every animated
 * character before the script tick and then renders. resume pops the state straight away, and back
 * runs the "done" script.
 */
package com.britevo.game.robots.state;

import android.graphics.Paint;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.Anchor;
import com.britevo.game.engine.character.CompoundCharacter;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.character.impl.SimpleAnimatedCharacter;
import com.britevo.game.engine.character.impl.StaticCharacter;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.character.ExplosionLargeObjectFactory;
import com.britevo.game.robots.free.R;

import java.util.ArrayList;
import java.util.List;

public class IntroState extends ScriptState {

	private boolean m_fadeScreenIn = false;
	/**
	 * The character created for ref 100, whose tile data callExternal switches step by step.
	 */
	private SimpleAnimatedCharacter m_animatedCharacter;
	/**
	 * Every other animated character; onTick calls preMove on each of them every frame.
	 */
	private List<SimpleAnimatedCharacter> m_animatedCharacterList = new ArrayList<SimpleAnimatedCharacter>();
	private CompoundCharacter m_ship;

	public IntroState(EngineActivity engineActivity, boolean fadeScreenIn) {
		super(engineActivity, R.id.gameView);
		m_fadeScreenIn = fadeScreenIn;
	}
	
	@Override
	protected GameManager getGameManager(int viewResourceId) {
		GameManager gameManager = new GameManager(activity, viewResourceId, null);
		gameManager.loadGameMap(this, "intro.map");
		gameManager.includeScriptsFromGameMap("shared_scripts.map");
		return gameManager;
	}
	
	@Override
	public void start() {
		// Stored before super.start so the value is already present when the state starts.
		setNamedObject("fadeScreenIn", (m_fadeScreenIn) ? 1.0F : 0.0F);
		activity.soundManager.loadSoundEffect(R.raw.tick);
		super.start();

		AppGlobals.resetMusicVolume(activity);
		activity.soundManager.playMusic(R.raw.eternal, false);
		
		// The ship is shared with the scripts as "ship"; "flipShip" shifts its tile location by 5.
		m_ship = new CompoundCharacter(gameManager, 0, 7, 3, 10, 29.0f, 20.0f);
		setNamedObject("ship", m_ship);
	}
	
	@Override
	public void resume(IState previousState) {
		super.resume(previousState);
		// Popping the active state on resume means the intro does not stay active once another
		// state returns to it.
		activity.frameTimer.popActiveState();
	}
	
	@Override
	public void stop() {
		super.stop();
		activity.bitmapManager.clearBitmapDefinition(AppGlobals.BITMAP_REFERENCE_INTRO);
		activity.bitmapManager.clearBitmapDefinition(AppGlobals.BITMAP_REFERENCE_STAR_BG);
		gameManager.dispose();
	}
	
	@Override
	public ICharacter createNamedCharacter(String characterName, int ref, float x, float y) {
		ICharacter character = null;
		GameCharacter gc = new GameCharacter();
		gc.locationX = x;
		gc.locationY = y;
		// Refs 48 to 99 become animated characters using the ref as their tile. The last argument
		// is 16+(int)(random*8), so it varies per character from 16 to 23.
		if (ref >= 48 && ref <= 99) {
			SimpleAnimatedCharacter animatedCharacter = new SimpleAnimatedCharacter(gc, 0, ref, ref, 2, 16+(int)(Math.random()*8));
			character = animatedCharacter;
			animatedCharacter.setZIndex(500);
			m_animatedCharacterList.add(animatedCharacter);
		} else {
			// Any ref outside 48–99 that has no case below yields null.
			switch (ref) {
				case 10:
					SimpleAnimatedCharacter tvCharacter = new SimpleAnimatedCharacter(gc, 0, 37, 37, 3, 36);
					m_animatedCharacterList.add(tvCharacter);
					character = tvCharacter;
					break;
				case 11:
					// Ref 11 also loads the explosion sound effect.
					activity.soundManager.loadSoundEffect(R.raw.explosion);
					StaticCharacter question = new StaticCharacter(gc, (short)56);
					character = question;
					break;
				case 12:
					StaticCharacter exclamation = new StaticCharacter(gc, (short)57);
					character = exclamation;
					break;
				case 45:
					StaticCharacter parachute = new StaticCharacter(gc, (short)ref);
					parachute.setZIndex(200);
					character = parachute;
					break;
				case 100:
					m_animatedCharacter = new SimpleAnimatedCharacter(gc, 0, 36, 36, 1, 24);
					m_animatedCharacter.setZIndex(1000);
					character = m_animatedCharacter;
					break;
				case 101:
				case 102:
					// Maps ref 101 to tile 73 and ref 102 to tile 74.
					StaticCharacter ch = new StaticCharacter(gc, (short)(ref+73-101));
					ch.setZIndex(101);
					character = ch;
					break;
				case 103:
					StaticCharacter ladder = new StaticCharacter(gc, (short)93);
					ladder.setZIndex(100);
					character = ladder;
					break;
			}
		}
		return character;
	}
	
	@Override
	public LargeObject createNamedLargeObject(String objectName, int ref, float x, float y, boolean isBanner) {
		// Every large object comes from the explosion factory; the name and banner flag are
		// ignored.
		return ExplosionLargeObjectFactory.create(ref, x, y);
	}
	
	@Override
	public TextObject createNamedTextObject(String name, String text, float x, float y, float sizeRatio, boolean highlighted) {
		TextObject obj = super.createNamedTextObject(name, text, x, y, sizeRatio, highlighted);
		// Names starting with 's' are blue and right-aligned at the lower right. All others start
		// yellow with alpha 0, fully transparent, and are faded in by "fadeText".
		if (name.charAt(0) == 's') {
			obj.color = 0xff829bff;
			obj.alignment = Paint.Align.RIGHT;
			obj.anchor = Anchor.LOWER_RIGHT;
		} else {
			obj.color = 0x00fff600;
		}
		return obj;
	}
	
	@Override
	public void callExternal(String callName, Object... objectList) {
		if (callName.equals("fadeText")) {
			TextObject obj = (TextObject)objectList[0];
			// The unsigned shift reads alpha as 0–255. Each call adds 32, capped at 255, so text
			// starting at 0 becomes opaque after 8 calls (32, 64, … 224, then 256 capped to 255).
			int alpha = obj.color >>> 24;
			alpha += 32;
			if (alpha > 255) alpha = 255;
			alpha <<= 24;
			obj.color = (obj.color & 0xffffff) | alpha;
		} else if (callName.equals("startRun")) {
			m_animatedCharacter.changeTileData(0, 0, 3, 4);
		} else if (callName.equals("climbLadder")) {
			m_animatedCharacter.changeTileData(3, 3, 2, 10);
		} else if (callName.equals("climbComplete")) {
			m_animatedCharacter.changeTileData(5, 5, 1, 8);
		} else if (callName.equals("climbIn")) {
			m_animatedCharacter.changeTileData(6, 6, 1, 8);
		} else if (callName.equals("flipShip")) {
			m_ship.offsetTileLocation(5, 0);
		}
	}
	
	@Override
	public int createNamedSound(String soundName) {
		if ("explosion".equals(soundName)) {
			return R.raw.explosion;
		} else if ("tick".equals(soundName)) {
			return R.raw.tick;
		}
		// Unknown sound names return -1.
		return -1;
	}
	
	@Override
	public void onTick(int frame) {
		// The ref-100 character exists only if the map created it, so it is checked for null; all
		// animated characters move before super.onTick runs the scripts.
		if (m_animatedCharacter != null) {
			m_animatedCharacter.preMove(frame);
		}
		int size = m_animatedCharacterList.size();
		for (int i=0; i<size; i++) {
			m_animatedCharacterList.get(i).preMove(frame);
		}
		super.onTick(frame);
		view.gameRenderer.render();
	}
	
	@Override
	public boolean onBackButtonExit() {
		executeScript("done");
		// Back runs the "done" script and returns false.
		return false;
	}
}
