/*
 * Shows a titled message in a custom dialog with a single OK button and tells an optional listener
 * when the user is done. show posts the creation of an inner Dialog to the UI thread. Pressing OK
 * and cancelling the dialog both go through processDialogComplete, which closes the dialog and
 * calls the listener with it. Access to the current dialog is synchronized on the outer instance,
 * because show sets it and completion clears it.
 */
package com.britevo.game.engine.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.britevo.game.engine.R;

/**
 * Shows a simple prompt to the user with an OK button.
 */
public class SimplePromptDialog implements ISimpleDialog
{
    private Activity m_activity;
    private String m_title;
    private String m_text;
    private String m_okText;
    /**
     * Optional listener, which may be null; it is called through onCancel for both OK and cancel.
     */
    private DialogInterface.OnCancelListener m_listener;
    private PromptDialog m_dialog;
    
    public SimplePromptDialog(Activity activity, String title, String text, DialogInterface.OnCancelListener okListener)
    {
        m_dialog = null;
        // Null keeps the OK label set by the layout; setOkButtonText replaces it.
        m_okText = null;
        m_title = title;
        m_text = text;
        m_listener = okListener;
        m_activity = activity;
    }
    
    public SimplePromptDialog(Activity activity, String title, String text)
    {
        this(activity, title, text, null);
    }
    
    /**
     * Read in PromptDialog.onCreate, so it only affects a dialog created after the call.
     */
    public void setOkButtonText(String text)
    {
        m_okText = text;
    }
    
    public void show()
    {
        m_activity.runOnUiThread(new Runnable() {
            public void run()
            {
                synchronized(SimplePromptDialog.this)
                {
                    // Launch the dialog prompt.
                    m_dialog = new PromptDialog();
                    // Showing the dialog for the first time triggers onCreate below, which builds
                    // its content.
                    m_dialog.show();
                }
            }
        });
    }
    
    public void dismiss()
    {
    }
    
    private void processDialogComplete()
    {
        m_activity.runOnUiThread(new Runnable() {
            public void run()
            {
                synchronized(SimplePromptDialog.this)
                {
                    // The field is cleared once handled, so a second completion does nothing.
                    if (m_dialog != null)
                    {
                        // Dismissing does not fire the cancel listener, so this dismissal does not
                        // re-enter processDialogComplete.
                        m_dialog.dismiss();
                        
                        // Notify the external listener (if any).
                        if (m_listener != null)
                            m_listener.onCancel(m_dialog);
                        // The listener runs before this line, so it still receives the live dialog
                        // instance.
                        m_dialog = null;
                    }
                }
            }
        });
    }
    
    private class PromptDialog extends Dialog
    {
        public PromptDialog()
        {
            super(m_activity);
        }
    
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
    
            // A back press cancels the dialog, and that is handled the same as pressing OK.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    processDialogComplete();
                }
            });
            
            // The layout must contain views with the ids text_view and ok_button, because they are
            // looked up below.
            setContentView(R.layout.simple_prompt_dialog);
            setTitle(m_title);
            TextView textView = (TextView)this.findViewById(R.id.text_view);
            textView.setText(m_text);
            
            Button okButton = (Button)this.findViewById(R.id.ok_button);
            if (m_okText != null)
                okButton.setText(m_okText);
            
            okButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    processDialogComplete();
                }
            });
        }
    }
}
