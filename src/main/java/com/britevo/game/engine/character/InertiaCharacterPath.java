package com.britevo.game.engine.character;

import android.graphics.PointF;

/**
 * Accelerates toward the destination and slows by friction, so the character can overshoot and
 * drift back.
 */
public class InertiaCharacterPath implements ICharacterPath {
    private PointF m_characterLocation;
    private float m_destinationX, m_destinationY;
    private float m_velocityX = 0, m_velocityY = 0;
    private float m_frictionCoeff = 0.01f;
    private float m_pathCompleteForgiveness = 0.5f;

    private float m_weight;
    private float m_speed;

    public InertiaCharacterPath(ICharacter character, float characterWeight, float speed) {
        this(character.getLocation(), characterWeight, speed);
    }

    public InertiaCharacterPath(PointF characterLocation, float characterWeight, float speed) {
        m_characterLocation = characterLocation;
        m_weight = characterWeight;
        m_speed = speed;
    }

    @Override
    public void changePathDestination(float endPointX, float endPointY, float speed) {
        // Velocity is kept, so a new destination bends the current motion rather than restarting
        // it.
        m_destinationX = endPointX;
        m_destinationY = endPointY;
        m_speed = speed;
    }

    public void setFriction(float friction) {
        this.m_frictionCoeff = friction;
    }

    /**
     * Sets how close, on each axis, the character must be to the destination for the path to count as complete.
     *
     * @param pathCompleteForgiveness
     */
    public void setPathCompleteForgiveness(float pathCompleteForgiveness) {
        this.m_pathCompleteForgiveness = pathCompleteForgiveness;
    }

    @Override
    public void calculateNextLocation() {
        float x = 0, y = 0;

        if (m_characterLocation.x < m_destinationX) {
            x = m_speed;
        } else if (m_characterLocation.x > m_destinationX) {
            x = -m_speed;
        }

        if (m_characterLocation.y < m_destinationY) {
            y = m_speed;
        } else if (m_characterLocation.y > m_destinationY) {
            y = -m_speed;
        }

        // when proceeding diagonally, slow down. we don't want speed to wildly vary depending on which way the
        // character is pressing.
        if (x != 0 && y != 0) {
            // 1.4142 is about the square root of 2, so a diagonal push has the same magnitude as a
            // straight one.
            x /= 1.4142f;
            y /= 1.4142f;
        }

        float xDif = m_destinationX - m_characterLocation.x;
        float yDif = m_destinationY - m_characterLocation.y;
        // Within the forgiveness distance on an axis, push against the current velocity to brake.
        if (xDif < 0) xDif = -xDif; // change to abs
        // Inside the forgiveness zone the push is flipped whenever it runs with the current
        // velocity, so the character brakes.
        if (xDif < m_pathCompleteForgiveness) {
            if (m_velocityX < 0 && x < 0) x = -x;
            else if (m_velocityX > 0 && x > 0) x = -x;
        }
        if (yDif < 0) yDif = -yDif;
        if (yDif < m_pathCompleteForgiveness) {
            if (m_velocityY < 0 && y < 0) y = -y;
            else if (m_velocityY > 0 && y > 0) y = -y;
        }

        // calculate
        m_velocityX += x / m_weight;
        m_velocityY += y / m_weight;

        // Only half the velocity is applied to the position on each call.
        m_characterLocation.x += m_velocityX / 2;
        m_characterLocation.y += m_velocityY / 2;

        float currentSpeed = (float) Math.hypot(m_velocityX, m_velocityY);

        // calculate friction
        if (currentSpeed > 0) {
            // Each call removes frictionCoeff/weight of the speed: 0.01 with weight 2 is 0.5%.
            // Speed is zeroed outright only when that ratio exceeds 1.
            float frictionSpeed = (m_frictionCoeff * currentSpeed) / m_weight;
            if (currentSpeed < frictionSpeed) {
                m_velocityX = m_velocityY = 0;
            } else {
                // Both components are scaled by the same factor, so the direction of travel is
                // kept.
                m_velocityX -= (m_velocityX * frictionSpeed / currentSpeed);
                m_velocityY -= (m_velocityY * frictionSpeed / currentSpeed);
            }
        }
    }

    @Override
    public boolean pathComplete() {
        // returns true if the character location is very close to the destination.
        boolean complete = false;
        float xDif = m_destinationX - m_characterLocation.x;
        if (xDif < 0) xDif = -xDif;
        // Checks position only; the character may still be moving and overshoot after this returns
        // true.
        if (xDif < m_pathCompleteForgiveness) {
            float yDif = m_destinationY - m_characterLocation.y;
            if (yDif < 0) yDif = -yDif;
            if (yDif < m_pathCompleteForgiveness) {
                complete = true;
            }
        }
        return complete;
    }
}
