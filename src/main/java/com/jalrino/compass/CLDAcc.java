/*
 * Runs the account page of the app: it either offers login and registration buttons or shows the
 * signed-in profile with buttons to edit it, verify the email, log out, change the password or
 * delete the account. Each action dialog validates its form, joins the fields with a fixed
 * separator, Base64-encodes them into payload, then calls sendRequest with a request type and
 * showProgress. sendRequest does the HTTPS exchange on a worker thread and posts the server's
 * numeric reply to the main thread as the shared status field. The progress spinner reads status
 * on every repeat to pick the icon and text and to update the cached login state. Profile data is
 * loaded from SharedPreferences in onCreate and written back before control returns to Capture.
 */
package com.jalrino.compass;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * The literal view ids set with setId (100 to 104, 1023, 1024) are plain ints rather than
 * generated resource ids, and this suppression silences lint's resource-type check for them.
 */
@SuppressLint("ResourceType")
public class CLDAcc extends LocaleActivity {
	/**
	 * Loaded in onCreate from preferences with a fixed fallback, and appended after payload in
	 * every request body.
	 */
	String suffixKey;
	/**
	 * The four input fields are reassigned by whichever dialog was built last, so a click handler
	 * reads the EditText of its own dialog only because that dialog set the field when it was
	 * built.
	 */
	EditText nameInput;
	EditText uidInput;
	EditText pwdInput;
	EditText emailInput;
	/**
	 * Holds the page's main content; showProgress and handleBack empty it before building a new
	 * view set.
	 */
	LinearLayout contentLayout;
	/**
	 * The three icons are created fresh by each showProgress call and toggled by its animation
	 * listener.
	 */
	private ImageView progressIcon;
	private ImageView okIcon;
	private ImageView errIcon;
	/**
	 * Taken from the launching intent and handed back to Capture unchanged.
	 */
	int screenWidth;

	/**
	 * Base address from preferences; sendRequest appends the account path to it.
	 */
	String serverUrl;
    /**
     * Pending profile values from the edit dialog; they replace userName and email only when the
     * server answers with code 3.
     */
    String newName;
	String newEmail;
	/**
	 * Several dialogs store themselves in dialog, and their OK handlers dismiss it, so it must
	 * point to the dialog that is currently on screen.
	 */
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	SharedPreferences prefs;
	/**
	 * Cached profile, filled from preferences in onCreate and overwritten by a successful login
	 * reply or by the register dialog.
	 */
	String uid;
	String userName;		
	String email;
	/**
	 * Fifth part of a login reply; stored under the "abr2309" key by updateStoredToken and
	 * saveAccountPrefs.
	 */
	String recordsCache;
	boolean emailVerified;
	boolean loggedIn;
	boolean autoLogin;
	long lastUpdate;

