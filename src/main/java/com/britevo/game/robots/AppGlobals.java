/*
 * Holds app-wide constants and mutable static state shared across activities: preference keys,
 * integer bitmap reference ids, character ids with their z-indices, the music track list, the
 * current control scheme and player data. updateControlScheme turns the stored control-type
 * preference into controlScheme, and resetMusicVolume pushes the stored music volume into the
 * activity's sound manager. Both read the same keys that OptionsActivity writes, so they reflect
 * whatever the options screen last saved.
 */
package com.britevo.game.robots;

import android.app.Activity;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.util.Utils;
import com.britevo.game.robots.data.PlayerData;
import com.britevo.game.robots.free.R;

public class AppGlobals {

   public static final int VERSION = 0;

   public final static Utils.Platform PLATFORM = Utils.Platform.GOOGLE_PLAY;

   /**
    * Preference key strings; OptionsActivity stores its settings under these exact names, so
    * changing a value leaves earlier saved settings unreachable.
    */
   public final static String PREF_COMPLETED_TUTORIAL = "completed.tutorial";
   public final static String PREF_RATED_GAME = "rated.game";
   public final static String PREF_GAMES_PLAYED = "games.played";
   public final static String PREF_EFFECTS_VOLUME = "effects.vol";
   public final static String PREF_MUSIC_VOLUME = "music.vol";
   public final static String PREF_SHOW_INTRO = "show.intro";
   public final static String PREF_SUBMIT_SCORE = "submit.score";
   public final static String PREF_CONTROL_TYPE = "control.type";
   public final static String PREF_ANTI_ALIAS = "anti.alias";

   public static final int BITMAP_REFERENCE_GAME = 10;
   public static final int BITMAP_REFERENCE_GAME_STATS = 11;
   public static final int BITMAP_REFERENCE_INTRO = 12;
   public static final int BITMAP_REFERENCE_MAIN_MENU = 13;
   public static final int BITMAP_REFERENCE_INSTRUCTIONS_BG = 14;
   public static final int BITMAP_REFERENCE_LOGO = 15;
   public static final int BITMAP_REFERENCE_RATE_APP = 16;
   public static final int BITMAP_REFERENCE_SCREEN_9_PATCH = 17;
   
   public static final int BITMAP_REFERENCE_STAR_BG = 51;
   
   public static final int BITMAP_REFERENCE_SCORE_BOX = 101;
   public static final int BITMAP_REFERENCE_BONUS_BOX = 102;
   public static final int BITMAP_REFERENCE_LEVEL_INTRO_BOX = 103;
   public static final int BITMAP_REFERENCE_PAUSE_MENU = 104;
   public static final int BITMAP_REFERENCE_SHIP = 105;
   public static final int BITMAP_REFERENCE_EXPLOSION = 106;
   public static final int BITMAP_REFERENCE_PROMPT = 107;

   /**
    * Non-final and not assigned in this class, so these stay null until something sets them.
    */
   public static String FONT_8_BIT;
   public static String FONT_DIGITAL;

   public static final int CHARACTER_PLAYER = 1;
   public static final int CHARACTER_PLAYER_Z_INDEX = 9999;
   
   // Offset of the player on the grid.
   public static final float CHARACTER_PLAYER_GRID_OFFSET_X = 10.0f;
   public static final float CHARACTER_PLAYER_GRID_OFFSET_Y = 6.0f;
   
   /**
    * Mutable shared state with no synchronization; OptionsActivity.onCreate sets activeActivity to
    * itself.
    */
   public static int gameFrame;
   public static Activity activeActivity;

   public static final int CHARACTER_ENEMY = 2;
   /**
    * The enemy z-index is one above the player's.
    */
   public static final int CHARACTER_ENEMY_Z_INDEX = 10000;

   public static final int MAX_BONUSES = 4;
   
   public static final int[] GAME_MUSIC_LIST = {
      R.raw.temperence, R.raw.temperence2, R.raw.down, R.raw.stone, R.raw.robot_laser_carnage
   };

   /**
    * Holds SCREEN until updateControlScheme runs.
    */
   public static ControlScheme controlScheme = ControlScheme.SCREEN;

   /**
    * Declaration order is the stored meaning: the preference holds an index into values(), so
    * SCREEN is 0 and JOYSTICK is 1, and reordering would change what saved settings select.
    */
   public static enum ControlScheme {
      SCREEN,
      JOYSTICK,
   }

   public static PlayerData playerData;

   public static void updateControlScheme(EngineActivity engineActivity) {

      ControlScheme[] values = ControlScheme.values();

      int whichScheme = PreferenceUtil.getInt(engineActivity, PREF_CONTROL_TYPE, 0);
      // Out-of-range stored values fall back to the first scheme; with two schemes, a stored 5 or
      // -1 both give SCREEN, while 1 gives JOYSTICK.
      controlScheme = (whichScheme < 0 || whichScheme >= values.length) ? /* Bad bounds */values[0] : values[whichScheme];
   }

   /**
    * The stored value is the 0 to 1 fraction that the options seek bar saves as progress divided
    * by max.
    */
   public static void resetMusicVolume(EngineActivity engineActivity) {

      // The default here is 1.0, as in PrimaryActivity and on the options screen.
      engineActivity.soundManager.setMusicVolume(PreferenceUtil.getFloat(engineActivity, PREF_MUSIC_VOLUME, 1.0f));
   }
}
