package com.britevo.game.engine.game.script;

/**
 * ScriptTokenTypes are all possible methods that a Gamescript can use.
 * <p/>
 * NOTE: This list shouldn't be added to - instead, use CALL_METHOD_EXTERNAL to perform other logic that a method couldn't.
 * Tokens are stored in a Gamescript by their position in this list as a byte, so if the list order changes, existing
 * scripts will be corrupt.
 */
public enum ScriptTokenType {
    VAR(String.class, Float.class),
    SET(String.class, Float.class),
    ADD(String.class, Float.class),
    SUB(String.class, Float.class),
    IFEQ(String.class, Float.class, String.class),
    IFNEQ(String.class, Float.class, String.class),
    IFGT(String.class, Float.class, String.class),
    IFLT(String.class, Float.class, String.class),
    RAND(String.class, Float.class, Float.class),
    SET_TRIGGER(String.class, String.class, Integer.class),
    WAIT_TRIGGER(String.class),
    WAIT_FRAMES(Integer.class),
    FADE_IN(Integer.class),
    FADE_OUT(Integer.class),
    ADD_STATE(String.class),
    POP_STATE(),
    ADD_CHARACTER(String.class, Integer.class, Float.class, Float.class),
    MOVE_OBJECT_LINEAR(String.class, Float.class, Float.class, Float.class),
    MOVE_OBJECT_BEZIER(String.class, Float.class, Float.class, Float.class, Float.class, Float.class),
    CHANGE_PATH_DEST(String.class, Float.class, Float.class, Float.class),
    WAIT_OBJECT(String.class),
    REMOVE_CHARACTER(String.class),
    ADD_LARGE_OBJECT(String.class, Integer.class, Float.class, Float.class),
    REMOVE_LARGE_OBJECT(String.class),
    SCROLL_MAP(Float.class, Float.class, Float.class, String.class),
    LOG_MESSAGE(String.class),
    CALL_METHOD(String.class),
    CALL_METHOD_ASYNC(String.class),
    ON_TAP(Float.class, Float.class, Float.class, Float.class, String.class),
    CALL_METHOD_EXTERNAL(String.class),
    CALL_METHOD_EXTERNAL1(String.class, String.class),
    CALL_METHOD_EXTERNAL2(String.class, String.class, String.class),
    CALL_METHOD_EXTERNAL3(String.class, String.class, String.class, String.class),
    FOR(String.class, Float.class, Float.class, Float.class, String.class),
    ADD_TOUCH_LISTENER(),
    REMOVE_TOUCH_LISTENER(),
    ON_TAP_CHARACTER(String.class, String.class),
    CALL_SCRIPT(String.class),
    FADE_AREA(Float.class, Float.class, Float.class, Float.class, Float.class),
    CLEAR_FADE(),
    ADD_TEXT_OBJECT(String.class, Float.class, Float.class, Float.class, String.class, String.class),
    REMOVE_TEXT_OBJECT(String.class),
    ADD_BANNER_OBJECT(String.class, Integer.class, Float.class, Float.class),
    REMOVE_BANNER_OBJECT(String.class),
    IFGTE(String.class, Float.class, String.class),
    IFLTE(String.class, Float.class, String.class),
    IFDEF(String.class, String.class),
    IFNDEF(String.class, String.class),
    ADD2(String.class, Float.class, Float.class),
    SUB2(String.class, Float.class, Float.class),
    DIV(String.class, Float.class),
    MUL(String.class, Float.class),
    DIV2(String.class, Float.class, Float.class),
    MUL2(String.class, Float.class, Float.class),
    MOD(String.class, Float.class),
    MOD2(String.class, Float.class, Float.class),
    FADE_OUT_PARTIAL(Integer.class, Float.class),
    UNSET(String.class),
    CLEAR_TOUCH_LISTENERS(),
    ADD_TEXT_OBJECT_I(String.class, Float.class, Float.class, Float.class, String.class, String.class),
    /**
     * The tail of the list is the only place tokens have been added, which keeps the ordinals of
     * the earlier tokens unchanged.
     */
    ANIMATE_TEXT_OBJECT(String.class, Float.class, Float.class, Float.class, String.class, String.class, Float.class),   // Name, X, Y, Scale, Highlighted, Text, Chars per frame
    ANIMATE_TEXT_OBJECT_I(String.class, Float.class, Float.class, Float.class, String.class, String.class, Float.class),   // Name, X, Y, Scale, Highlighted, Text, Chars per frame
    PLAY_SOUND(String.class),
    PLAY_MUSIC(String.class),
    FADE_MUSIC_OUT(Integer.class),
    FADE_MUSIC_IN(Integer.class),
    PLAY_LONG_SOUND(String.class),
    CANCEL_WAIT_OBJECT(String.class),               // Cancel a wait object by name
    UPDATE_ANIMATION(String.class, Float.class, Float.class, Integer.class, String.class),  // Update an existing animation
    /**
     * New constants may only go here at the end, because every ordinal already stored in a script
     * must stay the same.
     */
    ;

    // MUST REMAIN IN THE DEFINED ORDER ABOVE, OTHERWISE SCRIPTS WILL BREAK!
    // Parameter types each token expects, in order.
    public final Class<?>[] args;

    /**
     * Holds the argument types in the order the token reads them. POP_STATE and the other tokens
     * with no arguments get an empty array.
     */
    ScriptTokenType(Class<?>... args) {
        this.args = args;
    }

    private static ScriptTokenType[] values = null;

    /**
     * Maps a stored token byte back to its type by ordinal, so the byte must equal the constant's
     * position in this enum.
     */
    public static ScriptTokenType findByType(final byte type) {
        // The values() copy is cached on first use, which avoids building a new array for every
        // lookup.
        if (values == null) {
            values = ScriptTokenType.values();
        }

        // Bytes at or past the end give null. A negative byte is not checked and would throw
        // ArrayIndexOutOfBoundsException.
        return (type < values.length ? values[type] : null);
    }
}
