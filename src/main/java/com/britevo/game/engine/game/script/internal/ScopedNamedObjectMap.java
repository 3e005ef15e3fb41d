package com.britevo.game.engine.game.script.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * ScopedNamedObjectMap is a map of objects that tracks GameScript Float/String/Integer variables.  It handles
 * scoped variables by the '&' prefix character - variables not prefixed with this character are global.
 */
public class ScopedNamedObjectMap extends HashMap<String, Object> {
    private static final long serialVersionUID = -3287027826290307070L;

    /**
     * Character prefix for local variables.
     */
    public static final char LOCAL_VAR_PREFIX = '&';

    /**
     * Unsupported.  Call getObject(stack, key, returnKeyIfNotDefined) instead.
     */
    @Override
    public Object get(final Object key) {
        // The plain map accessors throw so that every lookup has to go through the stack-aware
        // methods, which apply the '&' scoping.
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported.  Call put(stack, key, value) instead.
     */
    @Override
    public Object put(final String key, final Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(final Map<? extends String, ? extends Object> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsKey(final Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(final Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Remove an object from the map, and remove the variable/value combination
     * from the local map if it is a local variable.
     *
     * @param stack   A ScriptStack that may contain the local variableMap.
     * @param varName The variable name to remove.
     * @return The value that was removed or NULL.
     */
    public Object remove(final ScriptStack<?> stack, final Object varName) {
        // Without a stack, even an '&' name goes to the global map. An empty name throws
        // StringIndexOutOfBoundsException from charAt(0).
        return (stack == null || ((String) varName).charAt(0) != LOCAL_VAR_PREFIX ? super.remove(varName)
                : (stack.localMap != null ? stack.localMap.remove(varName) : null));
    }

    /**
     * Checks if the map contains a value with a reference varName value - this may be done on the global
     * map of objects, or on the scoped local object map.
     *
     * @param stack   ScriptStack containing a localObjectMap.
     * @param varName Var name to search for.
     * @return True if the var name is a key in the global map, or in the stack's local map for local variables.
     */
    public boolean containsKey(final ScriptStack<?> stack, final Object varName) {
        // A non-String key can never be a variable name, so the lookup reports false instead of
        // throwing.
        if (!(varName instanceof String)) {
            return false;
        }

        return (stack == null || ((String) varName).charAt(0) != LOCAL_VAR_PREFIX ? super.containsKey(varName)
                : (stack.localMap != null ? stack.localMap.containsKey(varName) : false));
    }

    /**
     * Get a Object from the current stack or the global map.
     *
     * @param stack                  A stack containing a local variableMap.
     * @param key                    The object to fetch.
     * @param returnKeyIfNotDefined  If the key itself should be returned when no variable is defined for it.
     * @return The variable's value, or the key itself.
     */
    public Object getObject(final ScriptStack<?> stack, final Object key, final boolean returnKeyIfNotDefined) {
        Object reference;

        if (key instanceof String) {
            // An empty string key throws here from charAt(0).
            reference = (stack == null || ((String) key).charAt(0) != LOCAL_VAR_PREFIX ? super.get(key)
                    : (stack.localMap == null ? null : stack.localMap.get(key)));

            // A variable stored as null counts the same as one that is undefined.
            if (reference != null) {
                return reference;
            } else if(returnKeyIfNotDefined){
                return key;
            }
        }
        else if(key instanceof Float || key instanceof Integer){
            // A literal number stands for itself, so it is returned as given.
            return key;
        }

        // We still haven't found it
        throw new IllegalArgumentException("Invalid var " + key);
    }

    /**
     * Get a String from the current stack or the global map.
     *
     * @param stack                  A stack containing a local variableMap.
     * @param refVar                 The String to fetch.
     * @return A String.
     */
    public String getString(final ScriptStack<?> stack, final Object refVar) {
        if (!(refVar instanceof String)) {
            throw new IllegalArgumentException("Invalid var " + refVar);
        }

        String varName = (String) refVar;
        // The empty string is skipped so that charAt(0) cannot throw. An unknown name is returned
        // as its own text.
        if (varName.length() != 0) {
            // A stored value that is not a String throws ClassCastException here.
            String value = (stack != null && varName.charAt(0) == LOCAL_VAR_PREFIX
                    ? (stack.localMap == null ? null : (String) stack.localMap.get(varName))
                    : (String) super.get(varName));

            if (value != null) {
                varName = value;
            }
        }

        return varName;
    }

    /**
     * Get a float from the current stack or the global map.
     *
     * @param stack  A stack containing a local variableMap.
     * @param refVar The float to fetch.
     * @return A float.
     */
    public Float getFloat(final ScriptStack<?> stack, final Object refVar) {
        if (refVar instanceof Float) {
            return (Float) refVar;
        }

        Object value = refVar;
        if (refVar instanceof String) {
            // An Integer variable is widened to float; for example, 3 becomes 3.0f.
            value = (stack == null || ((String) refVar).charAt(0) != LOCAL_VAR_PREFIX
                    ? super.get(refVar) : (stack.localMap == null ? null : stack.localMap.get(refVar)));
            if (value instanceof Float) {
                return (Float) value;
            }
        }

        if (value instanceof Integer) {
            return ((Integer) value).floatValue();
        }

        // Also reached for an undefined name, because value is null at that point.
        throw new IllegalArgumentException("Invalid var " + value);
    }

    /**
     * Get an Integer from the current stack or the global map.
     *
     * @param stack  A stack containing a local variableMap.
     * @param refVar The integer to fetch.
     * @return An Integer.
     */
    public Integer getInt(final ScriptStack<?> stack, final Object refVar) {
        if (refVar instanceof Integer) {
            return (Integer) refVar;
        }

        Object value = refVar;
        if (refVar instanceof String) {
            value = (stack == null || ((String) refVar).charAt(0) != LOCAL_VAR_PREFIX ? super.get(refVar)
                    : (stack.localMap == null ? null : stack.localMap.get(refVar)));
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }

        if (value instanceof Float) {
            // intValue truncates toward zero, so 2.9f gives 2 and -2.9f gives -2.
            return ((Float) value).intValue();
        }

        throw new IllegalArgumentException("Invalid var " + value);
    }

    /**
     * Wraps put() and gives us the ability to local scope.
     *
     * @param stack    The running stack.
     * @param varName  The var name to use.
     * @param newValue The value to put.
     * @return Old value (if applicable).
     */
    public Object put(final ScriptStack<?> stack, final String varName, final Object newValue) {
        // The local map is created lazily by the first local put, so a stack with no locals keeps
        // localMap null.
        return (stack == null || varName.charAt(0) != LOCAL_VAR_PREFIX ? super.put(varName, newValue)
                : (stack.localMap == null ? (stack.localMap = new LocalObjectMap()).put(varName, newValue)
                : stack.localMap.put(varName, newValue)));
    }
}
