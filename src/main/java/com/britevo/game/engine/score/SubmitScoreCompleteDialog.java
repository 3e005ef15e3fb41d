/*
 * Shows the submit-complete layout and reports its end to an optional cancel listener. The OK
 * button, a cancel and any dismiss all lead to processDialogComplete, which dismisses the dialog,
 * then calls the listener and clears it. onDetachedFromWindow does the same if the listener is
 * still set, so the listener is called at most once.
 */
package com.britevo.game.engine.score;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SubmitScoreCompleteDialog extends Dialog {

    private DialogInterface.OnCancelListener m_listener;
	
    public SubmitScoreCompleteDialog(Context context) {
    	// With no listener, completing the dialog only dismisses it.
    	this(context, null);
    }

    public SubmitScoreCompleteDialog(Context context, OnCancelListener listener) {
        super(context);
        m_listener = listener;
    }
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				processDialogComplete();
			}
        	
        });
        
        setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				processDialogComplete();
			}
        	
        });
        
        setContentView(R.layout.submit_score_complete_dialog);
        setTitle(getContext().getString(R.string.submit_complete_title));
        
        // Accept button
        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				processDialogComplete();
			}
        	
        });

    }
    
    private void processDialogComplete() {
    	// dismiss() leads to the dismiss listener from onCreate re-entering this method; nulling
    	// m_listener after the call lets only the first pass reach the listener.
    	dismiss();
    	if (m_listener != null) {
    		m_listener.onCancel(this);
    		m_listener = null;
    	}
    }

    /**
     * Reports completion if the window is detached before any other path has called the listener.
     */
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if (m_listener != null) {
    		m_listener.onCancel(this);
    		m_listener = null;
    	}
    }

}