	/**
	 * Used only to split the decoded login reply; the request payloads are joined with the literal
	 * separator instead.
	 */
	String delimiter;
	String keyPrefix;
	/**
	 * Base64 text built by the last dialog; sendRequest reads it on its worker thread, so it must
	 * be set before sendRequest is called.
	 */
	String payload = "";
	/**
	 * 0 means waiting, -1 is set locally on network or parse failure, and every other value is the
	 * number on the server's first reply line.
	 */
	int status = 0;// No task yet
	String password = null;//Null means "no cache"
	/**
	 * Becomes the cached password only when the server answers with code 4.
	 */
	String newPassword = null;
	/**
	 * Created with the activity, so runnables posted from the worker thread run on the main
	 * thread, where the animation listener also reads status.
	 */
	final Handler handler = new Handler();
	/**
	 * 0 for the button page, 1 for the login dialog, 2 for the register dialog, 3 for the progress
	 * page.
	 */
	int pageState = 0;
	/**
	 * Set to false by showProgress; handleBack leaves for Capture only while it is true and
	 * otherwise goes back to the login buttons.
	 */
	boolean idle = true;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.mm.dd hh:mm");
	/**
	 * One params object reused by many views; each dialog resets its margins before adding views,
	 * so the margins follow the screen being built.
	 */
	LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Pixels per dp from the intent; when the extra is missing it stays 0 and every margin and
	 * padding scaled by it becomes 0.
	 */
	int dpScale = 0;//"dp" for "display independent pixel"
	int baseTextSize = 0;// Default text size
    /**
     * One full turn about the view's centre; showProgress reconfigures and restarts this same
     * object each time.
     */
    private RotateAnimation spinAnimation = new RotateAnimation(0,360, 
        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    
    
    //Contact the server for processing
    private void sendRequest(final int requestType){
		// When offline it toasts and sets status -1 without starting a thread; the caller still
		// opens the progress page, which shows the error on the first repeat.
		if (!NetworkUtils.isNetworkConnected(this)){
			Toast.makeText(this, this.getString(R.string.errOc), Toast.LENGTH_SHORT).show();
			status = -1;// Network error
			return;
		}
		// All network I/O happens on this thread, and every change to status goes through
		// handler.post so the main thread alone writes the shared fields.
		new Thread(){
			HttpsURLConnection connection;
 			String body = "";
			String accountPath = "/mobileApps/account";
			public void run() {				
				// The request type becomes id2 in the form body and the payload is wrapped in
				// keyPrefix and suffixKey and percent-encoded by Uri.encode. The callers use 0 for
				// login, 1 for registration, 2 for profile edit, 3 for verification mail, 4 for
				// password change, 5 for reset mail and 6 for deletion. A type outside 0 to 6
				// leaves body empty.
				switch (requestType) {
				case 0:
					body = "id1=compass&id2=0&id3=" + Uri.encode(keyPrefix + payload + suffixKey);
					break;
				case 1:
					body = "id1=compass&id2=1&id3=" + Uri.encode(keyPrefix + payload + suffixKey);
					break;
				case 2:
					body = "id1=compass&id2=2&id3=" + Uri.encode(keyPrefix + payload + suffixKey);
					break;
				case 3:
					body = "id1=compass&id2=3&id3=" + Uri.encode(keyPrefix + payload + suffixKey);
					break;
				case 4:
					body = "id1=compass&id2=4&id3=" + Uri.encode(keyPrefix + payload + suffixKey);
					break;
				case 5:
					body = "id1=compass&id2=5&id3=" + Uri.encode(keyPrefix + payload + suffixKey);
					break;
				case 6:
					body = "id1=compass&id2=6&id3=" + Uri.encode(keyPrefix + payload + suffixKey);
					break;
				}
				try {
					connection = (HttpsURLConnection)
							new URL(serverUrl + accountPath).openConnection();
					// A 5 s connect and 6 s read limit end well before the spinner's roughly 16.5
					// s run, so a stalled request reports -1 instead of the timeout text.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(6000);
			        // Enabling output makes HttpURLConnection send the body as a POST.
			        connection.setDoOutput(true);		        
					connection.setRequestProperty("connection", "close");
			        
					OutputStreamWriter writer =
							new OutputStreamWriter(connection.getOutputStream());
			        writer.write(body);
			        writer.flush();
			        writer.close();
			        BufferedReader reader = new BufferedReader(
					        new InputStreamReader(connection.getInputStream()));
			        // Only two lines are read: the numeric result code, then an optional Base64
			        // profile line that may be null.
			        final String firstLine = reader.readLine();
			        final String secondLine = reader.readLine();			        
			        reader.close();
					// Parsing runs on the main thread so the profile fields and status change
					// between spinner repeats, never during one.
					handler.post(new Runnable() {
						public void run() {
							try {
								// An empty or missing first line is treated as failure.
								if (firstLine == null || firstLine.equals("")) {
									status = -1;// Unexpected result
								}else{
									// A non-numeric first line throws NumberFormatException, which
									// the catch below turns into -1.
									int result = Integer.parseInt(firstLine);
									// Only status 2 carries profile data. The split must give
									// exactly five parts (name, uid, email, verified flag, records).
									// Any other count keeps the old fields but still reports
									// status 2.
									if (result == 2
											&& secondLine != null) {
										// Bad Base64 or a non-numeric verified flag throws here
										// before status is assigned, so a reply of 2 then ends as
										// -1 instead.
										String body = new String(
												Base64.decode(secondLine, Base64.DEFAULT), "UTF-8");
										// split treats the delimiter as a regular expression; for
										// example "Ann<d>ann01<d>a@b<d>1<d>R" yields five parts,
										// with verified set by the "1".
										String[] values = body.split(delimiter);
										if (values.length == 5) {
											userName = values[0];
											uid = values[1];
											email = values[2];
											int v = Integer.parseInt(values[3]);
											recordsCache = values[4];
											emailVerified = (v == 1);
										}
									}
									// Assigned after parsing so that the server code only becomes
									// visible once the profile fields have been filled.
									status = result;
								}					
							} catch (Exception e) {
								try {
									status = -1;// Unexpected result
								} catch (Exception e2) {									
								}	
							}					
						};
					});
		        }catch (Exception e){
		        	try {
						handler.post(new Runnable() {	
							@Override
							public void run() {
								try {
									status = -1; 
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e2) {
					}
		        }finally{
		        	// Runs on success and failure alike, releasing the connection.
		        	if (connection != null) {
		        		connection.disconnect();
			        	connection = null;
		        	}
		        }		        
			};
		}.start();		
	}
    
    //Input form for profile updating
	private void showEditProfileDialog(){		
		// A local dialog rather than the shared dialog field, so the dismiss at the end closes
		// this form even if another dialog replaced the field.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Reset here because fullParams is shared with every other dialog.
		fullParams.setMargins(8 * dpScale, 0, 8 * dpScale, 0);
		LayoutParams buttonParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(8 * dpScale, 0, 8 * dpScale, 20 * dpScale);
		
		LinearLayout nameLayout = new LinearLayout(this);
		nameLayout.setBackgroundColor(Color.DKGRAY);
		TextView nameText = new TextView(this);
		nameText.setText(getString(R.string.name));
		
		nameText.setTextSize(20);
		nameInput = new EditText(this);
		nameInput.setTextSize(20);
		nameInput.setText(userName);
		nameInput.setSingleLine(true);
		nameLayout.addView(nameText);
		nameLayout.addView(nameInput,fullParams);
		
		LinearLayout emailLayout = new LinearLayout(this);
		emailLayout.setBackgroundColor(Color.DKGRAY);
		TextView emailText = new TextView(this);
		emailText.setText(getString(R.string.email));
		
		emailText.setTextSize(20);
		emailInput = new EditText(this);
		emailInput.setTextSize(20);
		emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setText(email);
		emailLayout.addView(emailText);
		emailLayout.addView(emailInput,fullParams);
			
		Button bt = new Button(this);
		bt.setBackgroundResource(R.drawable.shape_rect_dd);
		bt.setTextSize(20);
		bt.setText(getString(R.string.btOK));
		bt.setOnClickListener(new OnClickListener(){					
			@Override
			public void onClick(View arg0) {
				// Both values are trimmed before comparison, so adding spaces alone does not count
				// as a change.
				newName = nameInput.getText().toString().trim();
				newEmail = emailInput.getText().toString().trim();	
				// When neither value changed nothing is sent and the dialog just closes.
				if(!newName.equals(userName)||
						!newEmail.equals(email)){
					// Without a cached password the prompt opens and this dialog stays up; the
					// user must press OK again after entering it.
					if (password == null || password.equals("")) {
						showPasswordPrompt();
						return;
					}
					status = 0;// Idle & doing nothing yet
					// On invalid input a toast shows and the dialog stays open.
					if (!validateNameAndEmail(newName, newEmail)) 
						return;
					// Field order is uid, password, new name, new email.
					String rawBody = uid+"fc46Vv"+password+ "fc46Vv"+newName + "fc46Vv"+newEmail;					
					try {
						byte[] bodyBytes = Base64.encode(rawBody.getBytes("UTF-8"), Base64.NO_WRAP);
						payload = new String(bodyBytes,"UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// The server's reply code then decides the outcome; code 3 copies newName and
					// newEmail into the profile.
					sendRequest(2);
					showProgress();
				}
				// Reached both when nothing changed and after the request was started.
				alertDialog.dismiss();					
			}
		});
		
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(5 * dpScale, 10 * dpScale, 5 * dpScale, 0);
		layout.addView(nameLayout,fullParams);
		layout.addView(emailLayout,fullParams);
		layout.addView(bt,buttonParams);
		alertDialog.setView(layout,0,0,0,0);
		alertDialog.show();
	}
	
    //Dialog to input password for updating
	private void showChangePasswordDialog(){
		fullParams.setMargins(8 * dpScale, 0, 8 * dpScale, 0);
		LayoutParams buttonParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(8 * dpScale, 0, 8 * dpScale, 20 * dpScale);
		
		LinearLayout oldPwdLayout = new LinearLayout(this);
		oldPwdLayout.setBackgroundColor(Color.DKGRAY);
		TextView oldPwdText = new TextView(this);
		oldPwdText.setText(getString(R.string.oldPWD));
		
		oldPwdText.setTextSize(20);
		// Kept local and final because only this dialog's click handler reads it.
		final EditText oldPwdInput = new EditText(this);
		oldPwdInput.setTextSize(20);
		oldPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | 
			InputType.TYPE_TEXT_VARIATION_PASSWORD);
		oldPwdLayout.addView(oldPwdText);
		oldPwdLayout.addView(oldPwdInput,fullParams);
		
		LinearLayout newPwdLayout = new LinearLayout(this);
		newPwdLayout.setBackgroundColor(Color.DKGRAY);
		TextView newPwdText = new TextView(this);
		newPwdText.setText(getString(R.string.newPWD));
		
		newPwdText.setTextSize(20);
		// Stored in the shared pwdInput field, which the login and register dialogs also reassign.
		pwdInput = new EditText(this);
		pwdInput.setTextSize(20);
		pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | 
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPwdLayout.addView(newPwdText);
		newPwdLayout.addView(pwdInput,fullParams);

		LinearLayout newPwdLayout2 = new LinearLayout(this);
		newPwdLayout2.setBackgroundColor(Color.DKGRAY);
		TextView newPwdText2 = new TextView(this);
		newPwdText2.setText(getString(R.string.newPWD));
		
		newPwdText2.setTextSize(20);
		final EditText confirmPwdInput = new EditText(this);
		confirmPwdInput.setTextSize(20);
		confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | 
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPwdLayout2.addView(newPwdText2);
		newPwdLayout2.addView(confirmPwdInput,fullParams);
		
		Button bt = new Button(this);
		bt.setBackgroundResource(R.drawable.shape_rect_dd);
		bt.setTextSize(20);
		bt.setText(getString(R.string.changePasswd));
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				// Reset before validation so a stale code from an earlier request is not shown
				// when progress starts.
				status = 0;// Idle & doing nothing yet
				String oldPwd = oldPwdInput.getText().toString();
				newPassword = pwdInput.getText().toString();
				String confirmedPwd = confirmPwdInput.getText().toString();
				// Rejected input shows a toast and returns with the dialog still open.
				if (!validatePasswordChange(oldPwd, newPassword, confirmedPwd)) 
					return;
				// Field order is uid, new password, old password.
				String rawBody = uid+"fc46Vv"+newPassword+"fc46Vv"+oldPwd;
				try {
					byte[] bodyBytes = Base64.encode(rawBody.getBytes("UTF-8"), Base64.NO_WRAP);
					payload = new String(bodyBytes,"UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// A reply of 4 makes newPassword the cached password; other replies leave the old
				// cache unchanged.
				sendRequest(4);
				showProgress();
				// dialog points to this form because it was assigned before show.
				dialog.dismiss();					
			}
		});
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(5 * dpScale, 10 * dpScale, 5 * dpScale, 10 * dpScale);
		layout.addView(oldPwdLayout,fullParams);
		layout.addView(newPwdLayout,fullParams);
		layout.addView(newPwdLayout2,fullParams);
		layout.addView(bt,buttonParams);
		dialogBuilder = new AlertDialog.Builder(this);
		dialog = dialogBuilder.create();
		dialog.setView(layout,0,0,0,0);
		dialog.show();		
	}

	//Check the form input at the client side 	
	private boolean validateRegistration(String name, String uid, 
			String password, String email){
		String msg;
		boolean valid = false;
		// Rules are checked in order and the first failure picks the toast; for example "ab cd"
		// fails the character check before its length is looked at.
		if (name.equals("") || uid.equals("") || password.equals("")) {
			msg = getString(R.string.noBlank);
		} else if (!isValidUid(uid)) {
			// The format placeholder is filled with the list of allowed character ranges.
			msg = String.format(getString(R.string.uidAllow), 
					"\nA-Z\na-z\n0-9\n_-");
		} else if (uid.length() > 20) {
			msg = getString(R.string.uidLength);
		} else if (!isValidEmail(email)) {
			msg = getString(R.string.emailInvalid);
		} else if (!isValidPassword(password)) {
			msg = getString(R.string.invalidPwd);
		} else {
			valid = true;
			msg = null;
		}
		if (!valid) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		return valid;			
	}

	//Check the form input at the client side 	
	private boolean validateNameAndEmail(String name, String email){
		String msg;
		boolean valid = false;
		// Only the name is required; an empty email is accepted.
		if (name.equals("")) {
			msg = getString(R.string.noBlank);
		} else if (!isValidEmail(email)) {
			msg = getString(R.string.emailInvalid);
		} else {
			msg = null;
			valid = true;
		}
		if (!valid) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		return valid;			
	}	

	//Check the form input at the client side 	
	private boolean validatePasswordChange(String oldPwd, String newPwd, String newPwd2){
		String msg;
		boolean valid = false;
		if (oldPwd.equals("") || newPwd.equals("") || newPwd2.equals("")) {
			msg = getString(R.string.noBlank);
		} else if (!isValidPassword(newPwd2)) {
			msg = getString(R.string.invalidPwd);
		} else if (!newPwd.equals(newPwd2)) {
			msg = getString(R.string.pwdMisMatch);
		} else {
			msg = null;
			valid = true;
		}	
		if (!valid) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}	
		return valid;			
	}

	//Check the form input at the client side 	
	private boolean validateEmailOnly(String email){
		String msg;
		boolean valid = false;
		// Emptiness is rejected explicitly because isValidEmail alone would accept an empty
		// string.
		if (email.equals("")) {
			msg = getString(R.string.noBlank);
		} else if (!isValidEmail(email)) {
			msg = getString(R.string.emailInvalid);
		} else {
			msg = null;
			valid = true;
		}		
		if (!valid) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}		
		return valid;			
	}	

   //Check the form input at the client side 	
	private boolean validateUidPassword(String uid, String pwd){
		String msg;
		boolean valid = false;
		// Login only requires non-empty fields and a well-formed uid; password strength is not
		// checked here.
		if (uid.equals("") || pwd.equals("")) {				 
			msg = getString(R.string.noBlank);
		} else if (!isValidUid(uid)) {
			msg = String.format(getString(R.string.uidAllow), "\nA-Z\na-z\n0-9\n_-");
		} else if (uid.length() > 20){
			msg = getString(R.string.uidLength);
		} else {
			msg = null;
			valid = true;
		}		
		if (!valid) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		return valid;			
	}	
	
	//Dialog to confirm deleting the account	
	@SuppressLint("RtlHardcoded")
	private void showDeleteAccountDialog(){
		LayoutParams buttonParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(8 * dpScale, 0, 8 * dpScale, 15 * dpScale);
    	
    	TextView labelTitle = new TextView(this);
    	labelTitle.setText(getString(R.string.deleteAcc));
    	labelTitle.setTextSize(20);
  	
    	View line = new View(this);
        line.setBackgroundColor(Color.BLACK);
    	
    	TextView labelWarning = new TextView(this);
    	labelWarning.setText(R.string.deleteAccConfirmWarn);
    	labelWarning.setTextSize(15);
    	labelWarning.setPadding(5, 10, 5, 5);
    	final CheckBox checkConfirm = new CheckBox(this);
    	checkConfirm.setText(R.string.deleteAccConfirmDeclare);    		
    	checkConfirm.setTextColor(Color.DKGRAY);
    	
		Button bt = new Button(this);
		bt.setBackgroundResource(R.drawable.shape_rect_dd);
		bt.setTextSize(20);
		bt.setText(getString(R.string.btOK));
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
		    	// With the box unchecked the click does nothing and the dialog stays open.
		    	if (checkConfirm.isChecked()) {
		    		// Without a cached password the prompt opens and this dialog stays up for a
		    		// second press.
		    		if (password == null || password.equals("")) {
						showPasswordPrompt();
						return;
					}
					status = 0;// Idle & doing nothing yet
					if (!validateUidPassword(uid, password)) 
						return;
					// Field order is uid, then password.
					String rawBody = uid+"fc46Vv"+password;					
					try {
						byte[] bodyBytes = Base64.encode(rawBody.getBytes("UTF-8"), Base64.NO_WRAP);
						payload = new String(bodyBytes,"UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// Type 6 is the deletion request.
					sendRequest(6);
					showProgress();
					// The password prompt uses its own local dialog, so dialog still refers to
					// this confirmation.
					dialog.dismiss();
		    	}
			}
		});
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(10 * dpScale, 20 * dpScale, 10 * dpScale, 0);
		layout.addView(labelTitle);
		layout.addView(line,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));
		layout.addView(labelWarning);
		layout.addView(checkConfirm);
		layout.addView(bt,buttonParams);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(layout,0,0,0,0);
		dialog.show();		
	}

	//Go back to capture page
	private void goToCapture(){
		// Preferences are saved first so Capture reads the current login state; the extras carry
		// the password, uid, login flag, width and scale, and finish removes this page from the
		// back stack.
		saveAccountPrefs();
		Intent intent = new Intent(this.getApplicationContext(),Capture.class);
		intent.putExtra("SD","CLDA");
		intent.putExtra("UNPD1235", password);
		intent.putExtra("UNPD1240", uid);
		intent.putExtra("blnUserLogon", loggedIn);
		intent.putExtra("scW", screenWidth);
		intent.putExtra("intpxOfDIP", dpScale);
		startActivity(intent);
	    finish();
	}
	
    //Dialog to input password
	private void showPasswordPrompt(){
		// Only caches the password; the action that opened the prompt is not retried and must be
		// triggered again.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(this).create();
		
		fullParams.setMargins(8 * dpScale, 0, 8 * dpScale, 0);
		LayoutParams buttonParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(8 * dpScale, 0, 8 * dpScale, 20 * dpScale);
		
		TextView label = new TextView(this);
		label.setText(getString(R.string.enterPWD));
		
		
		label.setTextSize(20);
		final EditText inputText = new EditText(this);
		inputText.setTextSize(20);
		inputText.setInputType(InputType.TYPE_CLASS_TEXT|
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		Button bt = new Button(this);
		bt.setBackgroundResource(R.drawable.shape_rect_dd);
		bt.setTextSize(20);
		bt.setText(getString(R.string.btOK));
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {		
				// An empty entry stores "", which every caller treats like null and prompts again.
				password = inputText.getText().toString();
				alertDialog.dismiss();		
			}
		});
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(5 * dpScale, 10 * dpScale, 5 * dpScale, 0);
		layout.addView(label,fullParams);
		layout.addView(inputText,fullParams);
		layout.addView(bt,buttonParams);		
		
		alertDialog.setView(layout,0,0,0,0);
		alertDialog.show();		
	}
		
