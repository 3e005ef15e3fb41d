/*
 * Asks a yes/no question in an AlertDialog built on the UI thread and reports the answer to the
 * given listener once. Both buttons share one click stub, and a back-press cancel is reported as
 * BUTTON_NEGATIVE. As a result, the listener only ever sees the positive or negative button value.
 */
package com.britevo.game.engine.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.britevo.game.engine.R;

/**
 * Handles prompting the user to make a yes/no choice.
 */
public class SimpleYesNoDialog implements ISimpleDialog
{
    /**
     * Set while the question is on screen and cleared on an answer or on dismiss; clearing it is
     * what stops a second report.
     */
    private AlertDialog m_activeDialog;
    private Activity m_activity;
    private String m_question;
    private DialogInterface.OnClickListener m_listener;

    public SimpleYesNoDialog(Activity context, String question, DialogInterface.OnClickListener listener)
    {
        m_activity = context;
        m_question = question;
        m_listener = listener;
    }
    
    public void show()
    {
        m_activity.runOnUiThread(new Runnable() {
            public void run()
            {
                // One stub serves both buttons; which tells them apart, with BUTTON_POSITIVE for
                // yes and BUTTON_NEGATIVE for no.
                final DialogInterface.OnClickListener listenerStub = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        processDialogComplete(dialog, which);
                    }
                };
                
                AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                builder.setMessage(m_question);
                // The button labels come from the promptYes and promptNo string resources, and the
                // question is shown as the message with no title.
                builder.setPositiveButton(m_activity.getString(R.string.promptYes), listenerStub);
                builder.setNegativeButton(m_activity.getString(R.string.promptNo), listenerStub);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                         processDialogComplete(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
                // Keeps the shown dialog so that both dismiss and the completion path can close
                // it.
                m_activeDialog = builder.show();
            }
            
            private void processDialogComplete(DialogInterface dialog, int which)
            {
                if (m_activeDialog != null)
                {
                    // Only notify the listener while we still hold the dialog;
                    // once it has been dismissed the reference is cleared.
                    m_activeDialog.dismiss();
                    m_activeDialog = null;
                    // The field is cleared before the callback, so a listener that calls show
                    // again gets a fresh dialog kept in the field.
                    m_listener.onClick(dialog, which);
                }
            }
        });
    }
    
    public void dismiss()
    {
        // Closing the dialog this way does not call the listener, since the field is cleared and
        // dismissal does not fire the cancel listener.
        m_activity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (m_activeDialog != null)
                {
                    m_activeDialog.dismiss();
                    m_activeDialog = null;
                }
            }
        });
    }
}
