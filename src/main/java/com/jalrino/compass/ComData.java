/*
 * Shows the range and count of locally captured readings, uploads the local readings table to a
 * server over HTTPS, and lists, shares or deletes the records the server sends back. A button
 * click sets action and recordId, then proceedAction goes through a login prompt or password
 * dialog to handleAction, which builds the shared payload buffer and calls uploadData. The
 * background upload thread posts the server's first reply line back to handleResponse on the main
 * thread. Returned record lines are appended to recordsCache, which is saved in shared preferences
 * and drawn again as table rows on the next onCreate.
 */
package com.jalrino.compass;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;

/*
 * Cloud Data activity
 * this activity deals with cloud and local data storage.
 */

public class ComData extends LocaleActivity {
	
	/**
	 * Header label for the cloud records section; kept hidden until loadRecordRows shows it, and
	 * set to GONE again when all records are cleared.
	 */
	TextView cloudDataView;
	/**
	 * Built in onCreate rather than inflated; child 0 is the bold header row, so table row i+1
	 * matches records.get(i), which removeSelectedRecord relies on.
	 */
	TableLayout table;
	Button deleteAllButton;
	ProgressBar progressBar;
	
	/**
	 * Held in a field so the OK and Cancel listeners created in showConfirmDialog can dismiss the
	 * dialog built there.
	 */
	private AlertDialog confirmDialog;

	/**
	 * userId comes from preferences; password comes from the intent extras or the password dialog
	 * and is set to null after a network error, so the next action asks for it again.
	 */
	private String userId;
	private String password;
	/**
	 * description and city are typed into the upload dialog and encoded together as the second
	 * payload segment.
	 */
	private String description = "";
	private String city = "";
	/**
	 * Set from the tag of the clicked row cell and used in the share URL, the delete payload and
	 * the cache-removal pattern.
	 */
	private String recordId = "";
	/**
	 * delimiter joins two fields inside one Base64 segment and signKey separates segments in the
	 * payload; both are read from preferences in onCreate, with defaults equal to their own key
	 * names.
	 */
	String delimiter, signKey;
	String serverUrl;
	
	private int dpScale = 1; // dpi scale
	private int screenWidth = 0; // screen width in pixel
	
	/**
	 * Single request body reused by every upload; each builder clears it with setLength(0), and
	 * the upload thread reads it when it writes the request.
	 */
	StringBuilder payload = new StringBuilder();
	
	private int selectedIndex;
	/**
	 * -1 marks a failure (no reply, an empty or non-numeric first line, or an I/O error);
	 * otherwise it holds the number parsed from the server's first reply line.
	 */
	int responseCode = -1;
	int action = 0; // 0 = upload; 1 = delete a single record; 2 = share a record; 3 = delete all
	
	/**
	 * Table text uses this size; dialog text and buttons use baseTextSize+3, which is 20.
	 */
	int baseTextSize = 17;
	
	/**
	 * Milliseconds since the epoch, taken from the intent; a value of 0 or less is shown as "N/A".
	 */
	long startDate, endDate;
	/**
	 * Starts with the count passed in the intent; uploadLocalData replaces it with the number of
	 * rows it actually read.
	 */
	private int recordCount;

	SharedPreferences prefs;
	
	// number of records above which a warning is shown on upload
	int maxRecords = 5000;
	
	// holds all records data
	private String recordsCache; 
	
	/**
	 * Parallel to the table rows: key is the record id, value is its formatted date, used to find
	 * the row to delete and to build the confirmation text.
	 */
	ArrayList<KeyValuePair> records = new ArrayList<KeyValuePair>();
	
	// used to post data to main thread.
	final Handler mainHandler = new Handler();
	
	/**
	 * Produces minute-resolution text such as year.month.day hour:minute in the default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
	
	/**
	 * When false, proceedAction shows the login prompt instead of running any action.
	 */
	boolean loggedIn = false;
	
	/**
	 * The last toast is kept so showToast can cancel it before showing the next one, so messages
	 * do not queue up.
	 */
	Toast toast;
	
