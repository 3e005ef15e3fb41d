/*
 * Shows the end-of-game statistics from its own game_stats.map, then offers to submit the score.
 * Text objects from the map are styled by the first letter of their name, and those starting with
 * 's' are filled from AppGlobals.playerData and the global frame count. Characters with ids 0 to 5
 * become fixed tiles. The map's scripts call back through callExternal to flash text and to ask
 * about submission. That pushes a PromptState when the score is positive and the preference
 * allows, and otherwise runs the "done" script. resume also runs "done" when a pushed state
 * returns, and stop disposes the map's own game manager.
 */
package com.britevo.game.robots.state;

import android.content.DialogInterface;
import android.graphics.Paint;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.ICharacter;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.character.impl.StaticCharacter;
import com.britevo.game.engine.game.GameManager;
import com.britevo.game.engine.game.map.GameCharacter;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.score.IScoreSubmitListener;
import com.britevo.game.engine.score.ScoreSubmitter;
import com.britevo.game.engine.score.SubmitScoreCompleteDialog;
import com.britevo.game.engine.timer.IState;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.data.CharacterColor;
import com.britevo.game.robots.free.R;
import com.britevo.game.robots.ui.UiUtils;

import java.text.NumberFormat;

public class GameStatsState extends ScriptState {

   /**
    * True makes the next tick do a full render instead of the update-only chain.
    */
   private boolean m_renderScreen = true;

   public GameStatsState(final EngineActivity activity) {
      super(activity, R.id.gameView);
   }

   @Override
   public void start() {
      // The game's music is stopped and its volume reset before super.start runs.
      activity.soundManager.stopMusic();
      AppGlobals.resetMusicVolume(activity);
      super.start();
      // Needs gameManager and its map, so it comes after super.start; if either is null it does
      // nothing.
      this.centerGameMap();
   	ScoreSubmitter.resetProcessingFlag();
   }

   @Override
   public void stop() {
      super.stop();
      // This state built the manager in getGameManager, so it disposes it here.
      gameManager.dispose();
   }

   @Override
   public void resume(final IState stateObj) {
      super.resume(stateObj);
      // Any pushed state that returns here, such as the score prompt, ends the screen with "done".
      this.doStateComplete();
   }

   @Override
   protected GameManager getGameManager(final int viewResourceId) {
      // use a separate game manager that loads the game stats map
      final GameManager result = new GameManager(activity, R.id.gameView, null);
      result.loadGameMap(this, "game_stats.map");
      return result;
   }

   @Override
   public TextObject createNamedTextObject(final String toName, final String initialMessage, final float toX,
      final float toY, final float textSize, final boolean highlighted) {
      final TextObject result = super.createNamedTextObject(toName, initialMessage, toX, toY, textSize, highlighted);
      result.setTypeface(activity, AppGlobals.FONT_DIGITAL);

      // Names must be non-empty; names starting with any letter not listed keep only the digital
      // font.
      switch (toName.charAt(0)) {
      case 'h':
         result.color = 0xffc2bf20;
         break;
      case 'o':
         result.color = 0xffccac1f;
         result.setTypeface(activity, AppGlobals.FONT_8_BIT);
         result.alignment = Paint.Align.RIGHT;
         break;
      case 'l':
         result.color = 0xff22d61c;
         break;
      case 's':
         if (toName.equals("s1")) {
            result.text = NumberFormat.getInstance().format(AppGlobals.playerData.score);
         } else if (toName.equals("s2")) {
            result.text = Integer.toString(AppGlobals.playerData.level + 1);
         } else if (toName.equals("s3")) {
            // At 24 frames per second, gameFrame 90000 gives 3750 seconds, shown as 01:02:30;
            // hours do not wrap.
            final int totalSeconds = AppGlobals.gameFrame / 24;
            final int hours = totalSeconds / 3600;
            final int minutes = (totalSeconds / 60) % 60;
            final int seconds = totalSeconds % 60;
            result.text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
         } else if (toName.equals("s4")) {
            result.text = this.getRankString();
         } else if (toName.equals("s5")) {
            // keeps its initial text
         } else if (toName.equals("s6")) {
            int hits = 0;
            // Sums the game's hit counts over every colour in CharacterColor.values.
            for (int i = 0; i < CharacterColor.values.length; i++) {
               hits += AppGlobals.playerData.gameEnemyHitCount[i];
            }
            result.text = Integer.toString(hits);
         } else {
            // s10 maps to index 0, and s12 to index 2.
            final int num = Integer.parseInt(toName.substring(1)) - 10; // s10 is the first hit count
            result.text = Integer.toString(AppGlobals.playerData.gameEnemyHitCount[num]);
         }
         // Every 's' object gets this colour, whatever text it was given above.
         result.color = 0xff23a31e;
         break;
      }

      return result;
   }

   @Override
   public int createNamedMusic(final String musicName) {
      // Every music name maps to the same track, and every sound name to the tick sound.
      return R.raw.eternal;
   }

   @Override
   public int createNamedSound(final String name) {
      return R.raw.tick;
   }

