/*
 * An unchecked exception for script failures; the second constructor puts the script type, method
 * name, status and token pointer into its message.
 */
package com.britevo.game.engine.game.script;

public class ScriptException extends RuntimeException {
	private static final long serialVersionUID = 8712994228111716414L;

	public ScriptException(Throwable t) {
		super(t.getMessage(), t);
		
	}
	
	public ScriptException(Throwable t, int type, String methodName, int status, int tokenPointer) {
		super("type:" + type + ", method:" + methodName + ", status:" + status + ", pointer:" + tokenPointer, t);
	}
}
