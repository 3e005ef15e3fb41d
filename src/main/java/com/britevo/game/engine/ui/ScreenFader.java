package com.britevo.game.engine.ui;

import android.graphics.RectF;

/**
 * Used to fade screen contents. Calulates the steps to increase/decrease the opacity
 * of the underlying game screen colour / image as part of an animated sequence.
 */
public class ScreenFader
{
    private boolean m_fixedFade;            // Set to true when this is a fixed opacity fade instance.
    private int m_fixedFadeAmount;          // Set for fixed opacity instances (percentage). 
    private boolean m_fadeIn;               // Set to true for a fade-in, false for a fade-out.
    private int m_remainingSteps;           // Indicates how many steps are remaining. Also used to indicate whether we have completed the fade.
    private int m_stepAmount;               // The opacity amount for each iteration (percentage). 
    private int m_value;                    // The current opacity value of the fade operation (percentage - used by fades that control opacity over multiple frames). 
    private int m_endValue;                 // The value that the fade ends at (percentage). 
    private RectF m_fadeArea;               // The area to fade - null implies full screen.
    
    /**
     * A target opacity of zero makes the fade run through the full 0 to 100 range.
     */
    public ScreenFader(int steps, boolean fadeIn)
    {
        this(steps, fadeIn, 0f, null);
    }
    
    /**
     * Creates a new variable opacity screen fader.
     * @param steps Total number of iteration steps.
     * @param fadeIn Set to true to fade-in, false to fade-out.
     * @param targetOpacity The opacity value that targeted by this fade, i.e. how transparent should we make the screen when the instance has ended.
     *        Note this can produce a fade-out that does 0% to 50% in two steps for example.
     */
    public ScreenFader(int steps, boolean fadeIn, float targetOpacity)
    {
        this(steps, fadeIn, targetOpacity, null);
    }
    
    public ScreenFader(int steps, boolean fadeIn, RectF fadeArea)
    {
        this(steps, fadeIn, 0f, fadeArea);
    }
    
    /**
     * Creates a new variable opacity screen fader, restricted to fading a sub-area.
     * @param steps Total number of iteration steps.
     * @param fadeIn Set to true to fade-in, false to fade-out.
     * @param targetOpacity The opacity value that targeted by this fade, i.e. how transparent should we make the screen when the instance has ended.
     *        Note this can produce a fade-out that does 0% to 50% in two steps for example.
     * @param fadeArea Applies the fade only to the identified screen sub-area. All fade instance
     *        will have their own rectangle value. If this is null the fade covers the full screen.
     */
    public ScreenFader(int steps, boolean fadeIn, float targetOpacity, RectF fadeArea)
    {
        // Prevent divide by zero errors if a bad value is passed.
        if (steps <= 0)
            steps = 1;
        
        m_fixedFade = false;
        m_remainingSteps = steps;
        m_fadeArea = fadeArea;
        
        // Work out the amount of opacity to add on each step based on the target amount.
        m_endValue = (int)((1f - targetOpacity) * 100f);
        m_stepAmount = m_endValue / steps;
        // Forces progress of at least one percent per step, so the fade always terminates even
        // with many steps or a target near 1.
        if (m_stepAmount <= 0)
            m_stepAmount = 1;
        m_fadeIn = fadeIn;
    }
    
    /**
     * Creates a new fixed opacity screen fade instance.
     * @param fadePercentage A percentage between 0f and 1f indicating the transparency amount to be applied to the screen draw.
     */
    public ScreenFader(float fadePercentage)
    {
        this(fadePercentage, null);
    }
    
    /**
     * Creates a new fixed opacity screen fade instance, restricted to fading a sub-area.
     * @param fadePercentage A percentage between 0f and 1f indicating the transparency amount to be applied to the screen draw.
     * @param fadeArea Applies the fade only to the identified screen sub-area. If this is null the fade covers the full screen.
     */
    public ScreenFader(float fadePercentage, RectF fadeArea)
    {
        m_fixedFade = true;
        // Stored as a whole percentage and truncated; e.g. 0.255 becomes 25.
        m_fixedFadeAmount = (int)(fadePercentage * 100f);
        m_fadeArea = fadeArea;
    }
    
    public boolean fadeComplete()
    {
        // Fixed fades never complete. Variable fades complete only after one more call than the
        // step count, because the counter must go below zero.
        return !m_fixedFade && m_remainingSteps < 0;
    }
    
    public int calculateNextFadeValue()
    {
        if (m_fixedFade)
        {
            return this.m_fixedFadeAmount;
        }
        else
        {
            // Steps are applied while the counter is zero or more, giving steps + 1 increments,
            // each stopping at the end value, so the last makes up what the rounded steps left.
            if (m_remainingSteps >= 0)
            {
                m_value = Math.min(m_value + m_stepAmount, m_endValue);
                -- m_remainingSteps;
            }
            // A fade-in reports the inverse of the accumulated value, so it counts down from near
            // 100 while a fade-out counts up.
            return m_fadeIn ? (100 - m_value) : m_value;
        }
    }
    
    public RectF getFadeArea()
    {
        return this.m_fadeArea;
    }
}
