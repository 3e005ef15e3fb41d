/*
 * Draws short-lived player effects over the map: fading trails of spots for moves, trails of
 * triangle arrows for shots, red bars and a yellow square for destroy actions, and a fading bonus
 * tile. The public do* methods turn grid positions into screen pixels and queue effect objects in
 * three lists, and render runs on every frame, lowering alpha and dropping faded items, so effects
 * animate only through repeated render calls. initialize must run before any do* call, because it
 * sets the activity, the game manager and the paints. Shot, trail and bar geometry is fixed in
 * pixels when queued, using the scroll offset of that moment, while bitmap effects add the current
 * scroll offset at each render.
 */
package com.britevo.game.robots.renderer;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;
import com.britevo.game.engine.character.LinearCharacterPath;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.RendererParams;
import com.britevo.game.engine.ui.BitmapDefinition;
import com.britevo.game.engine.ui.GameSurfaceView;
import com.britevo.game.engine.util.Direction;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.character.BonusCharacter;
import com.britevo.game.robots.data.CharacterColor;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerEffectsRenderer implements IRenderer, IEngineActivityChangeListener {
    
    /**
     * Passed as the speed of the LinearCharacterPath that a shot samples; one arrow is added for
     * each step the path takes.
     */
    private static final float SHOT_SPEED = 0.5f;
    private static final float TRANSITION_SPEED = 0.3f;
    /**
     * Spot radius is tile pixels divided by this, so a 65 px tile gives 20 px circles.
     */
    private static final float TRANSITION_EFFECT_RADIUS_SIZE_FACTOR = 3.25f;
    /**
     * Added in grid units so each spot's centre sits half a tile into its tile, since drawCircle
     * takes a centre point.
     */
    private static final float TRANSITION_EFFECT_OFFSET_X = 0.5f;
    private static final float TRANSITION_EFFECT_OFFSET_Y = 0.5f;
    /**
     * Alpha removed per render from each faded spot: an opaque spot goes 255, 239, ... 15 and is
     * dropped on its 16th fade.
     */
    private static final int TRANSITION_ALPHA_SUBTRACT = 16;
    /**
     * An opaque shot arrow shows at 187, 119 and 51, then is dropped on its 4th fade.
     */
    private static final int SHOT_ALPHA_SUBTRACT = 68;
    /**
     * Destroy bars fade slowly: 255 minus 7 per frame reaches 3 after 36 frames and the bar is
     * dropped on the 37th.
     */
    private static final int DESTROY_LINE_ALPHA_SUBTRACT = 7;
    
    /**
     * Tags the bonus bitmap effect so removeActiveBonusEffect can find it among other bitmap
     * effects.
     */
    private static final int ID_ACTIVE_BONUS = 1;
    
    private EngineActivity m_activity;
    private GameManager m_gameManager;
    /**
     * Reused output point for the UiUtils coordinate calls, shared by doPlayerDestroyRow and
     * doPlayerDestroy3x3.
     */
    private PointF m_screenPoint = new PointF();
    
    private Paint m_shotPaint;
    private Paint m_transitionPaint;
    private Paint m_bitmapPaint;
    
    private List<PlayerTransition> m_transitionList = new ArrayList<PlayerTransition>();
    private List<PlayerShot> m_shotList = new ArrayList<PlayerShot>();
    private List<BitmapEffect> m_bitmapEffectList = new ArrayList<BitmapEffect>();
    
    /**
     * Triangle arrow shapes in tile-pixel space, one per direction, copied and moved to each arrow
     * position by calculatePlayerShot.
     */
    private Map<Direction, Path> m_pathCache = new HashMap<Direction, Path>();
    /**
     * Starts at -1, which no tile size equals, so the cache is built on the first shot.
     */
    private float m_cacheTileSize = -1f;
    
    /**
     * Scratch rectangles reused for every bitmap draw so render allocates none.
     */
    private Rect m_workSrcRect = new Rect();
    private RectF m_workDestRect = new RectF();
    
    @Override
    public void initialize(EngineActivity activity, GameSurfaceView view) {
        this.m_activity = activity;
        this.m_gameManager = view.gameManager;
        
        // Registering lets onEngineActivityChanged swap in a new activity, whose tile sizes and
        // bitmaps later calls then read.
        m_activity.addEngineActivityChangedListener(this);
        
        m_shotPaint = new Paint();
        m_shotPaint.setStyle(Paint.Style.FILL);
        // Used by destroy bars; the inner blur of radius 5 softens edges inward only.
        m_shotPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.INNER));
        
        m_transitionPaint = new Paint();
        m_transitionPaint.setStyle(Paint.Style.FILL);
        // Shared by move trails and ordinary shot arrows, which calculatePlayerShot gives this
        // paint rather than m_shotPaint.
        m_transitionPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
        
        m_bitmapPaint = new Paint();
    }
    
    public void doPlayerTransition(float startGridPosX, float startGridPosY, float endGridPosX, float endGridPosY) {
        // Read on each call; spot positions are stored in pixels, so a later tile size change does
        // not rescale spots already queued.
        float TILE_SIZE = m_activity.SCREEN_TILE_PIXEL_SIZE;
        
        PlayerTransition playerTransition = new PlayerTransition();
        
        float offsetX = AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_X + m_gameManager.getMapScrollOffset().x + TRANSITION_EFFECT_OFFSET_X;
        float offsetY = AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_Y + m_gameManager.getMapScrollOffset().y + TRANSITION_EFFECT_OFFSET_Y;
        // The loop reads tempLocation after every calculateNextLocation, so it relies on the path
        // moving this same PointF.
        PointF tempLocation = new PointF(startGridPosX + offsetX, startGridPosY + offsetY);
        
        LinearCharacterPath linearCharacterPath = new LinearCharacterPath(tempLocation, null, endGridPosX + offsetX, endGridPosY + offsetY, TRANSITION_SPEED);
        // One spot per step in pixels; if the path is already complete no spot is added, and the
        // empty transition is dropped on the next render.
        while (!linearCharacterPath.pathComplete()) {
            Spot spot = new Spot();
            spot.x = tempLocation.x * TILE_SIZE;
            spot.y = tempLocation.y * TILE_SIZE;
            spot.color = AppGlobals.playerData.color.baseColor;
            playerTransition.spotList.add(spot);
            
            linearCharacterPath.calculateNextLocation();
        }
        
        m_transitionList.add(playerTransition);
    }
    
    /**
     * Queues a shot along the player's facing direction from its grid position; a non-null
     * changeColorExtraShot queues a second shot running back in that color. Example: RIGHT,
     * gridLocationX 1, row 2 gives toGridDeltaX = 4-1-1+(6-2-1) = 5, plus the sign offset 1, so
     * the main shot spans 6 tiles; LEFT with the same values gives -(1+6-2-1) = -4, then -5.
     */
    public void doPlayerShot(int row, CharacterColor changeColorExtraShot) {
        float fromGridPosX = AppGlobals.playerData.gridLocationX;
        float fromGridPosY = AppGlobals.playerData.gridLocationY;
        
        float TILE_SIZE = m_activity.SCREEN_TILE_PIXEL_SIZE;
        
        // Each triangle fits a tile box, 0.75 of a tile thick across its travel axis and centred
        // by the offset. With a 64 px tile, ACTUAL_TILE_SIZE is 48 and offset 8, so the RIGHT
        // triangle has points (0,0), (64,24), (0,48), moved down 8 px, with its tip at the right
        // middle.
        if (m_cacheTileSize != TILE_SIZE) {
            float ACTUAL_TILE_SIZE = TILE_SIZE * 0.75f;
            float offset = (TILE_SIZE - ACTUAL_TILE_SIZE) / 2;
            m_pathCache.put(Direction.RIGHT, generateTriangularPath(0, 0, TILE_SIZE, ACTUAL_TILE_SIZE / 2, 0, ACTUAL_TILE_SIZE, 0, offset));
            m_pathCache.put(Direction.LEFT,  generateTriangularPath(TILE_SIZE, 0, TILE_SIZE, ACTUAL_TILE_SIZE, 0, ACTUAL_TILE_SIZE / 2, 0, offset));
            m_pathCache.put(Direction.UP,    generateTriangularPath(ACTUAL_TILE_SIZE / 2, 0, ACTUAL_TILE_SIZE, TILE_SIZE, 0, TILE_SIZE, offset, 0));
            m_pathCache.put(Direction.DOWN,  generateTriangularPath(0, 0, ACTUAL_TILE_SIZE, 0, ACTUAL_TILE_SIZE / 2, TILE_SIZE, offset, 0));
        }
        
        float toGridDeltaX = 0;
        float toGridDeltaSignOffsetX = 0;
        float toGridDeltaY = 0;
        float toGridDeltaSignOffsetY = 0;
        
        // The default shares the RIGHT branch, so any other direction value is treated as RIGHT.
        switch (AppGlobals.playerData.direction) {
        case LEFT:  toGridDeltaX = -(AppGlobals.playerData.gridLocationX + 6 - row - 1);
                    toGridDeltaSignOffsetX = -1; break;
        case RIGHT:
        default:    toGridDeltaX = 4 - AppGlobals.playerData.gridLocationX - 1 + (6 - row - 1);
                    toGridDeltaSignOffsetX = 1; break;
        case UP:    toGridDeltaY = -(AppGlobals.playerData.gridLocationY + 4 - row - 1);
                    toGridDeltaSignOffsetY = -1; break;
        case DOWN:  toGridDeltaY = 4 - AppGlobals.playerData.gridLocationY - 1 + (4 - row - 1);
                    toGridDeltaSignOffsetY = 1; break;
        }
        
        Direction plottedDir = AppGlobals.playerData.direction; 
        calculatePlayerShot(fromGridPosX, fromGridPosY, toGridDeltaX + toGridDeltaSignOffsetX, toGridDeltaY + toGridDeltaSignOffsetY, TILE_SIZE, AppGlobals.playerData.color, plottedDir);
        
        // The backward shot starts at the forward delta without its sign offset and uses the
        // opposite triangle, so its arrows point back toward the player.
        if (changeColorExtraShot != null) {
            // calculate an extra shot backwards
            calculatePlayerShot(fromGridPosX + toGridDeltaX, fromGridPosY + toGridDeltaY, -toGridDeltaX, -toGridDeltaY, TILE_SIZE, changeColorExtraShot, plottedDir.getOppositeDirection());
        }
    }
    
    /**
     * Replaces any earlier bonus tile with one for activeBonusCharacter, drawn 4 by 4 tiles at the
     * player grid offset and faded in. The tile number splits into column and row of the objects
     * bitmap: tile 13 with 8 tiles across gives srcX 5, srcY 1.
     */
    public void doPlayerActivateBonus(BonusCharacter activeBonusCharacter) {
        GameSurfaceView surfaceView = m_activity.findGameSurfaceView(R.id.gameView);
        BitmapDefinition bitmapDefinition = m_activity.bitmapManager.getBitmap(surfaceView, m_gameManager.gameMap.properties.objectsBitmapReference);
        
        // Fades out an earlier bonus tile first, so two never stay at full alpha together.
        removeActiveBonusEffect();
        
        BitmapEffect activeBonusEffect = new BitmapEffect();
        
        activeBonusEffect.srcX = activeBonusCharacter.getTileNum() % bitmapDefinition.numTilesX;
        activeBonusEffect.srcY = activeBonusCharacter.getTileNum() / bitmapDefinition.numTilesX;
        
        activeBonusEffect.destHeight = 4f;
        activeBonusEffect.destWidth = 4f;
        activeBonusEffect.destLocation.x = AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_X;
        activeBonusEffect.destLocation.y = AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_Y;
        
        // Rises by 12 per frame and is clamped at 128 on the 11th frame, when 120 + 12 would reach
        // 132.
        activeBonusEffect.alpha = 0;
        activeBonusEffect.alphaMax = 128;
        activeBonusEffect.alphaIncrement = 12;
        
        activeBonusEffect.id = ID_ACTIVE_BONUS;
        
        m_bitmapEffectList.add(activeBonusEffect);
    }
    
    /**
     * Fades bonus effects out instead of removing them: renderBitmapEffects steps alpha down by 12
     * and drops the effect once it reaches 0; from 128 that takes 11 frames, with -4 clamped to 0.
     */
    public void removeActiveBonusEffect() {
        for (int i = 0; i < m_bitmapEffectList.size(); i++) {
            BitmapEffect ef = m_bitmapEffectList.get(i);
            if (ef.id == ID_ACTIVE_BONUS) {
                ef.alphaIncrement = -12;
                ef.alphaMax = 0;
            }
        }
    }
    
    /**
     * Queues one red bar through the player's tile along the facing direction, 0.2 tile thick.
     * RIGHT with gridLocationX 1 gives a length of 4-1-1+6+10 = 18 tiles; LEFT and UP give
     * negative lengths, so the rectangle grows left or up from its start.
     */
    public void doPlayerDestroyColumn() {
        float TILE_SIZE = m_activity.SCREEN_TILE_PIXEL_SIZE;
                
        float FATNESS = 0.2f;
        float deltaX = FATNESS;
        float deltaY = FATNESS;
        
        switch (AppGlobals.playerData.direction) {
        case LEFT:  deltaX = -(AppGlobals.playerData.gridLocationX + 6) - 10; break;
        case RIGHT:
        default:    deltaX = 4 - AppGlobals.playerData.gridLocationX - 1 + 6 + 10; break;
        case UP:    deltaY = -(AppGlobals.playerData.gridLocationY + 4) - 10; break;
        case DOWN:  deltaY = 4 - AppGlobals.playerData.gridLocationY - 1 + 4 + 10; break;
        }
        
        PlayerShot playerShot = new PlayerShot();
        playerShot.alphaSubtract = DESTROY_LINE_ALPHA_SUBTRACT;
        playerShot.paint = m_shotPaint;
        
        Path shotArrow = generateRectangularPath(deltaX * TILE_SIZE, deltaY * TILE_SIZE);
        // Grid offset, scroll and player position plus 0.5 - 0.1 tile put the thin side of the bar
        // centred on the middle of the player's tile.
        float translateX = (AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_X + m_gameManager.getMapScrollOffset().x + AppGlobals.playerData.gridLocationX + 0.5f - (FATNESS / 2.0f)) * TILE_SIZE;
        float translateY = (AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_Y + m_gameManager.getMapScrollOffset().y + AppGlobals.playerData.gridLocationY + 0.5f - (FATNESS / 2.0f)) * TILE_SIZE;
        shotArrow.offset(translateX, translateY);
        
        Arrow arrow = new Arrow();
        arrow.color = CharacterColor.RED.baseColor;
        arrow.path = shotArrow;
        
        playerShot.arrowList.add(arrow);
        
        m_shotList.add(playerShot);
    }

    /**
     * Queues a red bar 0.2 tile thick, crossing the facing axis over the map's full size, at the
     * screen column or row UiUtils gives for row. For LEFT and RIGHT the bar is vertical and
     * starts at y 0; UP and DOWN give a horizontal bar starting at x 0.
     */
    public void doPlayerDestroyRow(int row) {
        float TILE_SIZE = m_activity.SCREEN_TILE_PIXEL_SIZE;
        
        float FATNESS = 0.2f;
        float deltaX = FATNESS;
        float deltaY = FATNESS;
        float translateX = 0;
        float translateY = 0;
        
        UiUtils.calculateScreenCoordinates(m_gameManager, AppGlobals.playerData.direction, row, -1, m_screenPoint);
        
        switch (AppGlobals.playerData.direction) {
        case LEFT:  deltaY = m_gameManager.gameMap.sizeY;
                    // LEFT places the bar 0.4 tile into the target tile, RIGHT 0.6 tile before its
                    // left edge, so both sit 0.2 tile apart around different edges.
                    translateX = ((m_screenPoint.x + (0.5f - (FATNESS / 2.0f))) * TILE_SIZE);
                    break;
        case RIGHT:
        default:    deltaY = m_gameManager.gameMap.sizeY;
                    translateX = (((m_screenPoint.x - (0.5f + (FATNESS / 2.0f)))) * TILE_SIZE);
                    break;
        case UP:    deltaX = m_gameManager.gameMap.sizeX;
                    translateY = ((m_screenPoint.y + (0.5f - (FATNESS / 2.0f))) * TILE_SIZE);
                    break;
        case DOWN:  deltaX = m_gameManager.gameMap.sizeX;
                    translateY = (((m_screenPoint.y - (0.5f + (FATNESS / 2.0f)))) * TILE_SIZE);
                    break;
        }
        
        PlayerShot playerShot = new PlayerShot();
        playerShot.alphaSubtract = DESTROY_LINE_ALPHA_SUBTRACT;
        playerShot.paint = m_shotPaint;
        
        Path shotArrow = generateRectangularPath(deltaX * TILE_SIZE, deltaY * TILE_SIZE);
        shotArrow.offset(translateX, translateY);
        
        Arrow arrow = new Arrow();
        arrow.color = CharacterColor.RED.baseColor;
        arrow.path = shotArrow;
        
        playerShot.arrowList.add(arrow);
        
        m_shotList.add(playerShot);
    }
    
    /**
     * Queues one shot holding a yellow 3 by 3 tile square around the target of row and a red bar
     * from the player to it. Unlike the other destroy methods, any direction not listed falls to
     * the DOWN branch here.
     */
    public void doPlayerDestroy3x3(int row) {
        float TILE_SIZE = m_activity.SCREEN_TILE_PIXEL_SIZE;
        
        float FATNESS = 0.2f;
        float deltaX = FATNESS;
        float deltaY = FATNESS;
        float translateX = 0;
        float translateY = 0;
        
        UiUtils.calculatePlayerScreenCoordinates(m_gameManager, m_screenPoint);
        
        // Saved before m_screenPoint is overwritten with the target coordinates by the next call.
        float playerX = m_screenPoint.x;
        float playerY = m_screenPoint.y;
        
        UiUtils.calculateScreenCoordinates(m_gameManager, AppGlobals.playerData.direction, row, -1, m_screenPoint);
        
        float explosionTranslateX = -1;
        float explosionTranslateY = -1;
        
        switch (AppGlobals.playerData.direction) {
        case LEFT:  deltaX = playerX - m_screenPoint.x; 
                    translateX = (m_screenPoint.x + 0.5f) * TILE_SIZE;
                    translateY = (playerY + ((1f - FATNESS) / 2.0f)) * TILE_SIZE;
                    break;
        // RIGHT bar starts mid player tile; with player x 2 and target x 10, it is 7 tiles long,
        // and the square's left edge is at 10 - 2 = 8 tiles.
        case RIGHT: deltaX = (m_screenPoint.x - playerX) - 1;
                    translateX = (playerX + 0.5f) * TILE_SIZE;
                    translateY = (playerY + ((1f - FATNESS) / 2.0f)) * TILE_SIZE;
                    explosionTranslateX = -2;
                    break;
        case UP:    deltaY = playerY - m_screenPoint.y;
                    translateY = (m_screenPoint.y + 0.5f) * TILE_SIZE;
                    translateX = (playerX + ((1f - FATNESS) / 2.0f)) * TILE_SIZE;
                    break;
        case DOWN:
        default:    deltaY = (m_screenPoint.y - playerY) - 1;
                    translateY = (playerY + 0.5f) * TILE_SIZE;
                    translateX = (playerX + ((1f - FATNESS) / 2.0f)) * TILE_SIZE;
                    explosionTranslateY = -2;
                    break;
        }
        
        PlayerShot playerShot = new PlayerShot();
        playerShot.alphaSubtract = DESTROY_LINE_ALPHA_SUBTRACT;
        playerShot.paint = m_shotPaint;
        
        // build explosion effect
        Path explosionPath = generateRectangularPath(3 * TILE_SIZE, 3 * TILE_SIZE);
        // The square is offset by -1 tile, or -2 for RIGHT and DOWN, from the target's screen
        // point.
        explosionPath.offset(
                (m_screenPoint.x + explosionTranslateX) * TILE_SIZE,  
                (m_screenPoint.y + explosionTranslateY) * TILE_SIZE);
        
        Arrow explosionArrow = new Arrow();
        explosionArrow.color = CharacterColor.YELLOW.baseColor;
        // If the yellow base color is fully opaque, this gives alpha 0xdf, so the square is not
        // the opaque arrow that stops the fade loop and the red bar behind it fades in the same
        // frames.
        explosionArrow.color ^= 0x20000000; // flip an alpha bit
        explosionArrow.path = explosionPath;
        
        // Added before the bar, so the square is drawn first and the bar over it.
        playerShot.arrowList.add(explosionArrow);
        
        Path shotArrow = generateRectangularPath(deltaX * TILE_SIZE, deltaY * TILE_SIZE);
        shotArrow.offset(translateX, translateY);
        
        Arrow arrow = new Arrow();
        arrow.color = CharacterColor.RED.baseColor;
        arrow.path = shotArrow;
        
        playerShot.arrowList.add(arrow);
        
        m_shotList.add(playerShot);
    }
    
    /**
     * Queued as two separate shots, each faded and removed on its own.
     */
    public void doPlayerDestroyCross(int row) {
        doPlayerDestroyColumn();
        doPlayerDestroyRow(row);
    }
    
    @Override
    public void dispose() {
        // Unregisters and drops references; queued effects stay in their lists.
        m_activity.removeEngineActivityChangedListener(this);
        m_shotPaint = null;
        m_transitionPaint = null;
        m_bitmapPaint = null;
        m_activity = null;
        m_gameManager = null;
    }

    @Override
    public void render(RendererParams rp) {
        // Drawn in this order, so shots cover transitions and both cover bitmap effects.
        if (m_bitmapEffectList.size() > 0) {
            renderBitmapEffects(rp.canvas);
        }
        if (m_transitionList.size() > 0) {
            renderPlayerTransitions(rp.canvas);
        }
        if (m_shotList.size() > 0) {
            renderPlayerShots(rp.canvas);
        }
    }

    @Override
    public int getRendererType() {
        return 2;
    }

    @Override
    public int getRendererOrder() {
        return 190;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // private methods
    ////////////////////////////////////////////////////////////////////////////
    
    private Path generateTriangularPath(float px1, float py1, float px2, float py2, float px3, float py3, float translateX, float translateY) {
        Path path = new Path();
        path.moveTo(px1, py1);
        path.lineTo(px2, py2);
        path.lineTo(px3, py3);
        path.lineTo(px1, py1);
        path.offset(translateX, translateY);
        return path;
    }
    
    /**
     * An Android Path starts at (0,0), so this traces a rectangle from the origin; negative deltas
     * make it extend left or up, and callers move it into place with offset.
     */
    private Path generateRectangularPath(float deltaX, float deltaY) {
        Path path = new Path();
        path.lineTo(deltaX, 0);
        path.lineTo(deltaX, deltaY);
        path.lineTo(0, deltaY);
        path.lineTo(0, 0);
        return path;
    }

    /**
     * Fills one shot with a triangle copy at each step of a LinearCharacterPath from the start
     * grid position to start plus delta. Positions carry no half-tile offset, since the cached
     * triangles already span a whole tile from its corner.
     */
    private void calculatePlayerShot(float fromGridPosX, float fromGridPosY, float toGridDeltaX, float toGridDeltaY, float TILE_SIZE, CharacterColor shotColor, Direction direction) {
        PlayerShot playerShot = new PlayerShot();
        playerShot.alphaSubtract = SHOT_ALPHA_SUBTRACT;
        playerShot.paint = m_transitionPaint;
        
        float offsetX = AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_X + m_gameManager.getMapScrollOffset().x;
        float offsetY = AppGlobals.CHARACTER_PLAYER_GRID_OFFSET_Y + m_gameManager.getMapScrollOffset().y;
        PointF tempLocation = new PointF(fromGridPosX + offsetX, fromGridPosY + offsetY);
        
        LinearCharacterPath linearCharacterPath = new LinearCharacterPath(tempLocation, null, fromGridPosX + offsetX + toGridDeltaX, fromGridPosY + offsetY + toGridDeltaY, SHOT_SPEED);
        
        Path arrowToUse = m_pathCache.get(direction); 
        
        // calculate placement of arrows
        while (!linearCharacterPath.pathComplete()) {
            Arrow arrow = new Arrow();
            arrow.path = new Path();
            arrow.color = shotColor.baseColor;
            // The three-argument offset writes the moved copy into arrow.path and leaves the
            // cached triangle unchanged for the next arrow.
            arrowToUse.offset(tempLocation.x * TILE_SIZE, tempLocation.y * TILE_SIZE, arrow.path);
            playerShot.arrowList.add(arrow);
            
            linearCharacterPath.calculateNextLocation();
        }
        
        m_shotList.add(playerShot);
    }
    
    /**
     * Each frame fades arrows from the start of a shot up to and including the first fully opaque
     * one, then draws every remaining arrow. The effect is a wave: a fresh opaque run fades one
     * more arrow each frame. A shot with no arrows left at the start of a frame is removed.
     */
    private void renderPlayerShots(Canvas canvas) {
        
        for (int i = 0; i < m_shotList.size(); i++) {
            PlayerShot shot = m_shotList.get(i);
            
            int arrowCount = shot.arrowList.size();
            if (arrowCount > 0) {
                
                // fade arrows up to and including the first fully opaque one
                boolean allTransparent = true;
                for (int j = 0; j < arrowCount; j++) {
                    Arrow arrow = shot.arrowList.get(j);
                    
                    if (allTransparent) {
                        int alpha = (arrow.color >>> 24);
                        if (alpha == 0xff) {
                            allTransparent = false;
                        }
                        // alphaSubtract is a float, so the difference is cast back to int before
                        // the range checks.
                        alpha = (int) (alpha - shot.alphaSubtract);
                        if (alpha <= 0) {
                            // Removing shifts later arrows down, so j and arrowCount are lowered
                            // to visit the next arrow at the same index; a removed arrow is not
                            // drawn.
                            shot.arrowList.remove(j);
                            j--;
                            arrowCount--;
                        } else {
                            // Keeps the low 8 bits of alpha in the top byte and the RGB below,
                            // e.g. 0xFF3366AA minus 68 becomes 0xBB3366AA.
                            alpha = ((0xff000000 & ((alpha & 0x000000ff) << 24)));
                            arrow.color = (arrow.color & 0x00ffffff) | alpha;
                        }
                    }
                    
                    shot.paint.setColor(arrow.color);
                    canvas.drawPath(arrow.path, shot.paint);
                }
            } else {
                // Lowering i makes the loop revisit the index that now holds the next shot.
                m_shotList.remove(i);
                i--;
                continue;
            }
        }
    }
    
    /**
     * Fades and draws spots by the same rules as renderPlayerShots, with a fixed 16 per frame and
     * circles instead of paths.
     */
    private void renderPlayerTransitions(Canvas canvas) {

        // Worked out each frame from the current tile size, while spot centres stay at the pixel
        // values they were queued with.
        final float EFFECT_RADIUS = (m_activity.SCREEN_TILE_PIXEL_SIZE / TRANSITION_EFFECT_RADIUS_SIZE_FACTOR);
        
        for (int i = 0; i < m_transitionList.size(); i++) {
            PlayerTransition transition = m_transitionList.get(i);
         
            int spotCount = transition.spotList.size();
            if (spotCount > 0) {

                // fade spots up to and including the first fully opaque one
                boolean allTransparent = true;
                
                for (int j = 0; j < spotCount; j++) {
                    Spot spot = transition.spotList.get(j);
                    if (allTransparent) {
                        int alpha = (spot.color >>> 24);
                        if (alpha == 0xff) {
                            allTransparent = false;
                        }
                        alpha = alpha - TRANSITION_ALPHA_SUBTRACT;
                        if (alpha <= 0) {
                            transition.spotList.remove(j);
                            j--;
                            spotCount--;
                        } else {
                            alpha = ((0xff000000 & ((alpha & 0x000000ff) << 24)));
                            spot.color = (spot.color & 0x00ffffff) | alpha;
                        }
                    }
                    
                    m_transitionPaint.setColor(spot.color);
                    canvas.drawCircle(spot.x, spot.y, EFFECT_RADIUS, m_transitionPaint);
                }
            } else {
                m_transitionList.remove(i);
                i--;
                continue;
            }
        }
    }
    
    /**
     * Steps each fading effect's alpha toward alphaMax, then draws its tile from the objects
     * bitmap scaled from bitmap tile pixels to screen tile pixels.
     */
    private void renderBitmapEffects(Canvas canvas) {
        GameSurfaceView surfaceView = m_activity.findGameSurfaceView(R.id.gameView);
        BitmapDefinition bitmapDefinition = m_activity.bitmapManager.getBitmap(surfaceView, m_gameManager.gameMap.properties.objectsBitmapReference);
        
        PointF offset = m_gameManager.getMapScrollOffset();
        final int BITMAP_TILE_SIZE_PIXELS = m_activity.BITMAP_TILE_PIXEL_SIZE;
        final int DISPLAY_TILE_SIZE_PIXELS = m_activity.SCREEN_TILE_PIXEL_SIZE;
        
        int alpha;
        
        for (int i = 0; i < m_bitmapEffectList.size(); i++) {
            BitmapEffect ef = m_bitmapEffectList.get(i);
            
            // An alphaIncrement of 0 means a static effect that is drawn at its alpha and never
            // removed here.
            if (ef.alphaIncrement != 0) {
                if (ef.alpha != ef.alphaMax) {
                    alpha = ef.alpha;
                    ef.alpha += ef.alphaIncrement;
                    // Clamps to alphaMax whenever the step lands on or crosses it from either
                    // side, e.g. a fade-out from 8 by -12 gives -4, which becomes 0.
                    if ((ef.alpha >= ef.alphaMax && alpha <= ef.alphaMax)
                            || (ef.alpha <= ef.alphaMax && alpha >= ef.alphaMax)) {
                        ef.alpha = ef.alphaMax;
                    }
                }

                // The step runs before this check, so a fade-in that starts at 0 reaches 12 and is
                // kept; only an effect stepped to 0 is removed, and it is still drawn this frame
                // at alpha 0.
                if (ef.alpha == 0) {
                    // finished. remove
                    m_bitmapEffectList.remove(i);
                    i--;
                }
            }

            m_workSrcRect.left = (int) (ef.srcX * BITMAP_TILE_SIZE_PIXELS);
            m_workSrcRect.right = m_workSrcRect.left + (int) (ef.srcWidth * BITMAP_TILE_SIZE_PIXELS);
            m_workSrcRect.top = (int) (ef.srcY * BITMAP_TILE_SIZE_PIXELS);
            m_workSrcRect.bottom = m_workSrcRect.top + (int) (ef.srcHeight * BITMAP_TILE_SIZE_PIXELS);
            
            // The current scroll offset is added here, so bitmap effects follow the map, unlike
            // queued shots and trails.
            m_workDestRect.left = (ef.destLocation.x + offset.x) * DISPLAY_TILE_SIZE_PIXELS;
            m_workDestRect.right = m_workDestRect.left + (ef.destWidth * DISPLAY_TILE_SIZE_PIXELS);
            m_workDestRect.top = (ef.destLocation.y + offset.y) * DISPLAY_TILE_SIZE_PIXELS;
            m_workDestRect.bottom = m_workDestRect.top + (ef.destHeight * DISPLAY_TILE_SIZE_PIXELS);

            m_bitmapPaint.setAlpha(ef.alpha);
            canvas.drawBitmap(bitmapDefinition.bitmap, m_workSrcRect, m_workDestRect, m_bitmapPaint);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // private classes
    ////////////////////////////////////////////////////////////////////////////
    
    private class PlayerTransition {
        /**
         * Spots in path order from start to end; render fades them from the front.
         */
        List<Spot> spotList;
        private PlayerTransition() {
            spotList = new ArrayList<Spot>();
        }
    }
    
    private class Spot {
        /**
         * Pixel centre of the circle.
         */
        float x;
        float y;
        /**
         * ARGB color whose top byte render lowers each frame.
         */
        int color;
    }
    
    private class PlayerShot {
        /**
         * Arrows in pixel space; removed from the front as they fade.
         */
        List<Arrow> arrowList;
        /**
         * Alpha removed from each faded arrow per frame.
         */
        float alphaSubtract;
        /**
         * Paint chosen by the creating method, which sets the blur style.
         */
        Paint paint;
        private PlayerShot() {
            arrowList = new ArrayList<Arrow>();
        }
    }
    
    private class Arrow {
        /**
         * Path already moved to its final screen-pixel position.
         */
        Path path;
        int color;
    }
    
    /**
     * Positions and sizes are in tiles; alpha moves toward alphaMax by alphaIncrement each frame,
     * and id -1 marks an untagged effect.
     */
    private class BitmapEffect {
        int id = -1;
        PointF destLocation = new PointF();
        float srcWidth = 1f;
        float srcHeight = 1f;
        float destWidth = 1f;
        float destHeight = 1f;
        float srcX;
        float srcY;
        int alpha = 255;
        int alphaIncrement = 0;
        int alphaMax = 255;
    }

    @Override
    public void onEngineActivityChanged(EngineActivity engineActivity) {
        // Only the activity is replaced; m_gameManager keeps the view's manager it got in
        // initialize.
        this.m_activity = engineActivity;
    }
    
}
