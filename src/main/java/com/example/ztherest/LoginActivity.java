/*
 * Checks that both fields are filled, then sends the credentials from a worker thread and hands
 * the reply back to the main thread through a Handler on the main looper. The reply, with its
 * whitespace removed, is read as a member id. A positive number saves the session and opens
 * MainActivity as a new task, no reply at all reports a connection failure, and anything else is
 * refused as a wrong login.
 */
package com.example.ztherest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.app.zimare.R;
import com.example.d.database.HttpHelper;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.UserSession;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Logs a member in with username and password, saves the session and opens the main screen.
 */
public class LoginActivity extends Activity {

	EditText usernameField;
	EditText passwordField;
	Dialog progressDialog;
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		handler = new Handler(Looper.getMainLooper());
		usernameField = (EditText) findViewById(R.id.txtloginusername);
		passwordField = (EditText) findViewById(R.id.txtloginpassword);

		findViewById(R.id.btnlogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = usernameField.getText().toString();
				final String password = passwordField.getText().toString();
				// Only empty text is refused; a username or password made of spaces is passed on
				// to the server.
				if(username.equals(""))
				{
					DialogHelper.showMessageDialog(LoginActivity.this, "Please enter username.");
					return;
				}
				if(password.equals(""))
				{
					DialogHelper.showMessageDialog(LoginActivity.this, "Please enter password.");
					return;
				}
				// Kept in a field so that the runnable posted back after the request can dismiss
				// it.
				progressDialog = DialogHelper.showProcessingDialog(LoginActivity.this, "Logging in...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// the password goes in the request body, not in the URL
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("comm", password));
						// The username is percent-encoded into the query, so for example "a b" is
						// sent as "a%20b".
						String response = HttpHelper.postRequest(AppConfig.baseUrl + "JSON/login.php" +
								"?username=" + Uri.encode(username), params);
						final String memberId = response == null ? "" : response.replaceAll("\\s", "");
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								// The pattern takes only a positive number with no leading zero:
								// "42" logs in, while "0", "042" or an error text end in the
								// wrong-login message.
								if(response == null)
								{
									DialogHelper.showMessageDialog(LoginActivity.this, "Unable to connect to server. Please try again later...");
								}
								else if(memberId.matches("[1-9][0-9]*"))
								{
									UserSession.memberId = memberId;
									UserSession.username = username;
									UserSession.isSet = 1;
									UserSession.loggedOut = false;
									UserSession.loggedInFacebook = false;
									UserSession.saveSession(LoginActivity.this);

									Intent intent = new Intent(LoginActivity.this, MainActivity.class);
									// Clearing the task drops this screen and the first page, so
									// going back from the main screen does not return to them.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}
								else
								{
									DialogHelper.showMessageDialog(LoginActivity.this, "wrong username or password.");
								}
							}
						});
					}
				}).start();
			}
		});
	}
}
