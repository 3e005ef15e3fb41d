package com.britevo.game.engine.score;

/**
 * The interface of a listener of actions the users takes when
 * submitting score dialog is closed.
 *
 */
public interface IScoreSubmitListener {

    /**
     * Enumeration with the two possible results of a submission.
     *
     */
    public enum Result {
        /**
         * SUCCESS is reported only when the server replies "//+OK"; CANCELED covers both
         * cancelling progress and declining a retry.
         */
        SUCCESS, CANCELED
    }
    
    void onScoreSubmit(Result result);
    
}
