package com.britevo.game.engine.character;

import android.graphics.PointF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.util.Side;

/**
 * Paths write into the PointF returned by getLocation, so it should be the object's live location.
 */
public interface ICharacter extends IGameObject {
    void initialize(EngineActivity engineActivity);

    void setLocation(PointF location);

    /**
     * ICharacter zIndex
     * <p/>
     * This value is relative to object type. All characters are on a single object plane.
     */
    int zIndex();

    /**
     * Index into the characters bitmap; CollisionDetector uses it to fetch this character's alpha
     * map.
     */
    short getTileNum();

    /*
     * This flag is set to true when we need to trigger a call to updateAnimation, a redraw, or a repath. It is not
     * necessarily set to true every time the character moves.
     */
    boolean characterNeedsUpdate();

    boolean checkForCharacterCollisions();

    void processCollision(IGameObject object, Side side);

    /**
     * Moves the character a single frame along the x axis.
     *
     * @param frameCount
     */
    void moveSingleFrameX(int frameCount);

    void moveSingleFrameY(int frameCount);

    void preMove(int frameCount);

    void postMove(int frameCount);

    GameCharacter getGameCharacterObject();
}