   private String getRankString() {
      int rankIndex;
      // A score of zero or less gives rank1. Otherwise level + 1 plus one per 100000 points: level
      // 2 with 250000 points gives 5, so the key is "rank6".
      if (AppGlobals.playerData.score <= 0) {
         rankIndex = 0;
      } else {
         rankIndex = AppGlobals.playerData.level + 1;
         final int points = AppGlobals.playerData.score;
         rankIndex += points / 100000;
      }
      // Capped at index 19, so the highest key is "rank20".
      if (rankIndex > 19) {
         rankIndex = 19;
      }
      final String key = "rank" + (rankIndex + 1);

      return activity.localizeEngineBundleString(key);
   }

   @Override
   public ICharacter createNamedCharacter(final String chName, final int chId, final float chX, final float chY) {
      int tileNum = -1;
      // Ids 0 to 5 map to fixed tile numbers; any other id returns null and creates no character.
      switch (chId) {
      case 0:
         tileNum = 86;
         break;
      case 1:
         tileNum = 100;
         break;
      case 2:
         tileNum = 87;
         break;
      case 3:
         tileNum = 101;
         break;
      case 4:
         tileNum = 88;
         break;
      case 5:
         tileNum = 102;
         break;
      default:
         return null;
      }

      final GameCharacter gameCharacter = new GameCharacter();
      final StaticCharacter character = new StaticCharacter(gameCharacter, (short) tileNum);
      // The position is set on the character after it is made, not on the GameCharacter
      // beforehand.
      character.getLocation().x = chX;
      character.getLocation().y = chY;

      return character;
   }

   @Override
   public void callExternal(final String methodName, final Object... args) {
      // args[0] must be a TextObject; flashOn and flashOff switch it between two shades.
      if (methodName.equals("flashOn")) {
         final TextObject textObject = (TextObject) args[0];
         textObject.color = 0xffccac1f;
      } else if (methodName.equals("flashOff")) {
         final TextObject textObject = (TextObject) args[0];
         textObject.color = 0xfffff027;
      } else if (methodName.equals("submitScore")) {
         // With a score of zero or less, or the preference off, no prompt is shown and the screen
         // finishes straight away.
         if (AppGlobals.playerData.score > 0 && PreferenceUtil.getBoolean(activity, AppGlobals.PREF_SUBMIT_SCORE, true)) {
            final String scoreStr = NumberFormat.getInstance().format(AppGlobals.playerData.score);
            final PromptState promptState = new PromptState(activity, GameRenderer.UPDATE_SCREEN_RENDERER, IRenderer.FLAG_NONE,
               activity.getString(R.string.submitScoreHeader), activity.getString(R.string.submitScore, scoreStr),
               new PromptState.PromptStateDismissListener() {
                  @Override
                  public void onDismiss(final PromptState promptState, final boolean yes) {
                     if (yes) {
                        // Sends the score as text and as a number, the one-based level, and the
                        // difficulty's ordinal.
                        ScoreSubmitter.submitScore(activity, "robots.der",
                           new IScoreSubmitListener() {
                              @Override
                              public void onScoreSubmit(final Result result) {
                                 // On success, the prompt is hidden only once the completion
                                 // dialog is cancelled.
                                 if (result == Result.SUCCESS) {
                                    final SubmitScoreCompleteDialog dlg = new SubmitScoreCompleteDialog(activity,
                                       new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(final DialogInterface dialog) {
                                             promptState.hide();
                                          }
                                       });
                                    dlg.show();
                                 }
                              }
                           }, Integer.toString(AppGlobals.playerData.score), AppGlobals.playerData.score,
                           AppGlobals.playerData.level + 1, AppGlobals.playerData.difficulty.ordinal());
                     } else {
                        // Declining hides the prompt without submitting.
                        promptState.hide();
                     }
                  }
               });
            activity.frameTimer.addActiveState(promptState);
         } else {
            this.doStateComplete();
         }
      }
   }

   private void doStateComplete() {
      this.executeScript("done");
   }

   @Override
   public void onTick(final int frameTicks) {
      super.onTick(frameTicks);
      // The first tick after a recentre does a full render; later ticks render only the
      // UPDATE_SCREEN_RENDERER chain.
      if (m_renderScreen) {
         m_renderScreen = false;
         // A full render redraws the whole centred map once; then m_renderScreen stays false until
         // the map is centred again.
         view.gameRenderer.render();
      } else {
         view.gameRenderer.render(GameRenderer.UPDATE_SCREEN_RENDERER);
      }
   }

   private void centerGameMap() {
      if (gameManager != null) {
         if (gameManager.gameMap != null) {
            UiUtils.centerGameMap(gameManager, this.view);
            gameManager.offsetMapScrollOffset(0.0f, 1.0f);

            m_renderScreen = true;
         }
      }
   }

   @Override
   public boolean onBackButtonExit() {
      // Back runs the submitScore script instead of leaving the screen.
      this.executeScript("submitScore");
      return false;
   }

   @Override
   public void onGameSurfacesChanged() {
      super.onGameSurfacesChanged();
      // The map is centred again after a surface change, and the next tick does a full render.
      this.centerGameMap();
      m_renderScreen = true;
   }

}
