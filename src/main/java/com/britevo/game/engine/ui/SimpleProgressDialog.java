/*
 * Shows an indeterminate, cancellable progress dialog and asks the user to confirm before a cancel
 * is treated as final. Cancelling the progress dialog closes it and opens a SimpleYesNoDialog with
 * the cancel message. "No" reopens the progress dialog through show, and "Yes" passes the cancel
 * on to the caller's listener. Every dialog change is posted to the activity's UI thread. Both
 * dialogs are kept in fields so that dismiss can close whichever one is open.
 */
package com.britevo.game.engine.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Wraps a cancellable iterative progress dialog.
 */
public class SimpleProgressDialog implements ISimpleDialog
{
    private Dialog m_activeDialog;
    /**
     * Confirmation dialog shown after a cancel; it is null while the progress dialog is up or when
     * nothing is shown.
     */
    private SimpleYesNoDialog m_cancelDialog;
    private Activity m_activity;
    private String m_title;
    private String m_message;
    private String m_cancelMessage;
    private DialogInterface.OnCancelListener m_listener;

    public SimpleProgressDialog(Activity context, String title, String message, String cancelMessage, DialogInterface.OnCancelListener listener)
    {
        m_activity = context;
        m_title = title;
        m_message = message;
        m_cancelMessage = cancelMessage;
        m_listener = listener;
    }
    
    public void show()
    {
        m_activity.runOnUiThread(new Runnable() {
            public void run()
            {
                // Clear out any old dialog.
                closeActiveDialog();
                
                // The two true flags make the dialog indeterminate and cancellable, so a back
                // press fires the cancel listener below.
                m_activeDialog = ProgressDialog.show(
                    m_activity,
                    m_title, 
                    m_message, 
                    true,
                    true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            closeActiveDialog();
                            // SimpleYesNoDialog reports a back press on this question as
                            // BUTTON_NEGATIVE, so backing out of the question also reopens the
                            // progress dialog.
                            m_cancelDialog = new SimpleYesNoDialog(m_activity, m_cancelMessage, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int button)
                                {
                                    closeActiveDialog();
                                    switch (button)
                                    {
                                        case DialogInterface.BUTTON_NEGATIVE:  // "No"
                                            show();
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:  // "Yes"
                                            // The caller's cancel listener receives null rather
                                            // than a dialog, because the progress dialog is
                                            // already closed at this point.
                                            m_listener.onCancel(null);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            m_cancelDialog.show();
                        }
                    }
                );
            }
        });
    }
    
    public void dismiss()
    {
        closeActiveDialog();
    }
    
    /**
     * Closes the currently active dialog if one exists.
     */
    private void closeActiveDialog()
    {
        // Posted to the UI thread so this can be called from any thread; when it is already on the
        // UI thread, runOnUiThread runs it at once.
        m_activity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (m_activeDialog != null)
                {
                    m_activeDialog.dismiss();
                    m_activeDialog = null;
                }
                
                if (m_cancelDialog != null)
                {
                    m_cancelDialog.dismiss();
                    m_cancelDialog = null;
                }
            }
        });
    }
}