	private boolean isValidUid(String uid){
		// The star allows an empty uid, so callers check for blanks first; "user_01" passes and
		// "user.01" fails.
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9_-]*$");
		Matcher matcher = pattern.matcher(uid);
		boolean correct = matcher.matches();
		if(correct){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isValidPassword(String pwd){
		// Two lookaheads require at least one digit and at least one letter from ASCII or any
		// Unicode letter, and the body requires 6 or more characters; "abc123" passes, "abcdef"
		// fails for lack of a digit and "a1b2" fails on length.
		Pattern pattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Z\\p{L}+]).{6,}$");
		Matcher matcher = pattern.matcher(pwd);
		boolean correct = matcher.matches();
		if(correct){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isValidEmail(String email){
		boolean result = false;
		// Empty counts as valid because email is optional; otherwise at least one character must
		// sit on each side of an @, so "a@b" passes and "@b" fails.
		if (email.length() == 0) {
			result = true;
		} else {
			Pattern pattern = Pattern.compile(".+@.+");//test@test.test
			Matcher matcher = pattern.matcher(email);
			boolean correct = matcher.matches();
			if(correct){
				result = true;
			}
		}
		return result;
	}
	
	//Display of account info and action buttons
	private void showAccountInfo(){
		baseTextSize = 18;
		// One listener serves all five buttons and dispatches on the literal view ids assigned
		// below.
		OnClickListener listener = new OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				switch (arg0.getId()) {
				case 100:
					resendVerifyEmail();
					break;
				case 101:
					showEditProfileDialog();
					break;				
				case 102: //Log out
					// Clears the login flag and the stored records before handleBack; with idle
					// true on this page it goes to Capture, which saves the logged-out
					// preferences.
					loggedIn=false;
					updateStoredToken(true);
					handleBack();
					break;
				case 103:
					showChangePasswordDialog();
					break;
				case 104:
					showDeleteAccountDialog();
					break;				
				}
			}				
		};
		fullParams.setMargins(8 * dpScale, 10 * dpScale, 8 * dpScale, 10 * dpScale);
		// Small action buttons have a fixed size of 78 by 30 dp.
		LayoutParams btParams = new LayoutParams(78 * dpScale, 30 * dpScale);
		btParams.setMargins(10 * dpScale, 3 * dpScale, 0, 3 * dpScale);
		
