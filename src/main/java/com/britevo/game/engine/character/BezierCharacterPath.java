/*
 * Moves a character along a quadratic Bezier curve, writing each position into the PointF it was
 * built with. setPoints fixes the start, control and end points, and calculateNextLocation is then
 * called until pathComplete is true. Each call advances t by speed divided by an estimated curve
 * length, so each call covers about speed units. changePathDestination chains a new curve that
 * starts at the old end point, not at the current location.
 */
package com.britevo.game.engine.character;

import android.graphics.PointF;

public class BezierCharacterPath implements ICharacterPath {
    private double m_startPointX, m_startPointY;
    private double m_endPointX, m_endPointY;
    private double m_midPointX, m_midPointY;
    private double m_currentStep;
    private double m_speed;
    /**
     * How far t advances per call; t past 1 means the path is complete.
     */
    private double m_stepIncrement;
    private PointF m_characterLocation;
    private double m_dampeningFactor = 2;

    public BezierCharacterPath(ICharacter character) {
        this(character.getLocation());
    }

    public BezierCharacterPath(PointF characterLocation) {
        m_characterLocation = characterLocation;
    }

    public void setPoints(double midPointX, double midPointY, double endPointX, double endPointY, double speed) {
        setPoints(m_characterLocation.x, m_characterLocation.y, midPointX, midPointY, endPointX, endPointY, speed);
    }

    public void setPoints(double startPointX, double startPointY, double midPointX, double midPointY, double endPointX,
                          double endPointY, double speed) {
        m_currentStep = 0;
        m_startPointX = startPointX;
        m_startPointY = startPointY;
        m_midPointX = midPointX;
        m_midPointY = midPointY;
        m_endPointX = endPointX;
        m_endPointY = endPointY;
        m_speed = speed;
        calculateStepIncrement();
    }

    public void setDampeningFactor(double dampeningFactor) {
        m_dampeningFactor = dampeningFactor;
    }

    /**
     * Evaluates the curve at t and only then advances t, so the first call lands on the start
     * point. E.g. points (0,0), (1,0), (2,0) at speed 0.5 give length 2 and increment 0.25, and
     * calls reach x = 0, 0.5, 1, 1.5, 2 before completion.
     */
    @Override
    public void calculateNextLocation() {
        double mt = 1 - m_currentStep;
        double a = (mt * mt);
        double b = (2 * m_currentStep * mt);
        double c = (m_currentStep * m_currentStep);

        m_characterLocation.x = (float) ((m_startPointX * a) + (m_midPointX * b) + (m_endPointX * c));
        m_characterLocation.y = (float) ((m_startPointY * a) + (m_midPointY * b) + (m_endPointY * c));

        m_currentStep += m_stepIncrement;
    }

    @Override
    public void changePathDestination(float endPointX, float endPointY, float speed) {
        m_speed = speed;
        changePathDestination(endPointX, endPointY);
    }

    public void changePathDestination(float endPointX, float endPointY) {
        m_startPointX = m_endPointX;
        m_startPointY = m_endPointY;

        m_endPointX = endPointX;
        m_endPointY = endPointY;

        double xDif = m_startPointX - m_midPointX;
        double yDif = m_startPointY - m_midPointY;

        // Places the control point beyond the start, opposite the old one, so travel continues in
        // the direction it arrived; the factor must not be zero. E.g. old mid (1,0) and old end
        // (2,0) with factor 2 give new mid (2.5,0).
        m_midPointX = m_startPointX + (xDif / m_dampeningFactor);
        m_midPointY = m_startPointY + (yDif / m_dampeningFactor);

        m_currentStep = 0;
        calculateStepIncrement();
    }

    @Override
    public boolean pathComplete() {
        return m_currentStep > 1;
    }

    private void calculateStepIncrement() {
        // approximate the curve length by summing straight segments between sampled points
        double accumulatedLinearDistance = 0;
        double currentLinearPointX = m_startPointX;
        double currentLinearPointY = m_startPointY;
        double step = 0.2;

        for (double i = step; i <= 1; i += step) {
            double mt = 1 - i;
            double a = (mt * mt);
            double b = (2 * i * mt);
            double c = (i * i);

            double newLinearPointX = (float) ((m_startPointX * a) + (m_midPointX * b) + (m_endPointX * c));
            double newLinearPointY = (float) ((m_startPointY * a) + (m_midPointY * b) + (m_endPointY * c));
            double x = currentLinearPointX - newLinearPointX;
            double y = currentLinearPointY - newLinearPointY;
            accumulatedLinearDistance += Math.hypot(x, y);
            currentLinearPointX = newLinearPointX;
            currentLinearPointY = newLinearPointY;
        }

        // Coincident points give length 0, and a positive speed then yields an infinite increment
        // that completes the path after one call.
        m_stepIncrement = m_speed / accumulatedLinearDistance;
    }
}
