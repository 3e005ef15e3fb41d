package com.britevo.game.engine.game.script.internal;

import java.util.Stack;

/**
 * Stack that holds any parameters the GameScript allows, along with a local variable map that is created
 * when any local variable is created.
 *
 * @param <E> Any object - a script can hold Floats, Strings, Integers, etc.
 */
public class ScriptStack<E> extends Stack<E> {
    private static final long serialVersionUID = 1864805479962516288L;

    /**
     * Local map of variables if we use a local script variables.
     */
    public LocalObjectMap localMap = null;
}