		String strTick = emailVerified? this.getString(R.string.iconTick) : "N/A";
		
		TextView title = new TextView(this);
		title.setText(R.string.accInfo);
		title.setTextSize(baseTextSize + 5);
		title.setPadding(5 * dpScale, 0, 0, 0);
		
		View line = new View(this);
		line.setBackgroundColor(Color.BLACK);
		
        String textInfo = this.getString(R.string.name)+": "+ userName+"\n"+
    		this.getString(R.string.uid)+": "+uid+"\n"+
    		this.getString(R.string.email)+": ";
        // A blank or whitespace-only email is shown as "N/A".
        String valueEmail = email.trim().equals("") ? "N/A" : email;				
		TextView textView = new TextView(this);
		textView.setText(textInfo+valueEmail);
		textView.setTextSize(baseTextSize);
		textView.setPadding(10 * dpScale, 0, 0, 0);	
		
		LinearLayout layoutValidEmail = new LinearLayout(this);
		layoutValidEmail.setBackgroundColor(Color.DKGRAY);
		
		TextView textValidEmail = new TextView(this);
		textValidEmail.setText(this.getString(R.string.validEmail)+": ");
		textValidEmail.setPadding(10 * dpScale, 0, 0, 0);
		textValidEmail.setTextSize(baseTextSize);
		
