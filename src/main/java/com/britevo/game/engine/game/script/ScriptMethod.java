/*
 * Reads a named method body as a flat token array. It recurses into nested method definitions and
 * hands them to the owning `Script` instead of keeping them inline.
 */
package com.britevo.game.engine.game.script;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScriptMethod {

	public static final byte TYPE_METHOD = (byte)0x01;
	public static final byte TYPE_TOKEN = (byte)0x02;

	public String methodName;
	public ScriptToken[] elements;

	public void read(Script scriptHolder, DataInputStream dis) throws IOException {
		methodName = dis.readUTF();

		List<ScriptToken> tokens = new ArrayList<ScriptToken>();
		int elementCount = dis.readInt();
		for(int i=0;i<elementCount;i++) {
			byte elementType = dis.readByte();
			switch(elementType) {
			case TYPE_METHOD:
				ScriptMethod method = new ScriptMethod();
				method.read(scriptHolder, dis);
				// Nested methods at any depth all go into the same `Script`'s list. Each is added
				// before the method that encloses it finishes reading.
				scriptHolder.addSupportingMethod(method);
				break;
			case TYPE_TOKEN:
				ScriptToken scriptToken = new ScriptToken();
				scriptToken.read(dis);
				tokens.add(scriptToken);
				break;
			}
		}
		
		elements = tokens.toArray(new ScriptToken[tokens.size()]);
	}

	public ScriptMethod createClone(Map<String,String> substitutionMap) {
		ScriptMethod methodClone = new ScriptMethod();
		methodClone.methodName = this.methodName;
		// Each token is cloned, so the clone's array is its own, although the operand objects
		// inside may still be shared.
		methodClone.elements = new ScriptToken[this.elements.length];
		for(int i=0;i<elements.length;i++) {
			methodClone.elements[i] = elements[i].createClone(substitutionMap);
		}
		return methodClone;
	}
}
