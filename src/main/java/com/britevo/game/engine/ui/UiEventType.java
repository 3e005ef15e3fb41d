package com.britevo.game.engine.ui;

/**
 * Represents the different types of event received from the UI.
 */
public enum UiEventType
{
    /**
     * Each type has a distinct bit, so listeners combine them with bitwise OR into one flags
     * value.
     */
    TOUCH_START     (0x00000001),
    TAP             (0x00000002),
    FLING           (0x00000004),
    DRAG            (0x00000008),
    DRAG_COMPLETE   (0x00000010);
    
    /**
     * All bits are set, which covers any current or future type bit.
     */
    public static final int MASK_ALL = 0xFFFFFFFF;
    public static final int MASK_NONE = 0;
    
    public int mask;
    
    UiEventType(int _maskValue)
    {
        mask = _maskValue;
    }
}
