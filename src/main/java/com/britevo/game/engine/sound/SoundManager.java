/*
 * Plays game audio through three channels: short effects loaded into a SoundPool, longer effects
 * each in their own MediaPlayer, and a single music MediaPlayer. Effects are keyed by resource id.
 * A SoundPool effect not yet loaded is loaded on its first play and played when loading completes,
 * unless it was preloaded on purpose. pause releases every MediaPlayer but keeps its data and
 * position, and resume builds fresh players from that data and seeks back, so the two are meant to
 * be called in pairs. Most methods are synchronized on the manager, and the load path also locks
 * the autoplay list it shares with the SoundPool load callback.
 */
package com.britevo.game.engine.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;

import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;
import java.util.List;

public class SoundManager implements IEngineActivityChangeListener
{
    /**
     * Context for loading sounds and creating players; replaced when the engine activity changes.
     */
    private EngineActivity m_activity;

    /**
     * These flags only gate later play and load calls; turning one off does not stop audio that is
     * already playing.
     */
    private boolean m_musicEnabled = true;
    private boolean m_soundEffectsEnabled = true;

    private SoundPool m_soundPool;

    /** Music volume */
    private float m_musicVolume = 1f;
    
    /** Effect volume for media/sound pool */
    private float m_effectsVolume = 1f;

    private MediaPlayerData m_musicMediaPlayer;

    /**
     * Maps resource id to SoundPool sample id; an entry exists from the moment loading starts,
     * before the sample is ready.
     */
    private SparseIntArray m_soundPoolList;

    /** The stream id of each pool effect's latest play, by resource id */
    private SparseIntArray m_soundPoolStreamList;

    /**
     * Sample ids whose load completion must not start playback, namely those loaded through the
     * public loadSoundEffect; each id is removed once its load completes.
     */
    private List<Integer> m_ignoreAutoplaySoundList;

    /**
     * One MediaPlayer per long effect resource; entries are removed on completion, stop or clear.
     */
    private SparseArray<MediaPlayerData> m_longSoundEffectList;

    public SoundManager(EngineActivity activity)
    {
        m_activity = activity;
        // Registered so the activity reference follows engine activity changes; dispose
        // unregisters.
        m_activity.addEngineActivityChangedListener(this);

        m_soundPool = createSoundPool();

        m_soundPoolList = new SparseIntArray();
        m_soundPoolStreamList = new SparseIntArray();
        m_ignoreAutoplaySoundList = new ArrayList<Integer>();
        m_longSoundEffectList = new SparseArray<SoundManager.MediaPlayerData>();
    }

    public synchronized void playMusic(int resource) {
        playMusic(resource, true);
    }

    public synchronized void playMusic(int resource, boolean looping) {
        playMusic(resource, looping, null);
    }

    public synchronized void playMusic(int resource, boolean looping, OnCompletionListener completionListener)
    {
        // When music is disabled the call is ignored, and any current track keeps playing.
        if (!m_musicEnabled) return;

        // Only one track plays at a time, so the current one is stopped and released first; a
        // resource of -1 then just leaves music stopped.
        stopMusic();
        if (resource != -1) {
            // createMediaPlayer may return null, which leaves no current track.
            m_musicMediaPlayer = createMediaPlayer(resource, m_musicVolume, looping, completionListener);
        }
    }

    public synchronized void stopMusic()
    {
        if (m_musicMediaPlayer != null) {
            // A player that has already failed or been released may throw here; the reference is
            // dropped either way.
            try {
                m_musicMediaPlayer.mediaPlayer.stop();
                m_musicMediaPlayer.mediaPlayer.release();
            }
            catch (IllegalStateException e) {/*ignore*/}
            m_musicMediaPlayer = null;
        }
    }

    public synchronized boolean isPlayingMusic()
    {
        boolean isPlayingMusic = false;
        try {
            isPlayingMusic = (m_musicMediaPlayer!=null && m_musicMediaPlayer.mediaPlayer.isPlaying());
        } catch (IllegalStateException e) {/*ignore*/}
        return isPlayingMusic;
    }
    
    public synchronized void setMusicCompletionListener(OnCompletionListener completionListener)
    {
        if (m_musicMediaPlayer != null) {
            try {
                // Kept in the data as well, so resume attaches it again to the recreated player.
                m_musicMediaPlayer.onCompletionListener = completionListener;
                m_musicMediaPlayer.mediaPlayer.setOnCompletionListener(completionListener);
            }
            catch (IllegalStateException e) {/*ignore*/}
        }
    }
    
    public synchronized void setMusicLooping(boolean looping)
    {
        if (m_musicMediaPlayer != null) {
            try {
                // Stored so a player rebuilt by resume keeps the same looping setting.
                m_musicMediaPlayer.looping = looping;
                m_musicMediaPlayer.mediaPlayer.setLooping(looping);
            }
            catch (IllegalStateException e) {/*ignore*/}
        }
    }

