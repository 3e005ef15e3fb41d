/*
 * Holds one map cell with two layers, each with a flag mask and a tile number, read from four
 * stream fields. As an `IGameObject`, it reports the map-tile type and no location.
 */
package com.britevo.game.engine.game.map;

import android.graphics.PointF;

import com.britevo.game.engine.character.IGameObject;

import java.io.DataInputStream;
import java.io.IOException;

public class Tile implements IGameObject {

	public static final short TILE_FLAGS_LAYER1_CHARACTER_DEATH = 0x0001;
	public static final short TILE_FLAGS_LAYER1_STICKY_PAD = 0x0002;
	public static final short TILE_FLAGS_LAYER1_IMPASSABLE = 0x0004;
	public static final short TILE_FLAGS_LAYER1_BACKGROUND = 0x0008;
	public static final short TILE_FLAGS_LAYER1_SPRING_BOARD = 0x0010;
	public static final short TILE_FLAGS_LAYER1_LANDING_PAD = 0x0020;
	public static final byte TILE_FLAGS_LAYER2_BACKGROUND = 0x0001;

	public short layer1Flags = 0;
	public byte layer2Flags = 0;
	public short layer1TileNum = -1;
	public short layer2TileNum = -1;

	public Tile() {
	}

	public void read(DataInputStream dis) throws IOException {
		layer1Flags = dis.readShort();
		layer2Flags = dis.readByte();
		layer1TileNum = dis.readShort();
		layer2TileNum = dis.readShort();
	}

	/**
	 * Layer 1 tests the short mask, and any other layer value tests the layer 2 byte mask.
	 */
	public boolean isTileFlagSet(int layer, short flag) {
		boolean result = true;

		if(layer == 1) {
			// The masked value is an int that is zero when the bit is clear. For example, flags
			// 0x0006 with `STICKY_PAD` 0x0002 give 2, so the result stays true; with `IMPASSABLE`
			// 0x0004 cleared from the flags, it would be false.
			if((layer1Flags & flag) <= 0) {
				result = false;
			}
		} else {
			if((layer2Flags & flag) <= 0) {
				result = false;
			}
		}

		return result;
	}

	@Override
	public int getGameObjectType() {
		// A tile has no location of its own, so getLocation returns null.
		return GAME_OBJECT_TYPE_MAP_TILE;
	}

	@Override
	public PointF getLocation() {
		return null;
	}
}
