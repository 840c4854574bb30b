/*
 * Registers a new account with the app's backend in one of two ways: through a validated sign-up
 * form or through a Facebook login. On the form path, the sign-up click runs validateInput, which
 * copies the form into fields. A background thread then posts them to insertMember.php, turns the
 * numeric reply into a message, and moves to LoginActivity on success. On the Facebook path, the
 * LoginButton result reaches the callback through onActivityResult, and a Graph "me" request loads
 * the profile. A thread then posts that profile to insertFBData.php, sets up the session and opens
 * MainActivity. Network work runs on plain threads, and every dialog or navigation step is posted
 * back through the main-looper handler; the form path also dismisses progressDialog straight from
 * its worker thread.
 */
package com.example.ztherest;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.purchase.PurchaseSync;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.UserSession;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SignupActivity extends Activity{
	
	EditText usernameField;
	EditText passwordField;
	EditText emailField;
	EditText birthdateField;
	RadioGroup genderGroup;
	Button signupButton;
	/**
	 * Holds the message for the first failed check in validateInput; the click handler shows it
	 * when validation returns false.
	 */
	private String validationError;
	/**
	 * The form values below are filled by validateInput and then read by the sign-up worker
	 * thread, so validation must run before that thread starts.
	 */
	String username;
	String password;
	/**
	 * Both flows share this field: validateInput overwrites it with the typed email, and the Graph
	 * callback overwrites it with the Facebook email.
	 */
	String email = "";
	String birthdate;
	String sexCode;
	RadioButton selectedGenderButton;
	String resultMessage;
	/**
	 * Date parts last chosen in the picker; the month is zero-based, as the DatePicker delivers
	 * it.
	 */
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	/**
	 * One progress dialog is shared by both flows, so each success or failure path dismisses
	 * whichever one is currently showing.
	 */
	Dialog progressDialog;
	
	private CallbackManager callbackManager;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	
	
	/**
	 * Bound to the main looper so background threads and SDK callbacks can hand UI work to the
	 * main thread.
	 */
	Handler handler;
	
	/**
	 * Filled from the Graph response and copied into UserSession before the server call.
	 */
	String birthday = "";
	String name = "";
	String gender = "";
	String facebookId = "";
	String pictureUrl = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		// The SDK is initialized before setContentView inflates the layout that contains the
		// Facebook LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		
		handler = new Handler(Looper.getMainLooper());
		
		
		callbackManager = CallbackManager.Factory.create();
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				Log.d("ACESS LOGIN CHANGED", "ACESS TOKEN");
			}
		};
		
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				Log.d("ACESS LOGIN CHANGED", "ACESS LOGIN");
			}
		};

		
		accessTokenTracker.startTracking();
		profileTracker.startTracking();
		
		
		LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);

 
		
		// Replaces the logging-only callback assigned at the field declaration; this instance is
		// the one registered with the button below.
		loginCallback = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.v("LoginActivity", "SUCCESS");
				loginResult.getAccessToken();
				
				// Shows the dialog through the handler so it is created on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog = DialogHelper.showProcessingDialog(SignupActivity.this, "Logging in...");
					}
				});
				
				Log.w("FACEBOOK", "ONCALLBACK");
				// The profile arrives asynchronously in onCompleted, after the fields requested
				// below are attached and executeAsync is called.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),

						new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							Log.v("LoginActivity", response.toString());
							Log.w("FACEBOOK", "ON GRAPH REQUEST");

							try {
								Log.w("FACEBOOK", "FETCHING");
								email = object.has("email") ? object.getString("email") : "";
								Log.w("FACEBOOK", "PASSED BDAY");
								// Missing keys fall back to defaults, so a profile without a
								// birthday is sent as "00/00/0000" rather than failing.
								birthday = object.has("birthday") ? object.getString("birthday") : "00/00/0000"; 
								name = object.has("name") ? object.getString("name") : "";
								gender = object.has("gender") ? object.getString("gender") : "";
								facebookId = object.has("id") ? object.getString("id") : "";
								// Unlike the fields above, a missing picture object throws here,
								// so execution drops to the outer catch and the login-failed
								// message is shown.
								pictureUrl = object.getJSONObject("picture").getJSONObject("data").getString("url") != null ? object.getJSONObject("picture").getJSONObject("data").getString("url") : "";

								Log.d("EMAIL", email);
								Log.d("BDAY", birthday);
								Log.d("NAME", name);
								Log.d("GENDER", gender);
								Log.d("ID", facebookId);
								Log.d("PICTURE", pictureUrl);

								// Session flags are set before the server confirms the account, so
								// they stay set even if the request below fails.
								UserSession.isSet = 1;
								UserSession.loggedOut = false;
								UserSession.fbName = name;
								UserSession.email = email;
								UserSession.loggedInFacebook = true;
								UserSession.fbBirthday = birthday;
								UserSession.fbGender = gender;
								UserSession.fbPicture = pictureUrl;
								
								
								// The server call runs on its own thread because network access is
								// not allowed on the main thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										
										try{
											
											Log.w("FACEBOOK", "IN THREAD");
											ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
											params.add(new BasicNameValuePair("id", facebookId));
											params.add(new BasicNameValuePair("name", UserSession.fbName));
											params.add(new BasicNameValuePair("email", UserSession.email));
											params.add(new BasicNameValuePair("pic", UserSession.fbPicture));
											params.add(new BasicNameValuePair("gender", UserSession.fbGender));
											params.add(new BasicNameValuePair("bday", URLEncoder.encode(UserSession.fbBirthday)));
											params.add(new BasicNameValuePair("dvctpe", "android"));
											params.add(new BasicNameValuePair("dtls", "none"));
											
											// Whitespace is stripped from the reply so a trailing
											// newline does not spoil the id comparison below.
											String id = HttpHelper.postRequest(AppConfig.baseUrl + "JSON/insertFBData.php", params).replaceAll("\\s","");

											// An empty reply or "-1" means failure; any other
											// reply is taken as the member id.
											if(!id.equals("") && !id.equals("-1"))
											{
												
												UserSession.memberId = id;
												
												Log.w("FACEBOOK", "THREAD SUCESS");
												Log.d("ME ID", id);
												// The account is prepared in this order: open the
												// database, reset purchases, save the session,
												// refresh the balance and subscribe. Only after all
												// of that does the app move to MainActivity.
												DatabaseManager.open(SignupActivity.this);
												PurchaseSync.resetPurchases();
												UserSession.saveSession(SignupActivity.this);
												UserSession.saveFacebookInfo();
												CurrencyManager.refreshAccountBalance(UserSession.memberId);
												
												// Facebook sign-ups are subscribed synchronously on
												// this worker thread, unlike the form path, which
												// uses SignupRequestTask.
												Subscription.subscribeMember(SignupActivity.this, "unknownfacebook", "-1", "0", "-1", UserSession.memberId);
												
												
												handler.post(new Runnable() {
													@Override
													public void run() {
														Log.w("FACEBOOK", "TO NEXT ACTIVITY");

														goToMainActivity();
													}
												});
												
											}
											else
											{
												
												handler.post(new Runnable() {
													@Override
													public void run() {
														
														if(progressDialog != null){
															progressDialog.dismiss();
														}
														
														DialogHelper.showMessageDialog(SignupActivity.this, "Login Failed. Please try again later...");
													}
												});
												
											}
											
											
										}
										catch(Exception ex)
										{
											
											ex.printStackTrace();
											
											handler.post(new Runnable() {
												@Override
												public void run() {
													
													if(progressDialog != null){
														progressDialog.dismiss();
													}
													
													DialogHelper.showMessageDialog(SignupActivity.this, "Login Failed. Please try again later...");
												}
											});
											
										}
										
										
										
									}
								}).start();

							} catch (Exception ex) {

								// Any JSON error while reading the profile ends here; the progress
								// dialog is closed and a generic failure message is shown on the
								// main thread.
								Log.e("ERROR", ex.toString());

								ex.printStackTrace();

								Log.w("FACEBOOK", "BIG ERROR");

								handler.post(new Runnable() {

									@Override
									public void run() {

										if(progressDialog != null){
											progressDialog.dismiss();
										}
										
										DialogHelper.showMessageDialog(SignupActivity.this, "Login Failed. Please try again later...");

									}
								});

							}
						}
					});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,email,gender,birthday,picture");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				Log.v("LoginActivity", "cancelled");
			}

			@Override
			public void onError(FacebookException error) {
			}
		};


		// The requested read permissions decide which of the Graph fields above the response can
		// contain.
		loginButton.setReadPermissions(Arrays.asList(
				"public_profile", "email", "user_birthday", "user_friends"));

		// This registration only works because onActivityResult forwards login results to
		// callbackManager.
		loginButton.registerCallback(this.callbackManager, this.loginCallback);
		
		
		
		usernameField = (EditText)findViewById(R.id.txtsignupusername);
		passwordField = (EditText)findViewById(R.id.txtregpassword);
		emailField = (EditText)findViewById(R.id.txtemail);
		birthdateField = (EditText)findViewById(R.id.txtbirthdate);
		
		genderGroup = (RadioGroup)findViewById(R.id.radiosex);
	
		
		
		birthdateField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						
						birthYear = year;
						birthMonth = monthOfYear;
						birthDay = dayOfMonth;
						
						// Shows the month one-based and leaves a trailing space; for example,
						// March 5 1990 displays as "1990-3-5 ". The sign-up request later strips
						// that whitespace.
						birthdateField.setText(birthYear + "-" + (birthMonth + 1) + "-" + birthDay + " ");
						
					}
				};
				
				// The picker always opens on 1 January 1980, not on a date chosen earlier.
				DatePickerDialog datePicker= new DatePickerDialog(SignupActivity.this, listener, 1980, Calendar.JANUARY, 1);
				datePicker.show();
				
			}
		});

		signupButton = (Button)findViewById(R.id.btnsignup);
		signupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// validateInput also fills username, password, email, birthdate and
				// selectedGenderButton, which the code below relies on.
				if(validateInput())
				{
					
					progressDialog = DialogHelper.showProcessingDialog(SignupActivity.this, "Signing up...");
					progressDialog.setCancelable(true);
					
					// Any checked button whose label is not exactly "Male" is sent as "f".
					if(selectedGenderButton.getText().toString().equals("Male"))
						sexCode = "m";
					else
						sexCode = "f";
					
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							
							try{
								// the password goes in the request body, not in the URL
								ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
								// The password is sent as the "comm" body parameter, while the
								// other fields go in the query string, each passed through
								// Uri.encode.
								params.add(new BasicNameValuePair("comm", password));
								String response = HttpHelper.postRequest(AppConfig.baseUrl + "JSON/insertMember.php" +
										"?username=" + Uri.encode(username) + 
										"&email=" + Uri.encode(email) + 
										"&bdate=" + Uri.encode(birthdate.replaceAll("\\s","")) + 
										"&sx=" + Uri.encode(sexCode) + 
										"&version=" + Uri.encode(AppConfig.appVersion) +
										"&device=android_phone", params);
								
								progressDialog.dismiss();
								
								Log.d("RESPONSE", response);
								
								resultMessage = "";
								
								String processedResponse = response.replaceAll("\\s","");
								
								// A non-numeric reply throws NumberFormatException here, which
								// leads to the "Unable to connect" message in the catch block.
								long memberNumber = Long.parseLong(processedResponse);
								
								// A positive number is the new member id, for example "1234" gives
								// 1234, and becomes the memberId passed to the subscription task.
								if(memberNumber > 0){
									
									//Subscribe as free member
									CurrencyManager.refreshAccountBalance(processedResponse);
									// The AsyncTask is started from the main thread through the
									// handler rather than from this worker thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											new SignupRequestTask("free", "-1", "0", processedResponse).execute();
										}
									});
									
									
									resultMessage = "signup successfull.";
								}
								
								else if (processedResponse.equals("-1")){
									// -1, -2 and -3 are the duplicate-account codes. Any other
									// value of zero or below matches no branch, leaves
									// resultMessage empty, and shows an empty dialog.
									resultMessage = "username and email exists.";
								}
								else if (processedResponse.equals("-2")){
									resultMessage = "username exists.";
								}
								else if (processedResponse.equals("-3")){
									resultMessage = "email exists.";
								}
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										
										DialogHelper.showMessageDialog(SignupActivity.this, resultMessage);
										
										// Navigation depends on the exact success text set above,
										// so changing that string also changes whether
										// LoginActivity opens.
										if(resultMessage.equals("signup successfull."))
										{
											Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
											startActivity(intent);
										}
										
									}
								});
								
								
							}
							catch(Exception ex){
								
								progressDialog.dismiss();
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										
										DialogHelper.showMessageDialog(SignupActivity.this, "Unable to connect to server. Please try again later...");
										
									}
								});
								
								ex.printStackTrace();
							} 
							
						}
					}).start();
				}
				else{
					
					DialogHelper.showMessageDialog(SignupActivity.this, validationError);
					
				}
				
			}
			
		});
		

	
	}
	
	/**
	 * Checks the fields in a fixed order and reports only the first failure: username, email,
	 * password, birthdate, then gender.
	 */
	private boolean validateInput(){
		
		boolean isValid = false;
		
		//validate input
		username = usernameField.getText().toString();
		password = passwordField.getText().toString();
		email = emailField.getText().toString();
		birthdate = birthdateField.getText().toString();
		// When no radio button is checked, getCheckedRadioButtonId returns -1, and the lookup
		// gives null, which triggers the gender message.
		selectedGenderButton = (RadioButton)findViewById(genderGroup.getCheckedRadioButtonId());
		
		// Usernames need 5 to 25 lowercase letters, digits, '.', '_' or '-'; for example, "abc"
		// fails on length and "Alice1" fails on the capital letter.
		Pattern patternUsername = Pattern.compile("^[a-z0-9._-]{5,25}$");
		// Passwords allow letters of either case, digits, '.' and '-', but not '_', with 5 to 25
		// characters.
		Pattern patternPassword = Pattern.compile("^[A-Za-z0-9.-]{5,25}$");
		
		if(username.equals(""))
		{
			validationError = "Please enter username.";
		}
		else if(!patternUsername.matcher(username).matches())
		{
			validationError = "username should be between 5 to 25  lowercase letters, numbers and only '.'  ,  '-' and '_' characters allowed.";
		}
		else if(email.equals(""))
		{
			validationError = "Please enter email.";
		}
	    else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
	    	validationError = "Please enter a valid email.";
	    }
		
		else if(password.equals(""))
		{
			validationError = "Please enter password.";
		}
		else if(!patternPassword.matcher(password).matches())
		{
			validationError = "password should be between 5 to 25 characters long, and only '.' '-' and numbers allowed.";
		}
		
		else if(birthdate.equals(""))
		{
			validationError = "Please enter birthdate.";
		}
		else if(selectedGenderButton == null)
		{
			validationError = "Please choose your gender.";
		}
		else
			isValid = true;
		
		
		
		return isValid;
		
	}
	
	
	
	/**
	 * Dismisses the progress dialog and opens MainActivity as a fresh task, so Back cannot return
	 * to the sign-up screen.
	 */
	private void goToMainActivity() {

		handler.post(new Runnable() {
			@Override
			public void run() {
				
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				
				Intent intent = new Intent(SignupActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(intent);
			}
		});

		
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("LOGIN", "ACK TO ACTIVITY RESULT");
		// Passes the Facebook login activity's result to callbackManager, which then calls the
		// registered loginCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() { 

		// Back does not simply finish this screen; it restarts FirstPageActivity in a cleared
		// task.
		Intent intent = new Intent(SignupActivity.this, FirstPageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the trackers started in onCreate.
		accessTokenTracker.stopTracking();
		profileTracker.stopTracking();
	}


	/**
	 * Subscribes a form-registered member off the main thread, using the plan, discount, months
	 * and member id given to the constructor.
	 */
	private class SignupRequestTask extends AsyncTask<String, String, String>{

		String planType;
		String discountId;
		String monthsPaid;

		String memberId;

		public SignupRequestTask(String planType, String discountId, String monthsPaid, String memberId){
			this.planType = planType;
			this.discountId = discountId;
			this.monthsPaid = monthsPaid;
			this.memberId = memberId;
		}

		@Override
		protected String doInBackground(String... params) {

			// An empty string is passed where the Facebook path passes "-1".
			String subscriptionResponse = Subscription.subscribeMember(SignupActivity.this, planType, discountId, monthsPaid, "", memberId);

			
			return subscriptionResponse;
		}

		protected void onRequestResult(String result){


		}

		@Override
		protected void onPostExecute(String result) {
			// Passes the subscription reply to onRequestResult on the main thread.
			onRequestResult(result);
		}
	}
	
	/**
	 * This initial callback is only for logging, and onCreate reassigns the field before
	 * registering it.
	 */
	private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			Log.v("LOGGING TOP", "LOGGING TOP");
		}

		@Override
		public void onCancel() {
			Log.v("LOGGING TOP", "CANCEL");
		}

		@Override
		public void onError(FacebookException error) {
			Log.v("LOGGING TOP", error.toString());
		}

	};

}