    public synchronized void playSoundEffect(int resource) {
        playSoundEffect(resource, m_effectsVolume, false);
    }

    public synchronized void playSoundEffect(int resource, boolean looping) {
        playSoundEffect(resource, m_effectsVolume, looping);
    }

    public synchronized void playSoundEffect(int resource, float volume, boolean looping)
    {
        if (!m_soundEffectsEnabled) return;

        // An unknown resource is loaded with autoplay. The load callback then plays it once at the
        // current effects volume, and the stream id of that first play is not recorded.
        if (m_soundPoolList.indexOfKey(resource) < 0) {
            loadSoundEffect(resource, true);
        } else {
            // Loop count -1 repeats until stopped and 0 plays once. The returned stream id
            // replaces the previous one for this resource, so stop and volume changes reach only
            // the latest play.
            m_soundPoolStreamList.put(resource, m_soundPool.play(m_soundPoolList.get(resource), volume, volume, 1, (looping ? -1 : 0), 1f));
        }
    }

    public synchronized void playLongSoundEffect(final int resource)
    {
        if (!m_soundEffectsEnabled) return;

        MediaPlayerData mediaPlayerData = m_longSoundEffectList.get(resource);
        // If a player already exists for this id, it is restarted from its beginning (a stopped
        // player cannot start again unprepared). If that throws, the player is released and its
        // entry dropped, and the call repeats once to build a fresh player.
        if (mediaPlayerData!=null) {
            try {
                mediaPlayerData.mediaPlayer.seekTo(0);
                mediaPlayerData.mediaPlayer.start();
            } catch (IllegalStateException e) {
                mediaPlayerData.mediaPlayer.release();
                m_longSoundEffectList.remove(resource);
                // The failed entry is removed first, so the repeat takes the create branch, whose
                // exceptions are caught, and does not recurse again.
                playLongSoundEffect(resource);
            }
        } else {
            try {
                // The player starts inside createMediaPlayer; when it ends, the listener removes
                // its entry and releases it.
                MediaPlayerData newMediaPlayerData = createMediaPlayer(resource, m_effectsVolume, false, new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The callback runs outside the caller's lock, so it takes the manager
                        // lock before it touches the shared map.
                        synchronized (SoundManager.this) {
                            m_longSoundEffectList.remove(resource);
                        }
                        try {
                            mp.release();
                        } catch (IllegalStateException ex) {/*ignore*/}
                    }
                });
                // A resource that cannot be opened adds no entry, so the next call tries again.
                if (newMediaPlayerData != null) {
                    m_longSoundEffectList.put(resource, newMediaPlayerData);
                }
            } catch (IllegalStateException e) {/*ignore*/}
        }
    }

    public synchronized void stopSoundEffect(int resource)
    {
        if (m_soundPoolList.indexOfKey(resource) >= 0) {
            // Stops the stream of the effect's latest play (the sample id is no stream id).
            m_soundPool.stop(m_soundPoolStreamList.get(resource));
        }
        else if (m_longSoundEffectList.indexOfKey(resource) >= 0)
        {
            try {
                MediaPlayerData mediaPlayerData = m_longSoundEffectList.get(resource);
                mediaPlayerData.mediaPlayer.stop();
                mediaPlayerData.mediaPlayer.release();
            }
            catch (IllegalStateException e) {/*ignore*/}
            m_longSoundEffectList.remove(resource);
        }
    }

    public synchronized void loadSoundEffect(int resource) {
        loadSoundEffect(resource, false);
    }

    /**
     * playSoundEffect calls this with autoplay true; the public overload passes false to preload
     * without playing.
     */
    private void loadSoundEffect(int resource, boolean autoplay)
    {
        if (!m_soundEffectsEnabled) return;

        // Locked on the same list as the load callback, so the callback cannot check a sample id
        // before that id has been added to the ignore list. A resource already in the map is not
        // loaded twice.
        synchronized (m_ignoreAutoplaySoundList) {
            if (m_soundPoolList.indexOfKey(resource) < 0) {
                int soundId = m_soundPool.load(m_activity, resource, 1);
                m_soundPoolList.put(resource, soundId);
                if (!autoplay) {m_ignoreAutoplaySoundList.add(soundId);}
            }
        }
    }

    public synchronized void unloadSoundEffect(int resource)
    {
        // The map entry is dropped, so a later play loads the sample again and autoplays it.
        if (m_soundPoolList.indexOfKey(resource) >= 0) {
            m_soundPool.unload(m_soundPoolList.get(resource));
            m_soundPoolList.delete(resource);
        }
    }

    public boolean soundIsEnabled() {
        // True if either music or effects are on.
        return (m_musicEnabled || m_soundEffectsEnabled);
    }

    public synchronized void pause()
    {
        // Release the players and remember their positions so resume() can recreate them
        if (m_musicMediaPlayer!=null) {
            // The data stays in m_musicMediaPlayer with paused set, which is what resume checks;
            // the track is dropped only if reading the position or stopping throws.
            m_musicMediaPlayer.paused = true;
            try {
                m_musicMediaPlayer.pausedPosition = m_musicMediaPlayer.mediaPlayer.getCurrentPosition();
                m_musicMediaPlayer.mediaPlayer.stop();
                m_musicMediaPlayer.mediaPlayer.release();
            } catch (IllegalStateException e) {
                m_musicMediaPlayer = null;
            }
        }

        for (int i=0; i<m_longSoundEffectList.size(); i++) {
            MediaPlayerData mediaPlayerData = m_longSoundEffectList.valueAt(i);
            // Entries stay in the map, marked paused, for resume to recreate.
            mediaPlayerData.paused = true;
            try {
                mediaPlayerData.pausedPosition = mediaPlayerData.mediaPlayer.getCurrentPosition();
                mediaPlayerData.mediaPlayer.stop();
                mediaPlayerData.mediaPlayer.release();
            } catch (IllegalStateException e) {/*ignore*/}
        }

        // Pauses every active SoundPool stream; autoResume in resume restarts them.
        m_soundPool.autoPause();
    }

    public synchronized void resume()
    {
        // Only a track that went through pause is recreated, and the new data starts with paused
        // false.
        if (m_musicMediaPlayer!=null && m_musicMediaPlayer.paused) {
            // A track that cannot be opened again is dropped, as if it had ended.
            MediaPlayerData newPlayer = createMediaPlayer(m_musicMediaPlayer.resource, m_musicVolume, m_musicMediaPlayer.looping, m_musicMediaPlayer.onCompletionListener);
            if (newPlayer != null) {
                // createMediaPlayer has already started playback, so the track starts at the
                // beginning and then jumps to the saved position in milliseconds.
                newPlayer.mediaPlayer.seekTo(m_musicMediaPlayer.pausedPosition);
            }
            m_musicMediaPlayer = newPlayer;
        }

        for (int index=0; index<m_longSoundEffectList.size(); index++) {
            MediaPlayerData mediaPlayerData = m_longSoundEffectList.valueAt(index);
            MediaPlayerData newPlayer = createMediaPlayer(mediaPlayerData.resource, m_effectsVolume, mediaPlayerData.looping, mediaPlayerData.onCompletionListener);
            // Putting a value back under an existing key replaces it in place, so the indexes stay
            // valid while looping. An effect that cannot be opened again keeps its released, paused
            // entry, which the next resume tries again and a stop or replay drops.
            if (newPlayer != null) {
                newPlayer.mediaPlayer.seekTo(mediaPlayerData.pausedPosition);
                m_longSoundEffectList.put(mediaPlayerData.resource, newPlayer);
            }
        }

        m_soundPool.autoResume();
    }
    
    public synchronized void setMusicVolume(float volume) {
        // The stored value also applies to tracks started later.
        m_musicVolume = volume;
        if (m_musicMediaPlayer != null) {
            try {
                m_musicMediaPlayer.mediaPlayer.setVolume(volume, volume);
            }
            catch (IllegalStateException e) {/*ignore*/}
        }
    }
    
    public synchronized void setSoundEffectsVolume(float volume) {
        // The stored value is also what the load callback and later short plays use.
        m_effectsVolume = volume;
        
        // setVolume takes stream ids: those of each pool effect's latest play.
        for (int i=0; i<m_soundPoolStreamList.size(); i++) {
            int streamID = m_soundPoolStreamList.valueAt(i);
            m_soundPool.setVolume(streamID, volume, volume);
        }
        
        for (int i=0; i<m_longSoundEffectList.size(); i++) {
            try {
                MediaPlayerData mediaPlayerData = m_longSoundEffectList.valueAt(i);
                // Each current long effect player gets the new volume directly; a failure on one
                // is ignored, so the rest are still set.
                mediaPlayerData.mediaPlayer.setVolume(m_effectsVolume, m_effectsVolume);
            }
            catch (IllegalStateException e) {/*ignore*/}
        }
    }
    
    public float getMusicVolume() {
        return m_musicVolume;
    }
    
    public float getEffectsVolume() {
        return m_effectsVolume;
    }

    // ----- Helper classes
    
    private class MediaPlayerData {
        /**
         * pause sets paused and pausedPosition and resume reads them; resource, looping and the
         * listener are what resume needs to build an equivalent player.
         */
        boolean paused = false;
        int pausedPosition = 0;
        MediaPlayer mediaPlayer;
        int resource;
        boolean looping;
        OnCompletionListener onCompletionListener;

        public MediaPlayerData(MediaPlayer mediaPlayer, int resource, 
                boolean looping, OnCompletionListener onCompletionListener) {
            super();
            this.mediaPlayer = mediaPlayer;
            this.resource = resource;
            this.looping = looping;
            this.onCompletionListener = onCompletionListener;
        }

        /**
         * Equality depends on the resource id alone, so two players of the same resource compare
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            return (o instanceof MediaPlayerData && resource==((MediaPlayerData) o).resource);
        }
    }

    /**
     * @return the m_soundEffectsEnabled
     */
    public boolean isSoundEffectsEnabled() {
        return m_soundEffectsEnabled;
    }

    /**
     * @param soundEffectsEnabled the soundEffectsEnabled to set
     */
    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
        this.m_soundEffectsEnabled = soundEffectsEnabled;
    }

    /**
     * @return the m_musicEnabled
     */
    public boolean isMusicEnabled() {
        return m_musicEnabled;
    }

    /**
     * @param musicEnabled the musicEnabled to set
     */
    public void setMusicEnabled(boolean musicEnabled) {
        this.m_musicEnabled = musicEnabled;
    }

    @Override
    public synchronized void onEngineActivityChanged(EngineActivity engineActivity) {
        // Later loads and players use the new activity as their context; existing players are left
        // as they are.
        m_activity = engineActivity;
    }

    /**
     * Clear all music and long sound effects, and replace the sound pool with a fresh one.
     */
    public synchronized void clearMediaPlayers() {
        if (m_musicMediaPlayer!=null) {
            try {
                m_musicMediaPlayer.mediaPlayer.stop();
                m_musicMediaPlayer.mediaPlayer.release();
            } catch (IllegalStateException e) {/*ignore*/}
            m_musicMediaPlayer = null;
        }

        // Every long effect is stopped and released; a failure on one does not stop the others
        // from being released.
        for (int index=0; index<m_longSoundEffectList.size(); index++) {
            MediaPlayerData mediaPlayerData = m_longSoundEffectList.valueAt(index);
            try {
                mediaPlayerData.mediaPlayer.stop();
                mediaPlayerData.mediaPlayer.release();
            } catch (IllegalStateException e) {
                /*ignore*/
            }
        }
        m_longSoundEffectList.clear();

        m_soundPool.release();
        // A released SoundPool cannot be reused, so a new one is built and the id maps are
        // cleared, because their ids belonged to the old pool.
        m_soundPool = createSoundPool();

        m_soundPoolList.clear();
        m_soundPoolStreamList.clear();
        // Pending autoplay exclusions also referred to sample ids of the old pool.
        m_ignoreAutoplaySoundList.clear();
    }

    private SoundPool createSoundPool() {
        // Up to 32 simultaneous streams on the music audio stream; the last argument is the
        // sample-rate converter quality.
        SoundPool soundPool = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (m_ignoreAutoplaySoundList) {
                    // Status 0 means success. A sample loaded through play, and therefore absent
                    // from the ignore list, is played once at the current effects volume.
                    if (status == 0 && !m_ignoreAutoplaySoundList.contains(sampleId)) {
                        soundPool.play(sampleId, m_effectsVolume, m_effectsVolume, 1, 0, 1f);
                    }
                    // Removing by Integer object removes the id value; remove with a plain int
                    // would remove by list index instead.
                    m_ignoreAutoplaySoundList.remove(Integer.valueOf(sampleId));
                }
            }
        });
        return soundPool;
    }

    /**
     * Unregisters from activity changes and releases all players.
     */
    public synchronized void dispose()
    {
        // Unregisters before releasing, so no later activity change reaches a disposed manager.
        m_activity.removeEngineActivityChangedListener(this);
        clearMediaPlayers();
    }

    /**
     * Returns the data of a started player, or null when the resource cannot be opened or setup
     * throws; every caller checks for null.
     */
    private MediaPlayerData createMediaPlayer(int resource, final float volume, final boolean looping, OnCompletionListener completionListener)
    {
        MediaPlayer mediaPlayer = null;
        try {
            // MediaPlayer.create returns an already prepared player, or null on failure, so start
            // can follow without a prepare call.
            mediaPlayer = MediaPlayer.create(m_activity, resource);
            if (mediaPlayer != null) {
                MediaPlayerData newMediaPlayerData = new MediaPlayerData(mediaPlayer, resource, looping, completionListener);
                // Looping, volume and the completion listener are set before start, so the first
                // play already uses them.
                mediaPlayer.setLooping(looping);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.start();
                return newMediaPlayerData;
            }
        } catch (IllegalStateException e) {
            // A player created before the failure is released so that its native resources are not
            // kept.
            if (mediaPlayer!=null) {
                try {
                    mediaPlayer.release();
                } catch (IllegalSelectorException e1) {
                    /*ignore*/
                }
            }
        }
        return null;
    }
}
