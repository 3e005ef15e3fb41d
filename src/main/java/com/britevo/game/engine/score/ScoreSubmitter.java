package com.britevo.game.engine.score;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.score.internal.ScoreRetrieverProcessor;
import com.britevo.game.engine.score.internal.SubmitScoreDialog;

import java.io.IOException;

/**
 * The ScoreSubmitter can be used to submit a score to the score server,
 * therefore a dialog will be opened, where the user can enter his name.
 * Should the submission be completed, the result will be reported on a 
 * submit listener, provided with the submission process initiation. 
 * 
 *
 */
public class ScoreSubmitter {

	public static final int ID_LEADERBOARD_ACTIVITY = 10000;
	static boolean m_processing = false;
	
	public static ScoreData[] getScoreData(String gameID, int offset, int difficulty)  throws IOException {
		return ScoreRetrieverProcessor.getScoreData(gameID, offset, difficulty);
	}
	
	public static String getLastScoreDataError()
	{
		return ScoreRetrieverProcessor.lastErrorMessage;
	}

    /**
     * Displays the dialog for submitting a score and runs the submission.
     * <p>
     * Throws an IllegalStateException if method is called while another
     * score submit process is running
     *
     * @param activity The current engine activity to run the submit process in
     * @param certAssetName Name of the certificate asset used to encrypt the submitted data
     * @param scoreSubmitListener The listener returning the results from the UI
     * @param scoreText Text describing the score, passed to the submit dialog
     * @param playerScore The player score
     * @param level The reached level
     * @param difficulty The game difficulty, passed to the submit dialog
     *
     */
    public static synchronized void submitScore(final EngineActivity activity, final String certAssetName, final IScoreSubmitListener scoreSubmitListener,
    					final String scoreText, final int playerScore, final int level, final int difficulty) {
    	
    	// Only one submission may run at a time; the flag is cleared only by the wrapped listener
    	// or resetProcessingFlag.
    	if (m_processing) {
    		throw new IllegalStateException("Can only submit score in one thread");
    	}

    	// Set a flag that the submission process is running
    	m_processing = true;
    	
    	// The flag is set before the dialog is posted, so a second call made before the dialog
    	// appears still throws.
    	activity.runOnUiThread(new Runnable() {
    		
			@Override
			public void run() {
				SubmitScoreDialog submitDialog = new SubmitScoreDialog(activity, certAssetName, new IScoreSubmitListener() {

					@Override
					public void onScoreSubmit(Result result) {
						// The flag is cleared before forwarding, so the listener may start a new
						// submission from within its own callback.
						m_processing = false;
						scoreSubmitListener.onScoreSubmit(result); 
					}
					
				}, scoreText, playerScore, level, difficulty);
				
				submitDialog.show();
			}
    		
    	});
		    			    	
    }
    
    /**
     * Resets the processing flag, so that a new score submission can be started.
     *    
     */
    public synchronized static void resetProcessingFlag() {
    	// This is needed when a submission ends without its listener being called, because
    	// otherwise every later submitScore throws.
    	m_processing = false;
    }
}
