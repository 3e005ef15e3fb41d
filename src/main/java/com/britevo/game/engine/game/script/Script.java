/*
 * Represents one loaded script: a type byte, a main method read from the stream, and every nested
 * method, which reading collects into a flat supporting list. `createClone` copies the whole
 * structure under a new main method name and substitutes variables in each copied token.
 */
package com.britevo.game.engine.game.script;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Script {

	public static final byte SCRIPT_CUSTOM = (byte)0x00;
	public static final byte SCRIPT_ON_STATE_START = (byte)0x01;
	public static final byte SCRIPT_ON_STATE_STOP = (byte)0x02;
	public static final byte SCRIPT_ON_STATE_PAUSE = (byte)0x03;
	public static final byte SCRIPT_ON_STATE_RESUME = (byte)0x04;

	public int type;
	public ScriptMethod method;
	/**
	 * This list stays null until the first supporting method is added, so code that reads it must
	 * check for null.
	 */
	public List<ScriptMethod> supportingMethods;

	public Script() {
	}

	public void read(DataInputStream dis) throws IOException {
		type = dis.readByte();
		method = new ScriptMethod();
		method.read(this, dis);				
	}
	
	public void addSupportingMethod(ScriptMethod supportingMethod) {
		if (supportingMethods == null) {
			supportingMethods = new ArrayList<ScriptMethod>();
		}
		supportingMethods.add(supportingMethod);
	}
	
	/**
	 * Only the main method takes the new name; the supporting methods keep theirs.
	 */
	public Script createClone(String name, Map<String, String> substitutionMap) {
		Script cloneScript = new Script();
		cloneScript.type = this.type;
		cloneScript.method = this.method.createClone(substitutionMap);
		cloneScript.method.methodName = name;
		if (this.supportingMethods != null) {
			for (ScriptMethod supportingMethod : this.supportingMethods) {
				cloneScript.addSupportingMethod(supportingMethod.createClone(substitutionMap));
			}
		}
		return cloneScript;
	}
}
