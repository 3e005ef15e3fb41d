/*
 * Fetches one page of leaderboard rows over HTTP GET and parses them into ScoreData. A first line
 * starting with //+OK: is followed by up to ten pipe-separated rows. Any other first line becomes
 * lastErrorMessage, and the method returns null. Failures also set lastErrorMessage before being
 * rethrown as IOException, so callers can read it after a null result or a caught exception.
 */
package com.britevo.game.engine.score.internal;

import com.britevo.game.engine.score.ScoreData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ScoreRetrieverProcessor {

	/**
	 * Static and shared across calls; it is cleared at the start of each fetch, so it describes
	 * only the latest one.
	 */
	public static String lastErrorMessage = null;
	
	public static ScoreData[] getScoreData(String gameID, int offset, int difficulty)  throws IOException {
		
		BufferedReader inputReader = null;
		ScoreData[] returnData = null;
		
		try {
			lastErrorMessage = null;
			
			// Encoding keeps characters such as & or spaces in the id from breaking the query
			// string.
			gameID = URLEncoder.encode(gameID, "UTF-8");
			
		    HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used. 
		    int timeoutConnection = 5000;
		    // Only the connect phase is limited, to 5000 ms; no read timeout is set here.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 		    
		    HttpClient httpClient = new DefaultHttpClient(httpParameters);
		    HttpGet httpGet = new HttpGet("http://scoreboard.example/queryScore.php?id=" + gameID + "&offset=" + offset + "&difficulty=" + difficulty);
		    
			// Execute request and get response
		    HttpResponse response = httpClient.execute(httpGet);

		    // Open a reader on the stream
			inputReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 1024);
			
			// First line of returned data will either start with "//+OK:" or contain "//-ERROR:<error message>"
			String line = inputReader.readLine();
			if (line.startsWith("//+OK:")) {
				List<ScoreData> data = new ArrayList<ScoreData>();
				// At most ten rows are read. Lines without exactly four fields are skipped but
				// still count toward the ten, so one blank row among ten leaves nine results.
				for ( int i=0; i<10 ; i++) {
					line = inputReader.readLine();
					if (line == null) {
						break;
					}
					StringTokenizer strtok = new StringTokenizer(line, "|");
					if (strtok.countTokens() == 4) {
						ScoreData scoreData = new ScoreData();
						scoreData.position = strtok.nextToken();
						scoreData.username = strtok.nextToken();
						scoreData.score = strtok.nextToken();
						scoreData.level = strtok.nextToken();
						data.add(scoreData);
					}
				}
				returnData = data.toArray(new ScoreData[data.size()]);
			} else {
				if (line .startsWith("//-ERROR:")) {
					// Strips the prefix, so "//-ERROR:Bad id" stores "Bad id".
					line = line.substring("//-ERROR:".length());
				}
				lastErrorMessage = line;
			}
		
		} catch (UnknownHostException e) {
			lastErrorMessage = "Could not reach host or no network connection";
			throw e;
		} catch (Exception e) {
			// Uses the class name when the exception has no message; non-IO exceptions are
			// wrapped, so the method throws only IOException.
			lastErrorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			if (e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException(lastErrorMessage);
			}
		} finally {
			if (inputReader != null) {
				try {
					inputReader.close();
				} catch (IOException e) {
					
				}
			}
		}
		
		return returnData;
	}
}
