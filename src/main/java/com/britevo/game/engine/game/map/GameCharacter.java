/*
 * Holds one map character record read from a binary stream: its flags, its position, its wave and
 * reference bytes, and four general data slots.
 */
package com.britevo.game.engine.game.map;

import java.io.DataInputStream;
import java.io.IOException;

public class GameCharacter {

	
	public static final byte INITIAL_DIRECTION_LEFT = 1;
	
	public byte flags = 0;
	public float locationX;
	public float locationY;
	public byte wave;
	public byte characterReference;

	public boolean booleanData = false;
	public float floatData = 0.0f;
	public int intData = 0;
	public byte byteData1 = 0;
	public byte byteData2 = 0;

	public GameCharacter() {
	}
	
	/**
	 * The fields are read in a fixed order of 22 bytes, and that order must match the stream;
	 * `wave` is one-based, and `GameMap` discards records whose wave falls outside its wave count.
	 */
	public void read(DataInputStream dis) throws IOException {
		flags = dis.readByte();
		locationX = dis.readFloat();
		locationY = dis.readFloat();
		wave = dis.readByte();
		characterReference = dis.readByte();
		
		booleanData = dis.readBoolean();
		floatData = dis.readFloat();
		intData = dis.readInt();
		byteData1 = dis.readByte();
		byteData2 = dis.readByte();
	}
}
