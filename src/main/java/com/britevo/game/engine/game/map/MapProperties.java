/*
 * Reads the map header from the stream in this order: flags, three bitmap references, an optional
 * name, the time limit, `startTileX` and the wave count.
 */
package com.britevo.game.engine.game.map;

import java.io.DataInputStream;
import java.io.IOException;

public class MapProperties {

	public int flags = 0;
	public byte objectsBitmapReference;
	public byte charactersBitmapReference;
	public byte backgroundBitmapReference;
	public String mapName = "";
	public int timeLimit = -1;
	public byte startTileX = -1;
	public byte waveCount = 1;

	public MapProperties() {
	}

	/**
	 * Defaults remain only when read is never called, or, for mapName, when no name is stored.
	 */
	public void read(DataInputStream dis) throws IOException {
		flags = dis.readInt();

		objectsBitmapReference = dis.readByte();
		charactersBitmapReference = dis.readByte();
		backgroundBitmapReference = dis.readByte();

		// The name is stored as a length-prefixed byte string and decoded with the platform
		// default charset. A length of zero or less reads no bytes and keeps the empty name.
		int strLength = dis.readInt();
		if(strLength > 0) {
			byte[] buffer = new byte[strLength];
			dis.readFully(buffer);
			mapName = new String(buffer);
		}
		timeLimit = dis.readInt();
		startTileX = dis.readByte();
		waveCount = dis.readByte();
	}
}