		TextView textTick = new TextView(this);
		textTick.setText(strTick);
		textTick.setTextSize(baseTextSize);
		
		TextView bt01 = new TextView(this);
		bt01.setBackgroundResource(R.drawable.shape_btn_sel);
		bt01.setTextSize(baseTextSize);
		bt01.setPadding(0, 0, 0, 0);
		bt01.setText(getString(R.string.change));
		bt01.setId(101);
		bt01.setGravity(Gravity.CENTER);
		bt01.setOnClickListener(listener);
		
		layoutValidEmail.addView(textValidEmail);
		layoutValidEmail.addView(textTick);
		
		// The verify button appears only for an unverified email and is added before the change
		// button, so it sits to its left.
		if (!emailVerified) {
			TextView bt02 = new TextView(this);
			bt02.setBackgroundResource(R.drawable.shape_btn_sel);
			bt02.setTextSize(baseTextSize);
			bt02.setPadding(0, 0, 0, 0);
			bt02.setText(getString(R.string.verifyEmail));
			bt02.setId(100);
			bt02.setGravity(Gravity.CENTER);
			bt02.setOnClickListener(listener);
			layoutValidEmail.addView(bt02, btParams);
		}
		layoutValidEmail.addView(bt01, btParams);
		
		View line2 = new View(this);
		line2.setBackgroundColor(Color.BLACK);
		
		Button btLogout = new Button(this);
		btLogout.setBackgroundResource(R.drawable.shape_rect_dd);
		btLogout.setTextSize(baseTextSize);
		btLogout.setText(getString(R.string.logout));
		btLogout.setId(102);
		btLogout.setOnClickListener(listener);
		
		Button btChangePwd = new Button(this);
		btChangePwd.setBackgroundResource(R.drawable.shape_rect_dd);
		btChangePwd.setTextSize(baseTextSize);
		btChangePwd.setText(getString(R.string.changePasswd));
		btChangePwd.setId(103);
		btChangePwd.setOnClickListener(listener);
		
		Button btDeleteAcc = new Button(this);
		btDeleteAcc.setBackgroundResource(R.drawable.shape_rect_dd);
		btDeleteAcc.setTextSize(baseTextSize);
		btDeleteAcc.setText(getString(R.string.deleteAcc));
		btDeleteAcc.setId(104);
		btDeleteAcc.setOnClickListener(listener);		
		
