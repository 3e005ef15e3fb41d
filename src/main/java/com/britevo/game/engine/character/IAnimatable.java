/*
 * Contract for objects whose animation is updated from distance moved and position.
 */
package com.britevo.game.engine.character;

public interface IAnimatable {
    void updateAnimation(float distanceMoved, float x, int y, boolean shouldPreventSurrealism);
}
