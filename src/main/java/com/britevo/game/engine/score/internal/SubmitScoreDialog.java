/*
 * Shows a dialog that lets the player submit a score under a chosen name, then reports one result
 * to the listener given at construction. onCreate fills the layout, offers a stored or generated
 * name and wires the buttons. Submit saves the name, reuses or creates a per-install random id
 * kept in preferences, and hands both to ScoreSubmitterProcessor. Every completion path (submit
 * result, cancel button, back cancel or dismissal) runs processDialogComplete on the UI thread,
 * which notifies and then dismisses. The listener field is cleared after its first notification,
 * so later passes through dismiss or window detach find it null and report nothing more.
 */
package com.britevo.game.engine.score.internal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.prefs.PreferenceUtil;
import com.britevo.game.engine.score.IScoreSubmitListener;
import com.britevo.game.engine.score.R;
import com.britevo.game.engine.ui.ISimpleDialog;

import java.util.UUID;

public class SubmitScoreDialog extends Dialog {
    /**
     * Preference keys under which the generated player id and the last used name are kept across
     * runs, so later dialogs reuse them.
     */
    private static final String PREF_UUID = "score.submit.uuid";
    private static final String PREF_USERNAME = "score.submit.username";

    private EngineActivity m_activity;
    private String m_certAssetName;
    /**
     * Set to null after its first call, which makes it the guard that lets only one result
     * through.
     */
    private IScoreSubmitListener m_scoreSubmitListener;
    /**
     * Read by closeActiveDialog; when non-null it is dismissed and cleared before the listener is
     * told of a cancel.
     */
    private ISimpleDialog m_progressDialog = null;

    private String m_scoreText;
    private int m_playerScore;
    private int m_level;
    private int m_difficulty;

    public SubmitScoreDialog(EngineActivity activity, String certAssetName, IScoreSubmitListener scoreSubmitListener, String scoreText, int playerScore, int level, int difficulty) {
        super(activity);
        m_activity = activity;
        m_certAssetName = certAssetName;
        m_scoreSubmitListener = scoreSubmitListener;
        m_scoreText = scoreText;
        m_playerScore = playerScore;
        m_level = level;
        m_difficulty = difficulty;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancel and dismiss both end as CANCELED; if a result was already sent, the listener is
        // null by then and nothing more is reported.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { processDialogComplete(IScoreSubmitListener.Result.CANCELED); }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) { processDialogComplete(IScoreSubmitListener.Result.CANCELED); }
        });
        setContentView(R.layout.submit_score_dialog);
        setTitle(m_activity.getString(R.string.submit_score_dialog_header));

        final TextView userScoreText = (TextView)findViewById(R.id.userScoreText);
        userScoreText.setText(m_scoreText);
        Button submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is saved as typed, untrimmed, before submitting, so the next dialog
                // offers it again.
                EditText usernameText = (EditText)findViewById(R.id.userNameText);
                String username = usernameText.getText().toString();
                PreferenceUtil.setString(m_activity, PREF_USERNAME, username);

                // The id is made once and then kept, so every submission from this install carries
                // the same value.
                String uuid = PreferenceUtil.getString(m_activity, PREF_UUID, null);
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                    PreferenceUtil.setString(m_activity, PREF_UUID, uuid);
                }
                doScoreSubmit(uuid, username);
            }
        });

        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processDialogComplete(IScoreSubmitListener.Result.CANCELED);
            }
        });

        EditText usernameText = (EditText)findViewById(R.id.userNameText);
        // Submit is enabled only when the trimmed name has more than three characters: "Bob "
        // trims to 3 and leaves it disabled, while "Bobby" enables it.
        usernameText.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                Button submitButton = (Button)findViewById(R.id.submitButton);
                String userName = s.toString().trim();
                submitButton.setEnabled(userName.length()>3);
            }
        });

        // Has this user submitted previously, use the same name
        String username = PreferenceUtil.getString(m_activity, PREF_USERNAME, null);
        if (username==null) {
            // The suffix is (int)(random*9000000), which lies in 0..8999999, plus 1000000, giving
            // a seven-digit number from 1000000 to 9999999, e.g. "Player 4821337".
            username = "Player " + ((int)(Math.random()*9000000)+1000000);
            PreferenceUtil.setString(m_activity, PREF_USERNAME, username);
        }
        // The watcher was added above, so setting the text fires it and Submit's enabled state
        // already matches the initial name.
        usernameText.setText(username);
    }

    /**
     * Can be called from any thread, including the submit callback. Notifying before dismiss lets
     * the real result reach the listener first, since dismiss itself reports CANCELED.
     */
    private void processDialogComplete(final IScoreSubmitListener.Result result)
    {
        // Call on the ui thread
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifySubmitCompleteListener(result);
                dismiss();
            }
        });
    }

    private void notifySubmitCompleteListener(IScoreSubmitListener.Result result)
    {
        // Locked so two completion paths cannot both see a non-null listener; whichever enters
        // first reports and clears it.
        synchronized (this) {
            if (m_scoreSubmitListener!=null) {
                m_scoreSubmitListener.onScoreSubmit(result);
            }
            m_scoreSubmitListener = null;
        }
    }

    private void doScoreSubmit(String uuid, String username)
    {
        // Any result other than SUCCESS is passed on as CANCELED.
        ScoreSubmitterProcessor.submitScore(m_activity, m_certAssetName, new IScoreSubmitListener() {
            @Override
            public void onScoreSubmit(Result result) {
                switch (result) {
                    case SUCCESS:
                        processDialogComplete(IScoreSubmitListener.Result.SUCCESS);
                    break;
                    case CANCELED:
                    default:
                        processDialogComplete(IScoreSubmitListener.Result.CANCELED);
                    break;
                }
            }
        }, uuid, username, m_playerScore, m_level, m_difficulty);
    }

    /**
     * Runs on every dismiss and window detach; once the listener is cleared, the cancel
     * notification does nothing.
     */
    private void closeActiveDialog() {
        if (m_progressDialog!=null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
        notifySubmitCompleteListener(IScoreSubmitListener.Result.CANCELED);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeActiveDialog();
    }

    @Override
    public void dismiss() {
        // Cleanup and the cancel notice come before the base dismiss.
        closeActiveDialog();
        super.dismiss();
    }
}
