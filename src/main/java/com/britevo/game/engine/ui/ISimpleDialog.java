package com.britevo.game.engine.ui;

/**
 * A dialog that can be shown and dismissed.
 */
public interface ISimpleDialog
{
    /**
     * Each implementation decides its own threading; these dialog classes post to the UI thread.
     */
    public void show();
    public void dismiss();
}
