/*
 * Builds a level from a binary map stream by reading the properties, the character records, the
 * scripts, the grid size and the sparse tile entries, in that order. The supplied factory turns
 * each character record into an engine object, and the result goes into the list for its wave. Any
 * cell not listed in the stream stays null in `map`.
 */
package com.britevo.game.engine.game.map;

import android.app.Activity;

import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.game.ICharacterFactory;
import com.britevo.game.engine.game.script.Script;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GameMap {

	public List<List<ICharacter>> characterWaveList = new ArrayList<List <ICharacter>>();
	public List<LargeObject> largeObjects = new ArrayList<LargeObject>();
	public List<LargeObject> bannerObjects = new ArrayList<LargeObject>();
	public List<TextObject> textObjects = new ArrayList<TextObject>();
	public MapProperties properties;
	public short sizeX;
	public short sizeY;
	public Tile[][] map;
	public List<Script> scripts = new ArrayList<Script>();
	
	public IState scriptEventOwnerState;
	
	public GameMap(InputStream inputStream, IState scriptEventOwnerState, ICharacterFactory characterFactory) throws IOException {
		read (new DataInputStream(inputStream), scriptEventOwnerState, characterFactory);
	}

	/**
	 * This constructor passes a null owner state and closes the asset stream itself even when
	 * reading throws. The other constructor leaves closing the stream to its caller.
	 */
	public GameMap(Activity activity, String fileName, ICharacterFactory characterFactory) throws IOException {
		InputStream inputStream = Utils.getAssetInputStream(activity, fileName);
		try {
			read (new DataInputStream(inputStream), null, characterFactory);
		} finally {
			Utils.closeQuietly(inputStream);
		}
	}

	/**
	 * Each section is found only by the bytes consumed before it, so the reads must stay in
	 * exactly this order.
	 */
	protected void read(DataInputStream dis, IState scriptOwnerState, ICharacterFactory characterFactory) throws IOException {
		scriptEventOwnerState = scriptOwnerState;
		
		properties = new MapProperties();
		properties.read(dis);				

		// Initialize character list
		for(int i=0;i<properties.waveCount;i++)
			characterWaveList.add(new ArrayList <ICharacter>());

		// Characters
		int elementCount = dis.readInt();
		for(int i=0;i<elementCount;i++) {
			GameCharacter gameCharacter = new GameCharacter();
			gameCharacter.read(dis);
			
			// Check the wave
			int waveNum = gameCharacter.wave - 1;	// Convert to 0 indexed
			// With `waveCount` 3, wave values 1 to 3 map to lists 0 to 2. A wave of 0 or 4 gives
			// -1 or 3, so the record is still consumed but no character is created.
			if((waveNum >= 0) && (waveNum < properties.waveCount)) {
				ICharacter character = characterFactory.createCharacter(gameCharacter);
				characterWaveList.get(waveNum).add(character);
			}
		}

		// Scripts
		elementCount = dis.readInt();
		for(int i=0;i<elementCount;i++) {
			Script script = new Script();
			script.read(dis);
			scripts.add(script);
		}
				
		sizeX = dis.readShort();
		sizeY = dis.readShort();
		map = new Tile[sizeX][sizeY];

		elementCount = dis.readInt();
		for(int i=0;i<elementCount;i++) {
			short tileX = dis.readShort();
			short tileY = dis.readShort();
			Tile tile = new Tile();
			tile.read(dis);
			// A coordinate outside `sizeX` by `sizeY` throws `ArrayIndexOutOfBoundsException`, and
			// when a position appears twice the last tile read is kept.
			map[tileX][tileY] = tile;
		}
	}
}
