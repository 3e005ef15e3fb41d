package com.britevo.game.engine.game.script.internal;

import java.util.HashMap;

/**
 * A tracker for local script variables.
 */
public class LocalObjectMap extends HashMap<String, Object> {
    /**
     * An empty subclass, so the local-variable map has its own type that the stack can hold.
     */
    private static final long serialVersionUID = -5759430690881418071L;
}
