/*
 * Shows a two-tab screen of settings and about text, binding each control to a stored preference.
 * onCreate builds the tabs and then calls initializeControls, which reads each value through
 * PreferenceUtil, sets the widget from it, and attaches a listener that writes changes back.
 * Volume bars show 0 to 100 percent but save a 0 to 1 fraction; the label updates on every move,
 * while the value is saved and a test sound played only when a drag ends. The test MediaPlayer
 * lives from onCreate to onDestroy.
 */
package com.britevo.game.robots;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.renderer.GameRenderer;
import com.britevo.game.engine.util.Utils;
import com.britevo.game.robots.free.R;

import java.util.Calendar;

public class OptionsActivity extends Activity {

   /**
    * Created in onCreate and released and nulled in onDestroy; MediaPlayer.create returns null
    * when creation fails, so each use is guarded.
    */
   private MediaPlayer m_volumeTestSound;

   /**
    * Called when the activity is first created.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      m_volumeTestSound = MediaPlayer.create(this, R.raw.volume_test);

      // Publishes this activity as the shared current activity in AppGlobals.
      AppGlobals.activeActivity = this;

      setContentView(R.layout.options);

      TabHost tabs = (TabHost) findViewById(R.id.optionsTabhost);

      // A TabHost obtained by findViewById needs setup() before tabs can be added.
      tabs.setup();

      String tabLabel = getString(R.string.optionsTab);
      // The label text also serves as the tab's tag.
      TabHost.TabSpec optionsTabSpec = tabs.newTabSpec(tabLabel);
      optionsTabSpec.setContent(R.id.optionsTab);
      optionsTabSpec.setIndicator(tabLabel, getResources().getDrawable(R.drawable.icon_options_tab));
      tabs.addTab(optionsTabSpec);

      tabLabel = getString(R.string.aboutTab);
      TabHost.TabSpec aboutTabSpec = tabs.newTabSpec(tabLabel);
      aboutTabSpec.setContent(R.id.aboutTab);
      aboutTabSpec.setIndicator(tabLabel, getResources().getDrawable(R.drawable.icon_about_tab));
      tabs.addTab(aboutTabSpec);

      // Must follow setContentView, since it looks up every widget by id.
      initializeControls();
   }

   @Override
   protected void onDestroy() {

      super.onDestroy();

      if (m_volumeTestSound != null) {
         m_volumeTestSound.release();
      }
      m_volumeTestSound = null;
   }

   private void initializeControls() {

      // Music Volume...
      int musicVolume = (int) (100 * PreferenceUtil.getFloat(this, AppGlobals.PREF_MUSIC_VOLUME, 1.0f));
      // Converts the stored fraction to a percent, e.g. 0.75 becomes 75; anything above 1.0 is
      // capped at 100.
      if (musicVolume > 100) {

         musicVolume = 100;
      }

      SeekBar musicVolumeBar = (SeekBar) findViewById(R.id.optionsMusicVolumeBar);
      musicVolumeBar.setMax(100);
      musicVolumeBar.setProgress(musicVolume);
      // The label id identifies the bar, and onStopTrackingTouch uses it to choose which
      // preference to write.
      musicVolumeBar.setOnSeekBarChangeListener(new SeekBarChangeListener(R.id.optionsMusicVolumeTextView));

      // Set directly because setProgress ran before the listener was attached, so no callback
      // updated the label.
      setProgressText(R.id.optionsMusicVolumeTextView, musicVolume);

      // Sound Effects Volume...
      int effectsVolume = (int) (100 * PreferenceUtil.getFloat(this, AppGlobals.PREF_EFFECTS_VOLUME, 0.75f));
      // Effects default to 0.75, so a fresh install shows 75 percent here but 100 percent for
      // music; the same cap at 100 applies.
      if (effectsVolume > 100) {

         effectsVolume = 100;
      }

      SeekBar effectsVolumeBar = (SeekBar) findViewById(R.id.optionsEffectsVolumeBar);
      effectsVolumeBar.setMax(100);
      effectsVolumeBar.setProgress(effectsVolume);
      effectsVolumeBar.setOnSeekBarChangeListener(new SeekBarChangeListener(R.id.optionsEffectsVolumeTextView));

      setProgressText(R.id.optionsEffectsVolumeTextView, effectsVolume);

      // Control Scheme...
      int controlType = PreferenceUtil.getInt(this, AppGlobals.PREF_CONTROL_TYPE, 0);
      Spinner controlTypeSpinner = (Spinner) findViewById(R.id.optionsControlTypeSpinner);
      // The saved spinner position is the ControlScheme index that AppGlobals.updateControlScheme
      // reads, so item order and enum order correspond.
      controlTypeSpinner.setSelection(controlType);

      AdapterView.OnItemSelectedListener controlTypeSelectedListener = new AdapterView.OnItemSelectedListener() {

         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Only saves the position; play uses it once AppGlobals.updateControlScheme next reads
            // it.
            PreferenceUtil.setInt(OptionsActivity.this, AppGlobals.PREF_CONTROL_TYPE, position);
         }

         public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do here...
         }
      };

      controlTypeSpinner.setOnItemSelectedListener(controlTypeSelectedListener);

      // Show Intro Checkbox...
      boolean showIntro = PreferenceUtil.getBoolean(this, AppGlobals.PREF_SHOW_INTRO, true);
      CheckBox showIntroCheckbox = (CheckBox) findViewById(R.id.optionsShowIntroCheckBox);
      showIntroCheckbox.setChecked(showIntro);

      CompoundButton.OnCheckedChangeListener introCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PreferenceUtil.setBoolean(OptionsActivity.this, AppGlobals.PREF_SHOW_INTRO, isChecked);
         }
      };

      showIntroCheckbox.setOnCheckedChangeListener(introCheckChangedListener);

      // Submit Highscore Checkbox...
      boolean submitHighscore = PreferenceUtil.getBoolean(this, AppGlobals.PREF_SUBMIT_SCORE, true);
      CheckBox submitScoreCheckbox = (CheckBox) findViewById(R.id.optionsSubmitScoreCheckBox);
      submitScoreCheckbox.setChecked(submitHighscore);

      CompoundButton.OnCheckedChangeListener scoreCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PreferenceUtil.setBoolean(OptionsActivity.this, AppGlobals.PREF_SUBMIT_SCORE, isChecked);
         }
      };

      submitScoreCheckbox.setOnCheckedChangeListener(scoreCheckChangedListener);

      // Enable AntiAliasing...
      CheckBox antiAliasCheckbox = (CheckBox) findViewById(R.id.optionsAntiAliasCheckBox);
      boolean enableAntiAliasing = PreferenceUtil.getBoolean(this, AppGlobals.PREF_ANTI_ALIAS, false);
      antiAliasCheckbox.setChecked(enableAntiAliasing);

      CompoundButton.OnCheckedChangeListener antiAliasCheckedListener = new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PreferenceUtil.setBoolean(OptionsActivity.this, AppGlobals.PREF_ANTI_ALIAS, isChecked);
            // Also sets the renderer's static flag right away, so the change applies without
            // reloading the preference.
            GameRenderer.antiAliasPaint = isChecked;
         }
      };

      antiAliasCheckbox.setOnCheckedChangeListener(antiAliasCheckedListener);

      // Open Market Button (Default is for GOOGLE_PLAY)...
      Button openMarketButton = (Button) findViewById(R.id.optionsOpenMarketButton);
      openMarketButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {

            // Passes this app's own package so the store opens its page; openLinkToMarket retries
            // with a publisher search if that launch throws.
            String packageName = getApplicationInfo().packageName;
            Utils.openLinkToMarket(AppGlobals.PLATFORM, OptionsActivity.this, packageName, "examplepublisher");
         }
      });

      // Button text keeps its layout value for the default platform and is replaced only for the
      // two other stores.
      if (AppGlobals.PLATFORM == Utils.Platform.AMAZON_APP_STORE) {
         openMarketButton.setText(R.string.optionsOpenAmazonAppStore);
      }
      else if (AppGlobals.PLATFORM == Utils.Platform.BARNES_AND_NOBLE_NOOK_APPS) {
         openMarketButton.setText(R.string.optionsOpenBarnesAndNoble);
      }

      // Set the stream type...
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      Calendar calendar = Calendar.getInstance();
      int currentYear = calendar.get(Calendar.YEAR);

      // When the current year equals the fixed first year the suffix is empty; otherwise it is " -
      // " plus the current year, passed as a format argument into the about string.
      String yearString = (currentYear == 2013) ? "" : " - " + currentYear;

      // About text...
      String aboutText = getString(R.string.aboutText, yearString);

      TextView textView = (TextView) findViewById(R.id.aboutTextView);
      textView.setText(aboutText);
   }

   private void setProgressText(int textLabelId, int progress) {

      // Zero shows a sound-off label; any other value shows a percent, e.g. 40 gives "40%".
      String progressText = (progress == 0) ? "<Sound off>" : Integer.toString(progress) + "%";

      TextView textView = (TextView) findViewById(textLabelId);
      textView.setText(progressText);
   }

   /**
    * Non-static inner class so it can call setProgressText and reach this activity's test sound.
    */
   private final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

