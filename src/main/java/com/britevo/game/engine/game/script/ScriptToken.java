/*
 * Reads one script instruction. The type byte selects a `ScriptTokenType`, and its argument
 * classes decide how many operands follow and how each is decoded. `createClone` copies a token
 * and swaps variable names through a substitution map.
 */
package com.britevo.game.engine.game.script;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class ScriptToken {

	// Operand encodings: a literal number or a variable name
	private static final byte TYPE_NUM = (byte)0x00;
	private static final byte TYPE_VAR = (byte)0x01;

	public ScriptTokenType type;
	public Object[] operands;

	public void read(DataInputStream dis) throws IOException {
		byte tokenType = dis.readByte();
		type = ScriptTokenType.findByType(tokenType);
		if(type == null) {
			throw new IllegalArgumentException("Unknown ScriptToken " + tokenType);
		}
		// Each declared argument class gets one operand slot. Numeric arguments are preceded by a
		// one-byte tag that chooses between a literal and a variable name.
		operands = new Object[type.args.length];

		for(int i=0;i<type.args.length;i++) {
			Class<?> operandClass = type.args[i];

			if(operandClass.equals(Integer.class)) {
				byte operandType = dis.readByte();
				// For an `Integer` argument, tag 0 followed by four bytes gives an `Integer`, and
				// tag 1 gives a UTF variable name as a `String`. Any other tag reads nothing and
				// leaves the slot null.
				if(operandType == TYPE_NUM) {
					operands[i] = dis.readInt();
				} else if(operandType == TYPE_VAR) {
					operands[i] = dis.readUTF();
				}
			} else if(operandClass.equals(Float.class)) {
				byte operandType = dis.readByte();
				if(operandType == TYPE_NUM) {
					operands[i] = dis.readFloat();
				} else if(operandType == TYPE_VAR) {
					operands[i] = dis.readUTF();
				}
			} else if(operandClass.equals(String.class)) {
					operands[i] = dis.readUTF();
			} else {
				throw new IllegalArgumentException("Unknown operand class type " + operandClass);
			}
		}
	}

	public ScriptToken createClone(Map<String, String> substitutionMap) {
		ScriptToken tokenClone = new ScriptToken();
		tokenClone.type = this.type;
		tokenClone.operands = new Object[this.operands.length];
		for(int i=0;i<this.operands.length;i++) {
			switch (this.type) {
			case CALL_METHOD: 
			case CALL_METHOD_ASYNC:
				// Don't do substitutions on method calls
				tokenClone.operands[i] = operands[i];
				break;
			default:
				Object arg = operands[i];
				// Only `String` operands that are keys in the map get replaced, so literal numbers
				// and names not in the map are copied unchanged.
				if (arg instanceof String && substitutionMap.containsKey(arg)) {
						tokenClone.operands[i] = substitutionMap.get(arg);
				} else {
					// Other operands are shared as is
					tokenClone.operands[i] = arg;
				}
				break;
			}
		}
		return tokenClone;
	}
}
