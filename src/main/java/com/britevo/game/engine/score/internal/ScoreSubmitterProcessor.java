package com.britevo.game.engine.score.internal;

import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.score.IScoreSubmitListener;
import com.britevo.game.engine.score.R;
import com.britevo.game.engine.ui.ISimpleDialog;
import com.britevo.game.engine.ui.SimpleProgressDialog;
import com.britevo.game.engine.ui.SimpleYesNoDialog;
import com.britevo.game.engine.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class handles sending the score data to the score server
 * and reporting back to the caller.
 * 
 *
 */
public class ScoreSubmitterProcessor {

    /**
     * Shows a progress dialog, posts the data on a worker thread, then reports SUCCESS or offers a
     * retry.
     */
    public static void submitScore(
    				final EngineActivity activity, final String certAssetName, final IScoreSubmitListener scoreSubmitListener,
		    		final String uuid, final String username, final int playerScore, final int level, final int difficulty) {

    	// Display the progress dialog
    	activity.runOnUiThread(new Runnable() {
    			// This holds the progress dialog, then the retry dialog. It is read and written
    			// only on the UI thread, and null means no dialog is open.
    			ISimpleDialog m_activeDialog = null;

				@Override
				public void run() {
		
					// Create dialog
					m_activeDialog = new SimpleProgressDialog(
							activity, 
							activity.getString(R.string.submit_progress_header),
							activity.getString(R.string.submit_progress_text), 
							activity.getString(R.string.submit_progress_cancel), 
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// Dialog has been closed, set the dialog as complete
				    				closeActiveDialog();
				    				
									// Report back to listener that score submission was canceled
				    				scoreSubmitListener.onScoreSubmit(IScoreSubmitListener.Result.CANCELED);
								}
		    					
		    				});
		    		
					m_activeDialog.show();

					// Perform the submit 
					new Thread(new Runnable() {

						@Override
						public void run() {
							BufferedReader inputReader = null;
							try {
								HttpClient httpClient = new DefaultHttpClient();
								HttpPost httpPost = new HttpPost("http://scoreboard.example/robotsSubmitScore.php");
	
								String data = generateScoreData(uuid, username, playerScore, level, difficulty);
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
								nameValuePairs.add(new BasicNameValuePair("data", data));
								httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
								
								HttpResponse response = httpClient.execute(httpPost);
								
								// Open a reader on the stream
								inputReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 1024);
								
								// First line contains the result of the submission
								String resultLine = inputReader.readLine();
								
								// Process the line
								processReturn(resultLine);
								
							} catch (UnknownHostException uhe) {
								// Failures are turned into "error: ..." lines so that they go
								// through the same retry dialog as server errors.
								processReturn("error: Could not reach host or no network connection");
							} catch (Throwable t) {
								Log.e("ctge", "Error submitting score", t);
								String msg = t.getMessage();
								// Exceptions from generateScoreData arrive here as "error: Could
								// not cert".
								processReturn("error: " + msg);
							} finally {
								if (inputReader != null) {
									try {
										inputReader.close();
									} catch (IOException e) {
										
									}
								}
							}
						}

						private void processReturn(final String data) {
							// The reply is handled on the UI thread, where the dialogs and the cancel are.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A cancel has closed the progress and told the listener: the late reply is dropped.
									if (m_activeDialog == null) {
										return;
									}
							
							// Hide progress
		    				closeActiveDialog();
						
			    			// Report success, otherwise ask the user whether to retry
			    			if (data != null && data.startsWith("//+OK")) {
			    				// Report back to listener that score submission was OK
			    				scoreSubmitListener.onScoreSubmit(IScoreSubmitListener.Result.SUCCESS);
			    			} else {
			    				Log.w("ScoreSubmit", data);
			    				m_activeDialog = new SimpleYesNoDialog(
			    								activity, 
			    								activity.getString(R.string.submit_error_text, data),
			    								new DialogInterface.OnClickListener()
			    								{
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Dialog has been closed, set the dialog as complete
									    				closeActiveDialog();
									    				switch (which) {
									    				case DialogInterface.BUTTON_POSITIVE:
									    					// Restart the score submission
									    					submitScore(activity, certAssetName, scoreSubmitListener, uuid, username, playerScore, level, difficulty);
									    					break;
									    					
									    				case DialogInterface.BUTTON_NEGATIVE:
									    					// Report back to listener that score submission was canceled
															scoreSubmitListener.onScoreSubmit(IScoreSubmitListener.Result.CANCELED);
									    					break;
									    				}
													}
			    								});
			    				m_activeDialog.show();
			    			}
            	
								}
							});
						}

						// Builds "username|score|level|difficulty|check|uuid|" plus the MD5 hex of
						// that text, then encrypts it with the certificate's RSA key.
						private String generateScoreData(String uuid, String username, int score, int level, int difficulty) {
							InputStream caInput = null;
							try {
								StringBuilder sb = new StringBuilder();
								sb.append(username).append('|').append(score).append('|').append(level).append('|').append(difficulty).append('|');
								// For score 0 this appends "a805d702", and the server can compare
								// it with the plain score field.
								sb.append(Integer.toHexString(score ^ 0xA805D702)).append('|');
								sb.append(uuid).append('|');
								
								MessageDigest md5 = MessageDigest.getInstance("MD5");
								md5.reset();
								// The digest covers everything up to and including the "|" after
								// uuid.
								byte[] md5Digest = md5.digest(sb.toString().getBytes("UTF-8"));
								
								for (byte b : md5Digest) {
									// Each byte adds one or two hex digits without padding, so
									// 0x0a gives "a" and 0xff gives "ff".
									sb.append(Integer.toHexString(b & 0xff));
								}
								
								caInput = Utils.getAssetInputStream(activity, certAssetName);
								
								CertificateFactory cf = CertificateFactory.getInstance("X.509");
								X509Certificate cert = (X509Certificate) cf.generateCertificate(caInput);
	
								PublicKey rsaPublicKey = cert.getPublicKey();
								Cipher cipher = Cipher.getInstance("RSA");
								cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey, new SecureRandom());
								// The whole text is encrypted in one block, so its byte length is
								// limited by the key size.
								byte[] bytes = cipher.doFinal(sb.toString().getBytes());
								
								// NO_WRAP keeps the result on one line, and the form entity
								// escapes "+", "/" and "=".
								return Base64.encodeToString(bytes, Base64.NO_WRAP);
								
							} catch (Throwable e) {
								// Any failure in building or encrypting the data surfaces as this
								// message in the retry dialog.
								throw new IllegalStateException("Could not cert", e);
							} finally {
								Utils.closeQuietly(caInput);
							}
						}
					}).start();
		    		
				}
		    			    	    	
		    	/**
		    	 * Closes the active dialog, or does nothing if no dialog is active.
		    	 * 
		    	 */
		    	final void closeActiveDialog() {
		    		if (m_activeDialog != null) {
		    			m_activeDialog.dismiss();
		    			m_activeDialog = null;
		    		}
		    	}
		    	    	
    		});

    }
	
}