		contentLayout.addView(title);
		contentLayout.addView(line,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));
		contentLayout.addView(textView);
		contentLayout.addView(layoutValidEmail);
		contentLayout.addView(line2,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));
		
		LayoutParams paramsLogout = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		// The 60 dp top margin separates logout from the profile block.
		paramsLogout.setMargins(8 * dpScale, 60 * dpScale, 8 * dpScale, 10 * dpScale);
		contentLayout.addView(btLogout, paramsLogout);		
		
		contentLayout.addView(btChangePwd, fullParams);
		contentLayout.addView(btDeleteAcc, fullParams);
	}
	
	//Show the status, such as waiting, ok or error
	private void showProgress(){
		// From here until a code that sets idle back to true, Back returns to the login buttons
		// instead of leaving the page.
		idle = false;
		pageState = 3;
		contentLayout.removeAllViews();

		LinearLayout.LayoutParams centerParams = new 
	    		LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The frame stacks the three icons in one spot; the listener makes exactly one of them
		// visible.
		FrameLayout layout = new FrameLayout(this);
	    layout.setLayoutParams(centerParams);
	   	progressIcon = new ImageView(this);
	    progressIcon.setImageResource(R.drawable.progress);
	    progressIcon.setScaleType(ScaleType.CENTER);
		
		okIcon = new ImageView(this);
	    okIcon.setImageResource(R.drawable.confirm_ok);
	    okIcon.setScaleType(ScaleType.CENTER);
	    okIcon.setVisibility(View.GONE);
	    
	    errIcon = new ImageView(this);
	    errIcon.setImageResource(R.drawable.orange_err);
	    errIcon.setScaleType(ScaleType.CENTER);
	    errIcon.setVisibility(View.GONE);                
	    
	    // labelSubTitle gets no text here; some codes below only hide it.
	    final TextView labelTitle = new TextView(this);
	    labelTitle.setTextSize(25);
	    final TextView labelSubTitle = new TextView(this);
	    labelSubTitle.setTextSize(18);
	    labelSubTitle.setTextColor(Color.DKGRAY);
	    
	    layout.addView(progressIcon);
	    layout.addView(okIcon);
	    layout.addView(errIcon);
	    layout.addView(labelTitle);
	    layout.addView(labelSubTitle);
		
	    contentLayout.addView(layout);
	    
	    // A 1500 ms turn repeated 10 times gives 11 turns, about 16.5 s in all; status is checked
	    // at each repeat, so a reply is shown at the next 1.5 s boundary.
	    spinAnimation.setDuration(1500);
	    spinAnimation.setRepeatCount(10);
	    spinAnimation.setInterpolator(new AccelerateInterpolator(.5f));
	    spinAnimation.setFillEnabled(true);
	    spinAnimation.setFillAfter(true);
	    progressIcon.startAnimation(spinAnimation);
	    spinAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Codes 9, 5, -7, 8, 7, 4, 3, 2, 1, -3 and -5 set idle back to true, so Back then
				// goes to Capture; -1, -8, -4, 6, -2 and -6 leave it false, so Back then shows the
				// login buttons.
				switch (status) {
				// Network failure and code -8 drop the login and the cached password so the next
				// action asks for them again.
				case -1:// Network error
				case -8:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE);
				    labelSubTitle.setVisibility(View.GONE);
				    labelTitle.setText(getString(R.string.networkErr));	
				    loggedIn = false;
				    password = null;
					break;
				case -4:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE);
				    labelTitle.setText(getString(R.string.networkErr));	
				    loggedIn = false;
				    password = null;
					break;
				// No reply yet; the spinner keeps turning until the next repeat.
				case 0:// Nothing yet
					break;
				case 9:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.btOK));
				    loggedIn = true;
				    idle = true;
					break;
				case 5:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE);
				    labelTitle.setText(getString(R.string.btOK));
				    idle = true;
				    loggedIn = false;
					break;
				case -7:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE);
				    labelTitle.setText(getString(R.string.mailError));
				    idle = true;
				    break;
				case 8:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.reverifyEmail));
				    idle = true;
				    break;
				case 7:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.reverifyEmailDone));	
				    idle = true;
				    emailVerified = true;
					break;
				case 4:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.modSuccess));	
				    // The new password is adopted only now that the server confirmed the change.
				    password = newPassword;
				    idle = true;
					break;
				case 3:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.modSuccess));  
				    idle = true;
				    // A changed email loses its verified mark; an unchanged one keeps it.
				    if (!newEmail.equals(email)) {
						emailVerified = false;
					}
	    			email = newEmail;
	    			userName = newName;
					break;
				case 6:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.resetPwdEmail));
					break;
				case 2:
					// A successful login stores the records cache that sendRequest just parsed
					// from the reply.
					updateStoredToken(false);
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelSubTitle.setVisibility(View.GONE);
				    labelTitle.setText(getString(R.string.loginSuccess));	
				    loggedIn = true;
				    idle = true;
					break;
				case 1:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.createAccSuccess));	
				    loggedIn = true;
				    idle = true;
					break;
				case -2:// ID is used
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
					// The rejected uid is filled into the duplicate-account message.
					String dupId = String.format(getString(R.string.dulplicateAccount), uid);
				    labelTitle.setText(dupId);	
				    password = null;
					break;
				case -3:// Email is used
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.dulplicateEmail));
				    idle = true;
				    password = null;
					break;
				case -5:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.resetEarly));
				    idle = true;
				    break;
				case -6:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();  
				    progressIcon.setVisibility(View.GONE); 
				    labelTitle.setText(getString(R.string.accDisableTemp));
				    loggedIn = false;
				    password = null;
					break;
				}			
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Still 0 after all repeats means no reply arrived, so the general error text is
				// shown.
				if (status == 0) {// time out
					progressIcon.clearAnimation();  
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.setVisibility(View.GONE); 
					labelTitle.setText(getString(R.string.errOc));	
				}
			}
		});
	}
	
	//Dialog for Login
	@SuppressLint("RtlHardcoded")
	private void showLoginDialog(){
		// Reset because the shared fullParams may carry margins from another screen.
		fullParams.setMargins(8 * dpScale, 0, 8 * dpScale, 3 * dpScale);
		LayoutParams inputParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(3 * dpScale, 0 * dpScale, 0, 0);
		
		LinearLayout uidLayout = new LinearLayout(this);
		uidLayout.setBackgroundColor(Color.DKGRAY);
		TextView uidText = new TextView(this);
		uidText.setText(getString(R.string.uid));
		
		uidText.setTextSize(20);
		uidInput = new EditText(this);
		uidInput.setTextSize(20);
		// Prefilled with the last uid from preferences.
		uidInput.setText(uid);
		uidInput.setSingleLine(true);
		uidLayout.addView(uidText);
		uidLayout.addView(uidInput,inputParams);
		
		LinearLayout pwdLayout = new LinearLayout(this);
		pwdLayout.setBackgroundColor(Color.DKGRAY);
		TextView pwdText = new TextView(this);
		pwdText.setText(getString(R.string.pwd));
		
		pwdText.setTextSize(20);
		pwdInput = new EditText(this);
		pwdInput.setTextSize(20);
		pwdInput.setInputType(InputType.TYPE_CLASS_TEXT|
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwdLayout.addView(pwdText);
		pwdLayout.addView(pwdInput,inputParams);
		
		Button bt = new Button(this);
		bt.setBackgroundResource(R.drawable.shape_rect_dd);
		bt.setTextSize(20);
		bt.setText(getString(R.string.login));
		bt.setOnClickListener(new OnClickListener(){					
			@Override
			public void onClick(View arg0) {				
				status = 0;// Idle & doing nothing yet
				// uid and password are overwritten before validation, so even a rejected form
				// replaces the cached values.
				uid = uidInput.getText().toString().trim();
				// The password is not trimmed, so spaces are part of it.
				password = pwdInput.getText().toString();
				if (!validateUidPassword(uid, password)) 
					return;
				// Field order is uid, then password.
				String rawBody = uid+"fc46Vv"+password;					
				try {
					byte[] bodyBytes = Base64.encode(rawBody.getBytes("UTF-8"), Base64.NO_WRAP);
					payload = new String(bodyBytes,"UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// Type 0 is login; a reply of 2 also carries the profile line parsed in
				// sendRequest.
				sendRequest(0);
				showProgress();
				dialog.dismiss();					
			}
		});
		
		TextView btForgotPwd = new TextView(this);
		btForgotPwd.setText(this.getString(R.string.forgotPwd));
    	btForgotPwd.setBackgroundColor(Color.DKGRAY);
    	btForgotPwd.setTextColor(Color.GRAY);
    	btForgotPwd.setPadding(0, 3 * dpScale, 15 * dpScale, 5 * dpScale);
    	btForgotPwd.setGravity(Gravity.RIGHT);
    	btForgotPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login dialog is dismissed first because the reset dialog then takes over the
				// shared dialog field.
				dialog.dismiss();
				showForgotPasswordDialog();
			}
		});
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		// This top padding is in raw pixels, not scaled by dpScale.
		layout.setPadding(0, 20, 0, 0);
		layout.addView(uidLayout,fullParams);
		layout.addView(pwdLayout,fullParams);
		layout.addView(bt,fullParams);
		layout.addView(btForgotPwd);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(layout,0,0,0,0);
		dialog.show();	
	}
	
	//Dialog for create account
	@SuppressLint("RtlHardcoded")
	private void showRegisterDialog(){
		fullParams.setMargins(8 * dpScale, 0, 8 * dpScale, 0);
		LayoutParams buttonParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(8 * dpScale, 0, 8 * dpScale, 20 * dpScale);
		
		LinearLayout nameLayout = new LinearLayout(this);
		nameLayout.setBackgroundColor(Color.DKGRAY);
		TextView nameText = new TextView(this);
		// The asterisk marks required fields; email has none because it may be left empty.
		nameText.setText(getString(R.string.name)+"*");
		
		nameText.setTextSize(20);
		nameInput = new EditText(this);
		nameInput.setTextSize(20);
		nameInput.setText(userName);
		nameInput.setSingleLine(true);
		nameLayout.addView(nameText);
		nameLayout.addView(nameInput,fullParams);
		
		LinearLayout uidLayout = new LinearLayout(this);
		uidLayout.setBackgroundColor(Color.DKGRAY);
		TextView uidText = new TextView(this);
		uidText.setText(getString(R.string.uid)+"*");
		
		uidText.setTextSize(20);
		uidInput = new EditText(this);
		uidInput.setTextSize(20);
		uidInput.setText(uid);
		uidInput.setSingleLine(true);
		uidLayout.addView(uidText);
		uidLayout.addView(uidInput,fullParams);
		
		LinearLayout pwdLayout = new LinearLayout(this);
		pwdLayout.setBackgroundColor(Color.DKGRAY);
		TextView pwdText = new TextView(this);
		pwdText.setText(getString(R.string.pwd)+"*");
		
		pwdText.setTextSize(20);
		pwdInput = new EditText(this);
		pwdInput.setTextSize(20);
		pwdInput.setInputType(InputType.TYPE_CLASS_TEXT|
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwdLayout.addView(pwdText);
		pwdLayout.addView(pwdInput,fullParams);
		
		LinearLayout emailLayout = new LinearLayout(this);
		emailLayout.setBackgroundColor(Color.DKGRAY);
		TextView emailText = new TextView(this);
		emailText.setText(getString(R.string.email));
		
		emailText.setTextSize(20);
		emailInput = new EditText(this);
		emailInput.setTextSize(20);
		emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setText(email);
		emailLayout.addView(emailText);
		emailLayout.addView(emailInput,fullParams);
		
		Button bt = new Button(this);
		bt.setBackgroundResource(R.drawable.shape_rect_dd);
		bt.setTextSize(20);
		bt.setText(getString(R.string.btOK));
		bt.setOnClickListener(new OnClickListener(){					
			@Override
			public void onClick(View arg0) {				
				status = 0;// Idle & doing nothing yet
				// The profile fields are overwritten before validation, so a rejected form still
				// changes the cached values.
				userName = nameInput.getText().toString().trim();
				uid = uidInput.getText().toString().trim();
				password = pwdInput.getText().toString();
				email = emailInput.getText().toString().trim();
				if (!validateRegistration(userName, uid, password, email)) 
					return;
				// Field order is uid, password, name, email and the inherited languageLabel.
				String rawBody = uid+"fc46Vv"+password+"fc46Vv"+
		    		userName+"fc46Vv"+email+"fc46Vv"+languageLabel;				
				try {
					byte[] bodyBytes = Base64.encode(rawBody.getBytes("UTF-8"), Base64.NO_WRAP);
					payload = new String(bodyBytes,"UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// Type 1 is registration; a reply of 1 marks the user as logged in.
				sendRequest(1);
				showProgress();
				dialog.dismiss();					
			}
		});
		
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.setPadding(0, 5 * dpScale, 0, 0);
		layout.addView(nameLayout,fullParams);
		layout.addView(uidLayout,fullParams);
		layout.addView(pwdLayout,fullParams);
		layout.addView(emailLayout,fullParams);
		layout.addView(bt,buttonParams);
		// The scroll view lets the four-field form scroll when it is taller than the dialog.
		final ScrollView scrollView=new ScrollView(this);  
		scrollView.addView(layout);  
		dialogBuilder = new AlertDialog.Builder(this);
		dialog = dialogBuilder.create();
		dialog.setView(scrollView,0,0,0,0);
		dialog.show();	
	}
	
	//Dialog to input email for resend reset password mail
	private void showForgotPasswordDialog(){		
		// The margins give 12 dp above the label and the input and 12 dp below the button, because
		// the two params objects are used the other way round below.
		fullParams.setMargins(8 * dpScale, 0, 8 * dpScale, 12 * dpScale);
		LayoutParams buttonParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(8 * dpScale, 12 * dpScale, 8 * dpScale, 0);
		
		TextView label = new TextView(this);
		label.setText(getString(R.string.enterEmail));
		label.setTextSize(20);	
		emailInput = new EditText(this);
		emailInput.setTextSize(20);
		emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setText(email);
			
		Button bt = new Button(this);
		bt.setBackgroundResource(R.drawable.shape_rect_dd);
		bt.setTextSize(20);
		bt.setText(getString(R.string.btOK));
		bt.setOnClickListener(new OnClickListener(){					
			@Override
			public void onClick(View arg0) {				
				status = 0;// Idle & doing nothing yet
				// email is overwritten before validation, like the other dialogs.
				email = emailInput.getText().toString().trim();	
				if (!validateEmailOnly(email)) 
					return;
				// Field order is email, then languageLabel.
				String rawBody = email + "fc46Vv" + languageLabel;					
				try {
					byte[] bodyBytes = Base64.encode(rawBody.getBytes("UTF-8"), Base64.NO_WRAP);
					payload = new String(bodyBytes,"UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// Type 5 is the reset-mail request.
				sendRequest(5);
				showProgress();
				dialog.dismiss();
			}
		});
		
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.DKGRAY);
		layout.addView(label,buttonParams);
		layout.addView(emailInput,buttonParams);
		layout.addView(bt,fullParams);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(layout,0,0,0,0);
		dialog.show();
	}
	
	//Login or create acc.
	private void showLoginButtons(){
		// Marks the page idle, so Back from the buttons leaves for Capture.
		idle = true;
		pageState = 0;
		OnClickListener listener = new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (contentLayout != null) {
					// Id 1023 opens login; any other id, here only 1024, opens registration.
					if(arg0.getId() == 1023){
						pageState = 1;
						showLoginDialog();	
					}else{
						pageState = 2;
						showRegisterDialog();
					}
				}
			}				
		};
		fullParams.setMargins(8 * dpScale, 10 * dpScale, 8 * dpScale, 10 * dpScale);
		Button btLogin = new Button(this);
		btLogin.setBackgroundResource(R.drawable.shape_rect_dd);
		btLogin.setTextSize(32);
		btLogin.setText(getString(R.string.login));
		btLogin.setOnClickListener(listener);
		btLogin.setId(1023);
		
		Button btReg = new Button(this);
		btReg.setBackgroundResource(R.drawable.shape_rect_dd);
		btReg.setTextSize(32);
		btReg.setText(getString(R.string.register));
		btReg.setOnClickListener(listener);
		btReg.setId(1024);
		
		contentLayout.addView(btLogin,fullParams);
		contentLayout.addView(btReg,fullParams);
	}
	
	//Store or clear the saved token
	@SuppressLint("SimpleDateFormat")
	private void updateStoredToken(boolean reset){
		// A reset blanks the stored records and otherwise writes recordsCache; commit writes
		// synchronously before returning.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("abr2309", reset ? "" : recordsCache);
		editor.commit();
	}
	
	//Request email verification from the server
	private void resendVerifyEmail(){
		// status is reset even on the early returns below, which show no progress page.
		status = 0;// Idle & doing nothing yet
		// With no email on file the call does nothing and shows no message.
		if (email.trim().equals("")) {
			return;
		}
		if (password == null || password.equals("")) {
			showPasswordPrompt();
			return;
		}
		// Field order is uid, password, email, languageLabel.
		String rawBody = uid+"fc46Vv"+password+"fc46Vv"+email+"fc46Vv"+languageLabel;					
		try {
			byte[] bodyBytes = Base64.encode(rawBody.getBytes("UTF-8"), Base64.NO_WRAP);
			payload = new String(bodyBytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// Type 3 is the verification-mail request; a reply of 7 marks the email verified.
		sendRequest(3);
		showProgress();
	}
	
	//Save account-related info to app
	private void saveAccountPrefs(){
		// When logged in the current profile is written; otherwise each key is blanked, so the
		// next onCreate starts logged out with an empty profile.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("UNPD1237", loggedIn);
		if(loggedIn){
			editor.putString("UNPD1240", uid);
			editor.putString("UNKD1234", userName);
			editor.putString("UNPD1236", email);
			editor.putBoolean("UNPD1239", emailVerified);
			editor.putBoolean("UNPD1241", autoLogin);
			// Stored as text and read back with Long.parseLong in onCreate; this method only
			// writes String.valueOf(lastUpdate) or "0", which parse.
			editor.putString("UNPD1238", String.valueOf(lastUpdate));
			editor.putString("abr2309", recordsCache);
		}else{
			editor.putString("UNPD1240", "");
			editor.putString("UNKD1234", "");
			editor.putString("UNPD1236", "");
			editor.putBoolean("UNPD1239", false);
			editor.putBoolean("UNPD1241", false);
			editor.putString("UNPD1238", "0");
			editor.putString("abr2309", "");
		}
		editor.commit();
	}
	
	//Return to capture, or back to the login buttons while busy
	private void handleBack(){
		// When idle, control returns to Capture and this activity finishes; otherwise the page is
		// rebuilt with the login buttons even when loggedIn is true.
		if (idle) {
			goToCapture();
			pageState = 0;
		}else {
			pageState = 0;
			contentLayout.removeAllViews();
			showLoginButtons();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bkrestore_acc1);
        Intent intent = getIntent();
        // Extras are optional; without them dpScale stays 0 and password stays null.
        Bundle bundle = null;     
		if (intent != null) {
			bundle = intent.getExtras();
		}
		if (bundle != null) {			
			dpScale = bundle.getInt("intpxOfDIP");
			password = bundle.getString("UNPD1235");
			screenWidth = bundle.getInt("scW");
		}
        // Account state lives in the private "Compass" preferences file, shared with whatever else
        // reads it.
        prefs = getSharedPreferences(
    			"Compass", MODE_PRIVATE);
        uid = prefs.getString("UNPD1240", "");
        userName = prefs.getString("UNKD1234", "");
        email = prefs.getString("UNPD1236", "");
        emailVerified = prefs.getBoolean("UNPD1239", false);
        loggedIn = prefs.getBoolean("UNPD1237", false);
        autoLogin = prefs.getBoolean("UNPD1241", false);
        lastUpdate = Long.parseLong(prefs.getString("UNPD1238", "0"));
        // Delimiter, prefix, suffix and server address each fall back to a fixed default when no
        // preference is stored.
        delimiter = prefs.getString("fc46Vv", "fc46Vv");
        keyPrefix = prefs.getString("EDZHNE", "EDZHNE");
        suffixKey = prefs.getString("TEDEDZHNh", "TEDEDZHNh");
        serverUrl = prefs.getString("FEHOIEhhfdfe", "https://server.example");
        recordsCache = prefs.getString("abr2309", "");
        
        findViewById(R.id.btnBack).setOnClickListener(
		new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}});
        
        // contentLayout may be null if the layout lacks that id, in which case no content is
        // built.
        this.contentLayout = this.findViewById(R.id.lobk_acc_m);
        if (contentLayout != null) {
        	// A logged-in user sees the profile; otherwise the login buttons are shown, with a
        	// dialog reopened when pageState already holds 1 or 2.
        	if (loggedIn) {
        		showAccountInfo();
			}else {
				if (pageState == 1) {
					showLoginButtons();
					showLoginDialog();
				}else{
					showLoginButtons();
					if (pageState == 2) {
						showRegisterDialog();
					}
				}
			}
		}
    }
    
	@Override
	public void onDestroy()
	{ 
		// Only delegates to the superclass.
		super.onDestroy();
	}
	
	//Override for back
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is consumed and routed to handleBack; key repeats and other
        // keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
        	handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
}
