/*
 * Contract for stepping a character toward a destination until the path reports completion.
 */
package com.britevo.game.engine.character;

public interface ICharacterPath {
    void calculateNextLocation();

    void changePathDestination(float endPointX, float endPointY, float speed);

    boolean pathComplete();
}