	/**
	 * Returns to the Capture screen, passing the password and screen metrics under the same extra
	 * keys onCreate reads, then finishes so this screen is not kept on the back stack.
	 */
	private void openCapture(){
		Intent sh_a = new Intent(getApplicationContext(), Capture.class);
		// pass password to other activity
		sh_a.putExtra("UNPD1235", password);
		sh_a.putExtra("scW", screenWidth);
		sh_a.putExtra("intpxOfDIP", dpScale);
		// start up new activity
		startActivity(sh_a);
		finish();
	}

	// view the record on specified URL
	private void openGaussMeterPage(){
		// The viewer address combines serverUrl, the selected recordId and the current language
		// label as query parameters.
		Intent webIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(serverUrl+"/mobileApps/magnetic_fields/gauss_meter?skey="+recordId+"&lang="+languageLabel));
		startActivity(webIntent);
	}
	
	/**
	 * Offers two actions for the record in recordId: send the viewer link through the system
	 * chooser, or open it in a browser; each button dismisses the dialog before starting its
	 * intent.
	 */
	private void showShareDialog(){
		
		final AlertDialog dialog = new AlertDialog.Builder(ComData.this).create();
		
		LayoutParams pm_btns = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pm_btns.setMargins(15*dpScale, 15*dpScale, 15*dpScale, 5*dpScale);
		LayoutParams pm_lbs = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pm_lbs.setMargins(15*dpScale, 0, 15*dpScale, 0);
		
		Button btnOpenWeb = new Button(this);
		btnOpenWeb.setBackgroundResource(R.drawable.shape_rect_dd);
		btnOpenWeb.setTextSize(baseTextSize+3);
		btnOpenWeb.setText(getString(R.string.vvieww));
		
		btnOpenWeb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				openGaussMeterPage();
			}
		});
		
		Button btnShare = new Button(this);
		btnShare.setBackgroundResource(R.drawable.shape_rect_dd);
		btnShare.setTextSize(baseTextSize+3);
		btnShare.setText(getString(R.string.shareWith));
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				// Any exception from building or starting the share intent is ignored, leaving the
				// screen unchanged.
				try {
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
			        sharingIntent.setType("text/plain");
			        sharingIntent.putExtra(Intent.EXTRA_TEXT, serverUrl+"/mobileApps/magnetic_fields/gauss_meter?skey="+recordId+"&lang="+languageLabel);
			        startActivity(Intent.createChooser(sharingIntent, "Share"));
				} catch (Exception e) {}
			}
		});
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(0, 20*dpScale, 0, 20*dpScale);
		layout.addView(btnShare, pm_btns);
		layout.addView(btnOpenWeb, pm_btns);
		
		dialog.setView(layout, 0, 0, 0, 0);
		
		dialog.show();
	}
	
	/**
	 * Checks connectivity first; when offline it shows an error, hides the progress bar and
	 * re-enables the share button for uploads, and starts no thread. Otherwise it posts payload
	 * from a background thread and hands the result back through mainHandler.
	 */
	private void uploadData(final boolean detailed) {
				
		if (!NetworkUtils.isNetworkConnected(ComData.this)){
			Toast.makeText(ComData.this, getString(R.string.errOc), Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.INVISIBLE);
			if(action == 0) findViewById(R.id.bt_share).setEnabled(true);
			return;
		}
		Thread uploader = new Thread() {
			HttpsURLConnection conn;
			public void run() {				
				try
		    	{ 
					// detailed is true for local data uploads and false for the single and
					// delete-all requests built by uploadRecord.
					String url_path = detailed?"/mobileApps/compassApp/bkC":"/mobileApps/compassApp/bkN";
					
					// create connection between android and server
		    		conn = (HttpsURLConnection) new URL(serverUrl + url_path).openConnection();
		    		// set parameters
					conn.setConnectTimeout(180*1000);
					// Connect and read limits are each 180*1000 = 180000 ms, three minutes,
					// leaving room for large uploads.
					conn.setReadTimeout(180*1000);
					conn.setDoOutput(true);
					// write data
					conn.setRequestProperty("Content-encoding", "deflate");
					conn.setRequestProperty("Content-type", "application/octet-stream");
					conn.setRequestProperty("connection", "close");
					
					if(detailed){
						// The body is zlib-deflated; close finishes the compressed stream, and it
						// must run before the response is read so the server receives the full
						// body.
						DeflaterOutputStream dos = new DeflaterOutputStream(conn.getOutputStream());
						dos.write(payload.toString().getBytes());
						dos.flush();
				        dos.close();
					}else{
						OutputStreamWriter ops = new OutputStreamWriter(conn.getOutputStream());
						ops.write(payload.toString());
						ops.flush();
						ops.close();
					}
									
					// read response code and message from the server
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));					
					
					// The reply is read as lines: the first is a numeric status code, the second,
					// if present, holds new record entries in the cache format.
					final String code = in.readLine();
					
					final String body = in.readLine();
					
					in.close();
					
					// Fields and views are only changed inside this Runnable on the main thread;
					// for code 10 with a body it appends, saves and draws the new rows and shows
					// delete-all before handleResponse runs.
					mainHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                          try {
								if(code != null && !code.equals("")){
								  // Example: reply lines "10" and "123-45-Park^" give responseCode
								  // 10, the cache grows by that entry, one row with id 45 and text
								  // Park is added, and handleResponse then takes its success
								  // branch.
								  responseCode = Integer.parseInt(code);
								  if(responseCode == 10 && body != null){
									  recordsCache += body;
									  // save to local preferences
									  saveRecords();
									  // show new records in the table view
									  loadRecordRows(body);
									  deleteAllButton.setVisibility(View.VISIBLE);
								  }
								  handleResponse(responseCode);
								}else{
									responseCode = -1;
									handleResponse(responseCode);
								}
							} catch (Exception e) {
								// A non-numeric first line makes parseInt throw and is reported as
								// code -1.
								responseCode = -1;
								handleResponse(responseCode);
							}
	                    }
	              });
					
		    	}catch(Exception e){
		    		// Any I/O failure ends here, including an HTTP error status, for which
		    		// getInputStream throws; the failure is still reported on the main thread as
		    		// -1.
		    		try {
		    			mainHandler.post(new Runnable() {
		                    @Override
		                    public void run() {
		                          try {
										responseCode = -1;
										handleResponse(responseCode);
									} catch (Exception e1) {}
		                    }
		                   });
					} catch (Exception e3) {}
		    		
		    	}finally{
		    		// Running disconnect in finally releases the connection after both success and
		    		// failure.
		    		if(conn!=null){
						conn.disconnect();
						conn = null;
					}
		    	}
			}
		};
		uploader.start();
	}
	
	// do next step
	private void handleAction(){		
		// Action 0 asks for description and city before uploading, 1 sends a single delete and 3
		// sends delete-all; action 2 (share) matches no branch and does nothing here.
		if(action == 0){ // upload data
			
			final AlertDialog dialog = new AlertDialog.Builder(ComData.this).create();
			
			LayoutParams pm_btns = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			pm_btns.setMargins(15*dpScale, 0, 15*dpScale, 5*dpScale);
			
			TextView txt_city = new TextView(ComData.this);
			txt_city.setText(getString(R.string.city));
			txt_city.setTextSize(baseTextSize+3);
			txt_city.setPadding(15*dpScale, 20*dpScale, 15*dpScale, 0);
			
			final EditText edit_city = new EditText(ComData.this);
			edit_city.setTextSize(baseTextSize+3);
			
			TextView txt_desc = new TextView(ComData.this);
			txt_desc.setText(getString(R.string.desc));
			txt_desc.setTextSize(baseTextSize+3);
			txt_desc.setPadding(15*dpScale, 20*dpScale, 15*dpScale, 0);
			
			final EditText edit_desc = new EditText(ComData.this);
			edit_desc.setTextSize(baseTextSize+3);
			
			Button btnOK = new Button(ComData.this);
			btnOK.setBackgroundResource(R.drawable.shape_rect_dd);
			btnOK.setTextSize(baseTextSize+3);
			btnOK.setText(getString(R.string.btOK));
			
			btnOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					
					// Both fields are stored before uploadLocalData runs, because it encodes them
					// into the payload.
					city = edit_city.getText().toString();
					description = edit_desc.getText().toString();
					
					uploadLocalData();
					
					dialog.dismiss();
				}
			});
			
			LinearLayout layout = new LinearLayout(ComData.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.DKGRAY);
			layout.setPadding(0, 0, 0, 20*dpScale);
			// The description label sits above edit_desc and the city label above edit_city.
			layout.addView(txt_desc);
			layout.addView(edit_desc, pm_btns);
			layout.addView(txt_city);
			layout.addView(edit_city, pm_btns);
			layout.addView(btnOK, pm_btns);
			
			dialog.setView(layout, 0, 0, 0, 0);
			dialog.show();
			
		}else if(action == 1){ // delete a single record
			uploadRecord(false);
		}else if(action == 3) // delete all records
			uploadRecord(true);
	}
	
	// upload data to cloud server
	private void uploadLocalData(){
		
		// Payload layout: Base64(userId+delimiter+password), signKey,
		// Base64(description+delimiter+city), signKey, then each reading as timestamp*gaussValue
		// with ^ between readings; sent compressed.
		progressBar.setVisibility(View.VISIBLE);
		
		payload.setLength(0); // remove all characters
		payload.append(encodeBase64(userId+delimiter+password));
		payload.append(signKey);
		payload.append(encodeBase64(description+delimiter+city));
		payload.append(signKey);
		
		TimestampDbHelper tsDbHelper = null;
		Cursor cursor = null;
		try {
			// Opens the readings database file with version 1 and reads all rows of the readings
			// table.
			tsDbHelper = new TimestampDbHelper(this, "SP3085T.db3", 1);
			SQLiteDatabase database = tsDbHelper.getReadableDatabase();
			// cursor point to the first row of the data set if exists
			cursor = database.rawQuery("SELECT timestamp, gaussValue FROM tbmg29dk2", null);
			
			if (cursor != null){
				recordCount = 0;
				
				// Example: rows (5, 7) and (6, 9) append "5*7^6*9^", and the trim below leaves
				// "5*7^6*9"; with zero rows the payload ends right after the second signKey.
				while(cursor.moveToNext())
				{				
					payload.append(cursor.getLong(0)); // read the record
					payload.append("*");
					payload.append(cursor.getLong(1));
					payload.append("^");
					++recordCount;
				}

				if(recordCount > 0)
					payload.setLength(payload.length() - 1); // remove last ^ sign
				
				// Over maxRecords only a warning is shown; the upload still runs with all rows.
				if(recordCount > maxRecords) // check number of records
				{
					// warn that the number of records exceeds the limit
					showToast(getString(R.string.oversize));
					
				}// if (number of records exceeds )
				
			}// if(cursor != null)
			
		} catch (Exception e) {
		}finally{
			// Any exception from database access is ignored, so whatever was appended before it is
			// still uploaded by the call below.
			if(tsDbHelper != null)	tsDbHelper.close();
			if(cursor != null) cursor.close();
		}
		
		uploadData(true);
	}
	
	/**
	 * Payload layout: credentials segment, signKey, "3" for delete-all or "1" for a single record,
	 * signKey, recordId; sent uncompressed. For delete-all, recordId is whatever the last row
	 * click left there.
	 */
	private void uploadRecord(boolean detailed){
		progressBar.setVisibility(View.VISIBLE);
		
		payload.setLength(0); // remove all characters
		payload.append(encodeBase64(userId+delimiter+password));
		payload.append(signKey);
		payload.append(detailed?"3":"1");
		payload.append(signKey);
		payload.append(recordId);
		
		uploadData(false);
	}
	
	/**
	 * Stores whatever is typed as password; a non-empty value continues to handleAction, while an
	 * empty one only re-enables the share button for uploads, so the next attempt asks again.
	 */
	private void showPasswordDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(ComData.this).create();
		
		LayoutParams pm_btns = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pm_btns.setMargins(15*dpScale, 0, 15*dpScale, 5*dpScale);
		
		TextView txt_input = new TextView(ComData.this);
		txt_input.setText(getString(R.string.enterPWD));
		txt_input.setTextSize(baseTextSize+3);
		txt_input.setPadding(15*dpScale, 20*dpScale, 15*dpScale, 0);
		
		final EditText edit_pasw = new EditText(ComData.this);
		edit_pasw.setTextSize(baseTextSize+3);
		edit_pasw.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		
		Button btnOK = new Button(ComData.this);
		btnOK.setBackgroundResource(R.drawable.shape_rect_dd);
		btnOK.setTextSize(baseTextSize+3);
		btnOK.setText(getString(R.string.btOK));
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				password = edit_pasw.getText().toString();
				
				if(!password.equals(""))
					handleAction();
				else if(action == 0)
					findViewById(R.id.bt_share).setEnabled(true);
					
				dialog.dismiss();
			}
		});
		
		LinearLayout layout = new LinearLayout(ComData.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(0, 0, 0, 20*dpScale);
		layout.addView(txt_input);
		layout.addView(edit_pasw, pm_btns);
		layout.addView(btnOK, pm_btns);
		
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Tells the user a login is needed; OK opens the account screen through openLogin.
	 */
	private void showLoginPrompt(){
		final AlertDialog dialog = new AlertDialog.Builder(ComData.this).create();
						
		LayoutParams pm_btns = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pm_btns.setMargins(15*dpScale, 15*dpScale, 15*dpScale, 5*dpScale);
		LayoutParams pm_lbs = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pm_lbs.setMargins(15*dpScale, 0, 15*dpScale, 0);
		
		TextView txt_input = new TextView(ComData.this);
		txt_input.setTextColor(Color.WHITE);
		txt_input.setTextSize(baseTextSize);
		txt_input.setText(getString(R.string.askLogin));
		
		Button btnOK = new Button(ComData.this);
		btnOK.setBackgroundResource(R.drawable.shape_rect_dd);
		btnOK.setTextSize(baseTextSize+3);
		btnOK.setText(getString(R.string.btOK));
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				openLogin();
			}
		});
		
		LinearLayout layout = new LinearLayout(ComData.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(0, 20*dpScale, 0, 20*dpScale);
		layout.addView(txt_input, pm_btns);
		layout.addView(btnOK, pm_btns);
		
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Opens the account screen with the same extras Capture receives, then finishes this screen.
	 */
	private void openLogin(){		
		final Intent i = new Intent(getApplicationContext(), CLDAcc.class);
		i.putExtra("UNPD1235", password);
		i.putExtra("intpxOfDIP", dpScale);
		i.putExtra("scW", screenWidth);
		startActivity(i);
		finish();
	}
	
	/**
	 * Empties the list, removes every table row except the header, hides the section and clears
	 * the cache; the empty cache is written by the next saveRecords call in onPause.
	 */
	private void clearCloudRecords(){
		records.clear();
		// remove record rows, keep the header row
		while(table.getChildCount() > 1)
			table.removeViewAt(1);
		
		// records cache
		cloudDataView.setVisibility(View.GONE);
		table.setVisibility(View.GONE);
		deleteAllButton.setVisibility(View.GONE);
		recordsCache = "";
	}
	
	/**
	 * Requires selectedIndex to have been set by showConfirmDialog; the table index is shifted by
	 * one for the header. The cache entry is removed by a pattern of digits, the id, digits and a
	 * caret.
	 */
	private void removeSelectedRecord(){
		records.remove(selectedIndex);
		table.removeViewAt(selectedIndex+1); // first row is the header
		String longRecordId = "\\d+-"+recordId+"-\\d+\\^";
		recordsCache = recordsCache.replaceAll(longRecordId, "");
	}
	
	/**
	 * Checks run in order: logged in first, then a non-empty password, and only then the action.
	 */
	private void proceedAction(){
		// not logged on yet
		if(!loggedIn)
			showLoginPrompt();
		else if(password == null || password.equals("")){ // password required
			showPasswordDialog();
		}else{ // proceed
			handleAction();
		}
	}
	
	// handle http response from the server
	private void handleResponse(int _code){
		
		// Code 0 means over the limit for uploads, or record not found for a single delete (it is
		// then removed locally too); a negative code is a network error and clears the password;
		// any positive code is success.
		if(_code == 0){
			if(action == 0) // upload
				showToast(getString(R.string.overLimit));
			else if(action == 1){ // the record to delete was not found on server
				showToast(getString(R.string.recNotF));
				removeSelectedRecord();
			}
			progressBar.setVisibility(View.INVISIBLE);
		}else if(_code < 0){
			showToast(getString(R.string.networkErr));
			progressBar.setVisibility(View.INVISIBLE);
			if(action == 0) findViewById(R.id.bt_share).setEnabled(true);
			password = null;
		}else{
			showToast(getString(R.string.btOK));
			progressBar.setVisibility(View.INVISIBLE);
			if(action == 1){ // a single record was deleted
				removeSelectedRecord();
			}else if(action == 3){ // delete all records from cloud
				clearCloudRecords();
			}
		}
	}

	/**
	 * Cancelling the previous toast first makes each new message replace the visible one instead
	 * of waiting behind it.
	 */
	private void showToast(String _txt){
		if(toast != null) toast.cancel();
		
		toast = Toast.makeText(this, _txt, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Encodes the UTF-8 bytes with NO_WRAP so the result has no line breaks; for example "a"
	 * becomes "YQ==". If UTF-8 were unsupported, the raw source string is returned.
	 */
	private String encodeBase64(String _source){
		try
        {
			byte[] result = Base64.encode(_source.getBytes("UTF-8"), Base64.NO_WRAP);
			return new String(result, "UTF-8");
		}
        catch( UnsupportedEncodingException uee )
        {}
		
		return _source;
	}

	/**
	 * commit writes synchronously, so the cache is stored before the call returns.
	 */
	private void saveRecords(){
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("abr2309", recordsCache);
	    editor.commit(); // apply changes
	}
	
	// format:
	// rec = timeStamp-recordId-description
	// records = rec1^rec2^rec3...^
	private void loadRecordRows(String _cache){
		// Example: "123-45-Park^" splits on ^ into "123-45-Park", which splits on - into three
		// parts. A description containing - gives more than three parts and stops the loop, so
		// later entries are not shown.
		cloudDataView.setVisibility(View.VISIBLE);
		table.setVisibility(View.VISIBLE);
		
		String[] records = _cache.split("\\^");
		for (String backRecord : records) {
			String[] params = backRecord.split("-");
			if(params.length != 3)
				break;
			
			TableRow row = new TableRow(ComData.this);
			TextView desc[] = new TextView[2]; 
			TextView values[] = new TextView[2];
			for (int i = 0; i < 2; i++) {
				desc[i] = new TextView(this);
				desc[i].setTextSize(baseTextSize);
				row.addView(desc[i]);
			}
			for (int i = 0; i < 2; i++) {
				values[i] = new TextView(this);
				values[i].setGravity(Gravity.CENTER);
				values[i].setBackgroundResource(R.drawable.shape_btn_sel);
				values[i].setTextSize(baseTextSize);
				row.addView(values[i]);
			}
			
			// set click listener
			values[0].setOnClickListener(deleteClickListener);
			values[1].setOnClickListener(shareClickListener);
			
			// A non-numeric timestamp, or one too large for an int, ends the whole method; the row
			// built so far is not added and later entries are skipped.
			int timeStampInt;
			try {
				timeStampInt = Integer.parseInt(params[0]);
			} catch (Exception e) {
				return;
			}
			
			// Timestamps are in seconds; the cast to long before multiplying by 1000 keeps a value
			// like 2000000000 from overflowing int.
			Date timeStamp = new Date((long)timeStampInt*1000);
			desc[0].setText(dateFormat.format(timeStamp));
			desc[1].setText(params[2]);
			values[0].setText(getString(R.string.delete));
			values[0].setTag(params[1]);
			
			values[1].setText(getString(R.string.vvieww));
			values[1].setTag(params[1]);
			
			table.addView(row);
			
			KeyValuePair key_value = new KeyValuePair(params[1], dateFormat.format(timeStamp));
			this.records.add(key_value); 
		}
	}
	
	/**
	 * For a single delete, finds the record by id to set selectedIndex and show its date; if the
	 * id is not in the list, no dialog opens. OK runs proceedAction, then dismisses.
	 */
	private void showConfirmDialog(){		
		
		String msg = getString(R.string.deleteAll)+" ?"; // delete all
		
		if(action == 1){ // delete a single record
			
			// find selected record
			int index = 0;
			// Linear search over records comparing keys with recordId; index equals size when
			// nothing matches.
			while(index < records.size() && !records.get(index).key.equals(recordId))
				++index;
			
			if(index == records.size()) return; // record not found
			
			selectedIndex = index;
			msg = getString(R.string.confirmToDelete)+"\n"+"\n "+records.get(selectedIndex).value;
		}
		
		confirmDialog = new AlertDialog.Builder(ComData.this).create();
		
		LayoutParams pm_btns = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pm_btns.setMargins(15*dpScale, 0, 15*dpScale, 5*dpScale);
		
		TextView txt_input = new TextView(ComData.this);
		txt_input.setText(msg);
		txt_input.setTextSize(baseTextSize+3);
		txt_input.setPadding(15*dpScale, 20*dpScale, 15*dpScale, 20*dpScale);
		
		Button btnOK = new Button(ComData.this);
		btnOK.setBackgroundResource(R.drawable.shape_rect_dd);
		btnOK.setTextSize(baseTextSize+3);
		btnOK.setText(getString(R.string.btOK));
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				proceedAction();
				confirmDialog.dismiss();
			}
		});
		
		Button btnCancel = new Button(ComData.this);
		btnCancel.setBackgroundResource(R.drawable.shape_rect_dd);
		btnCancel.setTextSize(baseTextSize+3);
		btnCancel.setText(getString(R.string.btCancel));
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				confirmDialog.dismiss();
			}
		});
		
		LinearLayout layout = new LinearLayout(ComData.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(0, 0, 0, 20*dpScale);
		layout.addView(txt_input);
		layout.addView(btnOK, pm_btns);
		layout.addView(btnCancel, pm_btns);
		
		confirmDialog.setView(layout, 0, 0, 0, 0);
		confirmDialog.show();
	}
	
	// handle key-down at index
	OnClickListener deleteClickListener = new OnClickListener() {
		
		// The clicked cell's tag holds the record id set by loadRecordRows; the delete itself
		// waits for confirmation.
		@Override
		public void onClick(View v) {
			action = 1; // delete single record
			recordId = v.getTag().toString();
			showConfirmDialog();
		}
	};
	
	/**
	 * Stores the clicked record's id and opens the share dialog; action 2 is not sent to the
	 * server.
	 */
	OnClickListener shareClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			action = 2;
			recordId = view.getTag().toString();
			showShareDialog();
		}
	};
	
	/**
	 * Back goes to the Capture screen through openCapture instead of the default finish.
	 */
	@Override
	public void onBackPressed() {
		openCapture();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: preferences and keys, intent extras, the saved cache, then views; the
		// records table is built in code and appended to loMain after a separator line.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_data);

		// load data from preference
	    prefs = getSharedPreferences("Compass", Context.MODE_PRIVATE);
	    
	    // load keys and server parameters
	    delimiter = prefs.getString("fc46Vv", "fc46Vv");
	    signKey = prefs.getString("fc4___AA_VGF", "fc4___AA_VGF");
	    serverUrl = prefs.getString("FEHOIEhhfdfe", "https://compass.example"); // get sever URL
	    
	    userId = prefs.getString("UNPD1240", "");
	    loggedIn = prefs.getBoolean("blnUserLogon", false); // is logged on?
	    		
		// read data from intent
		Intent intent = getIntent();
		// Without extras the screen metrics, password, dates and count keep their field defaults.
		Bundle extras = intent!=null? intent.getExtras() : null;
		// if there is no bundle data in intent, do nothing here
		if(extras != null)
		{ 
			// get intent data
			screenWidth = extras.getInt("scW");
			dpScale = extras.getInt("intpxOfDIP");
			
			password = extras.getString("UNPD1235");
			startDate = extras.getLong("lnStartDate");
			endDate = extras.getLong("lnEndDate");
			recordCount = extras.getInt("mag_count");
		}
		
		recordsCache = prefs.getString("abr2309", "");
		
		// back button on top left
		ImageView btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				openCapture();
			}
		});
		
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		LinearLayout mainView = findViewById(R.id.loMain);
		
		TextView localData = findViewById(R.id.localData);
		
		TextView sDate = findViewById(R.id.startTime);
		TextView eDate = findViewById(R.id.endTime);
		TextView dCount = findViewById(R.id.recordCount);
		
		final Button shareButton = findViewById(R.id.bt_share);
		// Width is the screen width minus 30 dp of margin converted to pixels.
		shareButton.setWidth(screenWidth-30*dpScale);
		shareButton.setBackgroundResource(R.drawable.shape_btn_sel);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				action = 0;
				shareButton.setEnabled(false);
				proceedAction();
			}
		});
		
		// With no local readings the share button stays disabled.
		if(recordCount < 1) shareButton.setEnabled(false);
		
		cloudDataView = findViewById(R.id.cloudData);
		
		String sDateStr = "N/A";
		
		if(startDate > 0){
			Date theDate = new Date(startDate);			
			sDateStr = dateFormat.format(theDate);
		}
		
		String eDateStr = "N/A";
		
		if(endDate > 0){
			Date theDate = new Date(endDate);			
			eDateStr = dateFormat.format(theDate);
		}	
		
		localData.setText(getString(R.string.local)+getString(R.string.data));
		sDate.setText(getString(R.string.startTime)+": "+sDateStr);
		eDate.setText(getString(R.string.endTime)+": "+eDateStr);
		dCount.setText(getString(R.string.record)+": "+recordCount);
		cloudDataView.setText(getString(R.string.cloud)+getString(R.string.data));
		cloudDataView.setVisibility(View.INVISIBLE);
		
		table = new TableLayout(this);
		table.setStretchAllColumns(true);
		table.bringToFront();
		
		// add a line
		View line = new View(this);
		line.setBackgroundColor(Color.BLACK);
		mainView.addView(line, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 2));
		
        TableRow myrow = new TableRow(this);
        TextView desc[] = new TextView[2];
        for (int i = 0; i < 2; i++) {
          desc[i] = new TextView(this);
          desc[i].setTextSize(baseTextSize);
          myrow.addView(desc[i]);
          desc[i].setTypeface(null, Typeface.BOLD);
          // add underline
          desc[i].setPaintFlags(desc[i].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        desc[0].setText(getString(R.string.date));
        desc[1].setText(getString(R.string.record));

        table.addView(myrow);
        
        table.setVisibility(View.INVISIBLE);
		
		mainView.addView(table);
		
		deleteAllButton = findViewById(R.id.bt_delete_all);
		deleteAllButton.setWidth(screenWidth-30*dpScale);
		deleteAllButton.setBackgroundResource(R.drawable.shape_btn_sel);
		deleteAllButton.setVisibility(View.INVISIBLE);
		
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				action = 3; // show message and delete all records
				showConfirmDialog();
			}
		});
		
		// cached data
		if(recordsCache.length() > 10){				
			
			// Caches of 10 characters or fewer are treated as empty and draw no rows; longer ones
			// are drawn and enable delete-all.
			loadRecordRows(recordsCache);
			
			deleteAllButton.setVisibility(View.VISIBLE);
		}        
	}
	
	@Override
	protected void onPause() {
		// Saves the cache on every pause, so deletions and new records survive leaving the screen.
		saveRecords();
		super.onPause();
	}
	
	/**
	 * Adds nothing beyond the superclass resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