      private final int m_textLabelId;

      public SeekBarChangeListener(int textLabelId) {
         super();
         m_textLabelId = textLabelId;
      }

      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

         // Fires on every change, so the label tracks the drag live; nothing is saved here.
         setProgressText(m_textLabelId, progress);
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
         // Not used...
      }

      public void onStopTrackingTouch(SeekBar seekBar) {

         // Float division gives the saved fraction, e.g. progress 40 of max 100 is 0.4, the scale
         // initializeControls multiplies back by 100.
         float volume = (float) seekBar.getProgress() / seekBar.getMax();
         // A label id matching neither case saves nothing but still plays the test sound.
         switch (m_textLabelId) {
         case R.id.optionsMusicVolumeTextView:
            PreferenceUtil.setFloat(OptionsActivity.this, AppGlobals.PREF_MUSIC_VOLUME, volume);
            break;
         case R.id.optionsEffectsVolumeTextView:
            PreferenceUtil.setFloat(OptionsActivity.this, AppGlobals.PREF_EFFECTS_VOLUME, volume);
            break;
         }

         if (m_volumeTestSound != null) {

            // Plays at the chosen volume on both channels; seekTo(0) restarts the clip from its
            // start even if it is still playing.
            m_volumeTestSound.setVolume(volume, volume);
            m_volumeTestSound.seekTo(0);
            m_volumeTestSound.start();
         }
      }
   }
}
