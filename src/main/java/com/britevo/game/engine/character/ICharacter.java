package com.britevo.game.engine.character;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.util.Side;

public interface ICharacter extends IGameObject {
    void initialize(EngineActivity engineActivity);

    void setLocation(PointF location);

    /**
     * ICharacter zIndex
     * <p/>
     * This value is relative to object type. All characters are on a single object plane.
     */
    int zIndex();

    short getTileNum();

    /*
     * This flag is set to true when we need to trigger a call to updateAnimation, a redraw, or a repath. It is not
     * necessarily set to true every time the character moves.
     */
    boolean characterNeedsUpdate();

    boolean checkForCharacterCollisions();

    void processCollision(IGameObject object, Side side);

    /**
     * Moves the character a single frame along the x axis in the given direction.
     *
     * @param direction
     */
    void moveSingleFrameX(int direction);

    void moveSingleFrameY(int direction);

    void preMove(int direction);

    void postMove(int direction);

    GameCharacter getGameCharacterObject();
}
