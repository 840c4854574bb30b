/*
 * Shows the signed-in member's profile and subscription details and lets them edit the profile,
 * change the password and toggle auto-renewal. onCreateView binds the views. For Facebook sessions
 * it fills them from UserSession and Subscription; otherwise LoadProfileTask fetches the profile
 * in the background and showProfile fills the fields on the UI thread. The edit and password
 * dialogs validate their input, open the shared progressDialog and start EditProfileTask or
 * ChangePasswordTask. Those tasks' UI-thread handlers dismiss progressDialog and, on success, the
 * dialog stored in editDialog or passwordDialog.
 */
package com.example.ztherest.account;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MainActivity;
import com.example.ztherest.MediaHolder;
import com.example.ztherest.PrefsHelper;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.util.LoadRetry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProfileFragment extends Fragment{
	
	/**
	 * Bound in onCreateView; showProfile writes the string fields, and the edit dialog reads them
	 * to prefill its inputs.
	 */
	public TextView usernameText, emailText, sexText, birthDateText, subscribeDateText, expiryDateText, subscriptionTypeText;
	public Switch autoRenewSwitch;
	public ImageButton editButton, changePasswordButton;
	public String username="", email="", sex="", birthDate="", subscribeDate="", expiryDate="", subscriptionType="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view =inflater.inflate(R.layout.fragment_profile, null);
		
		usernameText=(TextView) view.findViewById(R.id.txtusername);
		emailText=(TextView) view.findViewById(R.id.txtemail);
		sexText=(TextView) view.findViewById(R.id.txtsex);
		birthDateText=(TextView) view.findViewById(R.id.txtbdate);
		subscribeDateText=(TextView) view.findViewById(R.id.txtsubdate);
		expiryDateText=(TextView) view.findViewById(R.id.txtexpdate);
		subscriptionTypeText=(TextView) view.findViewById(R.id.txtsubscriptiontype);
		autoRenewSwitch=(Switch) view.findViewById(R.id.autorenewswitch);
		editButton=(ImageButton) view.findViewById(R.id.btnedit);
		changePasswordButton=(ImageButton) view.findViewById(R.id.imgchangepassword);
		
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showEditProfileDialog();
			}
		
		});
		
		// Only the stored value "NO" unchecks the switch; any other value leaves the state set by
		// the layout.
		if(PrefsHelper.getString("SUBSNRENEW").equals("NO")){
			autoRenewSwitch.setChecked(false);
		}
		// AutoRenew holds the switch only while this view exists; onDestroyView clears it so
		// AutoRenew never keeps a destroyed view.
		AutoRenew.renewSwitch=autoRenewSwitch;
		autoRenewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A change made by the poll (flag raised) is not forwarded
				if(!AutoRenew.suppressRenewEvent){
					AutoRenew.setAutoRenew(isChecked);
				}
			}
		});
		
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showChangePasswordDialog();
			}
		});
		
		// Facebook sessions show cached session and subscription values, make no profile request,
		// and hide both edit buttons, so neither dialog can be opened.
		if(UserSession.loggedInFacebook){
			usernameText.setText(UserSession.username);
			emailText.setText(UserSession.email);
			birthDateText.setText(UserSession.fbBirthday);
			sexText.setText(UserSession.fbGender);
			subscriptionTypeText.setText(Subscription.subscriptionType.toUpperCase());
			subscribeDateText.setText(Subscription.subscriptionDate);
			// The server's all-zero date means no expiry and is shown as dashes; calling equals on
			// the literal also tolerates a null expiryDate.
			expiryDateText.setText("0000-00-00".equals(Subscription.expiryDate)?"----/--/--":Subscription.expiryDate);
			editButton.setVisibility(View.INVISIBLE);
			changePasswordButton.setVisibility(View.INVISIBLE);
		}else{
			new LoadProfileTask().execute();
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AutoRenew.renewSwitch=null;
	}
	
	private void showEditProfileDialog() {
		// Kept in a field so EditProfileTask can dismiss it after a successful update.
		editDialog = new Dialog(getActivity());
		editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		editDialog.setContentView(R.layout.editprofile_dialog);
		// Lowercase letters, digits, dots and hyphens, 2 to 25 characters: "ab.c-1" passes, while
		// "Ab" (uppercase) and "a" (too short) fail.
		final Pattern userNamePattern = Pattern.compile("^[a-z0-9.-]{2,25}$");
		final EditText editUsername = (EditText)editDialog.findViewById(R.id.editusername);
		final EditText editEmail = (EditText)editDialog.findViewById(R.id.editemail);
		final EditText editBirthDate=(EditText) editDialog.findViewById(R.id.editbdate);
		final RadioGroup radioGroup=(RadioGroup) editDialog.findViewById(R.id.radiosex);
		// Only "m" selects male; anything else, including the empty string before the profile has
		// loaded, selects female.
		if(sex.equals("m")){
			radioGroup.check(R.id.radiomale);
		}else{
			radioGroup.check(R.id.radiofemale);
		}
		editUsername.setText(username);
		editEmail.setText(email);
		editBirthDate.setText(birthDate);
		editBirthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DatePickerDialog.OnDateSetListener dateListener=new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						pickedYear = year;
						// DatePicker months are zero-based, so picking 7 May 1990 gives month 4,
						// written as "1990-05-07 " with a trailing space that the OK handler
						// strips.
						pickedMonth = 1+month;
						pickedDay = day;
						String monthString = pickedMonth < 10 ? "0"+pickedMonth : pickedMonth+"";
						String dayString = pickedDay < 10 ? "0"+pickedDay : pickedDay+"";
						editBirthDate.setText(pickedYear + "-" + monthString + "-" + dayString + " ");
					}
				};
			    @SuppressWarnings("deprecation")
				DatePickerDialog datePicker=new DatePickerDialog(getActivity(),dateListener,1980,Calendar.JANUARY,1);
				datePicker.show();
			}
		});
		
		Button buttonOk = (Button)editDialog.findViewById(R.id.btnok);
		Button buttonCancel = (Button)editDialog.findViewById(R.id.btncancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editDialog.dismiss();
			}
		});
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String uname = editUsername.getText().toString();
				String eMail = editEmail.getText().toString();
				// Removes all whitespace, including the trailing space the date listener appends.
				String bDate = editBirthDate.getText().toString().replaceAll("\\s", "");
				RadioButton radioButton=(RadioButton) editDialog.findViewById(radioGroup.getCheckedRadioButtonId());
				// Sex is derived from the checked button's label, so only a label of exactly
				// "Male" sends "m".
				String sex=radioButton.getText().toString().equals("Male")?"m":"f";
				String errorMsg = "";
				// Checks run in order and the first failure is reported; the birth date is not
				// validated and may be sent empty.
				if(uname.equals("")){
					errorMsg="Please enter username.";
				}else if(!userNamePattern.matcher(uname).matches()){
					errorMsg="username should be between 2 to 25 characters long, all lowercase letters and numbers allowed.";
				}else if(eMail.equals("")){
					errorMsg="Please enter email.";
				}else if(!android.util.Patterns.EMAIL_ADDRESS.matcher(eMail).matches()){
					errorMsg = "Please enter a valid email.";
				}
				if(errorMsg.equals(""))	{
					// Stored in the shared field so the task's result handler can dismiss it.
					progressDialog = DialogHelper.showProcessingDialog(getActivity(), "Editing Profile...");
					new EditProfileTask(uname,eMail,bDate,sex).execute();
				}else{
					DialogHelper.showMessageDialog(getActivity(), errorMsg);
				}	
			}
		});
	    editDialog.show();
	  }
	
	private void showChangePasswordDialog() {
		// Kept in a field so ChangePasswordTask can close it after a successful change.
		passwordDialog = new Dialog(getActivity());
		passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setContentView(R.layout.changepassword);
		
		// Letters of either case, digits, dots and hyphens, 5 to 25 characters; the old password
		// is only checked for being non-empty.
		final Pattern passwordPattern = Pattern.compile("^[A-Za-z0-9.-]{5,25}$");
		final EditText editOldPassword = (EditText)passwordDialog.findViewById(R.id.editoldpassword);
		final EditText editNewPassword = (EditText)passwordDialog.findViewById(R.id.editnewpassword);
		
		Button buttonOk = (Button)passwordDialog.findViewById(R.id.btnok);
		Button buttonCancel = (Button)passwordDialog.findViewById(R.id.btncancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				passwordDialog.dismiss();
			}
		});
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String errorMsg="";
				String oldpassword = editOldPassword.getText().toString();
				String newPassword = editNewPassword.getText().toString();
				if (oldpassword.equals("")) {
                    errorMsg = "Please enter Old password.";
                } else if (!passwordPattern.matcher(newPassword).matches()) {
                    errorMsg = "New password should be between 5 to 25 characters long, all letters and numbers allowed. but not special characters";
                } else if (newPassword.equals("")) {
                    errorMsg = "Please Enter New Password.";
                }
				if(errorMsg.equals("")){
					progressDialog = DialogHelper.showProcessingDialog(getActivity(), "Changing Password...");
					new ChangePasswordTask(oldpassword, newPassword).execute();
				}else{
					DialogHelper.showMessageDialog(getActivity(), errorMsg);
				}
			}
		});
		
		passwordDialog.show();
	}	
	
	// Encodes a value for use as a URL query parameter
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Runs with no parameters: the request runs off the UI thread and showProfile runs on it.
	 */
	private class LoadProfileTask extends AsyncTask<ArrayList<String>, Integer, ArrayList<String>>{

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			return requestProfileInfo(params);
		}

		@Override
		protected void onPostExecute(ArrayList<String> values) {
			showProfile(values);
		}
		
		protected ArrayList<String> requestProfileInfo(ArrayList<String>... params){
	        ArrayList<String> profileInfo = new ArrayList<String>();
	        // The member id travels in the query string, and no request body is sent.
	        String url = AppConfig.baseUrl+"JSON/getProfileInfo.php?memid="+UserSession.memberId;
			String jsonString = HttpHelper.postRequest(url, null);
	        // showProfile reads positions 0 to 6 in exactly this key order, so the two lists must
	        // stay aligned.
	        String[] keys = {"username", "email", "birth_date", "sex", "type", "subsn_date", "subsn_exp_date"};
	        // A null or empty response yields an empty list, which showProfile treats as a reason
	        // to retry.
	        if(jsonString!=null && !jsonString.equals("")){
				profileInfo=JsonUtils.splitAll(JsonUtils.parseJsonAttributes(jsonString, "Response", keys), "&");
			}
			return profileInfo;
		}
		
		protected void showProfile(ArrayList<String> values){
			
			// Values are stored before display so that a later edit dialog is prefilled with what
			// the server returned.
			if(values!=null){
				if(values.size()>0){
					username = values.get(0);
					email = values.get(1);
					birthDate = values.get(2);
					sex = values.get(3);
					subscriptionType = values.get(4);
					subscribeDate = values.get(5);
					expiryDate = values.get(6);
					
					usernameText.setText(username);
					// These are static views of other screens; each is updated only while it
					// exists.
					if(MainActivity.accountNameView!=null){
						MainActivity.accountNameView.setText(username);
					}
					if(AccountFragment.nameView!=null){
						AccountFragment.nameView.setText(username.toUpperCase());
					}
					
					emailText.setText(email);
					birthDateText.setText(birthDate);
					if(sex.equals("m")){
						sexText.setText("Male");
					}else{
						sexText.setText("Female");
					}
					subscriptionTypeText.setText(subscriptionType.toUpperCase());
					subscribeDateText.setText(subscribeDate);
					if(expiryDate.equals("0000-00-00")){
						expiryDateText.setText("----/--/--");
					}else{
						expiryDateText.setText(expiryDate);
					}
					// Keeps the session in step with the server copy and persists it.
					UserSession.username=username;
					UserSession.email=email;
					UserSession.saveSession(MediaHolder.context);
				}else{
					// no profile yet: try again in a while, while the screen is still there
					LoadRetry.later(ProfileFragment.this, usernameText, new Runnable() {
						@Override
						public void run() {
							new LoadProfileTask().execute();
						}
					});
				}	
			}
		}
	}
	
	private class EditProfileTask extends AsyncTask<String, Integer, String>{
		/**
		 * Captured when OK is pressed; the varargs passed to execute are empty and ignored.
		 */
		private String uname,eMail,bDate,sex;
		
		private EditProfileTask(String uname, String eMail, String bDate, String sex) {
			super();
			this.uname = uname;
			this.eMail = eMail;
			this.bDate = bDate;
			this.sex = sex;
		}

		@Override
		protected String doInBackground(String... params) {
			return requestProfileUpdate(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleUpdateResult(result);
		}
		
		protected String requestProfileUpdate(String... params){
			// User-typed values are URL-encoded so characters such as & or spaces cannot break the
			// query; the member id is appended as is.
			String url = AppConfig.baseUrl+"JSON/editProfile.php?uname="+encodeParam(uname)+"&email="+encodeParam(eMail)+"&sex="+encodeParam(sex)+"&bdate="+encodeParam(bDate)+"&mem_id="+UserSession.memberId;
			String result = HttpHelper.postRequest(url, null);
			// Stripping whitespace lets a reply like " 1\n" match "1"; a null reply becomes "" and
			// falls through to the generic failure message.
			result=(result!=null)?result.replaceAll("\\s", ""):"";
			return result;
		}
		
		protected void handleUpdateResult(String result){
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Reply codes: 1 means updated, -1 username taken, -2 email taken; anything else is a
			// failure.
			if (result.equals("1")) {
				// The session is updated from the submitted values before the reload confirms them
				// from the server.
				UserSession.username=uname;
				UserSession.email=eMail;
				UserSession.saveSession(MediaHolder.context);
				DialogHelper.showMessageDialog(getActivity(), "Profile Successfully Edited!");
				if(editDialog!=null){
					editDialog.dismiss();
				}
				// Reloading refreshes every field and the other screens' name views with the
				// server's stored values.
				new LoadProfileTask().execute();
            } else if(result.equals("-1")){
            	DialogHelper.showMessageDialog(getActivity(), "The username you edited already exists. Please try another.!");
            } else if(result.equals("-2")){
            	DialogHelper.showMessageDialog(getActivity(), "The email you edited already exists. Please try another.!");
            } else {
            	DialogHelper.showMessageDialog(getActivity(), "Unable to Edit! Please try again...");
            }
		}
	}

	
	
	/**
	 * Carries both passwords in its own fields for the request body; the varargs passed to execute
	 * are unused.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Integer, String>{
		
		private String oldPassword, newPassword;
		
		

		private ChangePasswordTask(String oldPassword, String newPassword) {
			super();
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		protected String doInBackground(String... params) {
			return requestPasswordChange(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handlePasswordResult(result);
		}
		
		protected String requestPasswordChange(String... params){
			// the passwords go in the request body, not in the URL
			ArrayList<NameValuePair> passwords = new ArrayList<NameValuePair>();
			passwords.add(new BasicNameValuePair("oldpass", oldPassword));
			passwords.add(new BasicNameValuePair("newpass", newPassword));
			// Only the member id goes in the query string.
			String url = AppConfig.baseUrl+"JSON/changePassword.php?mem_id="+UserSession.memberId;
			String result = HttpHelper.postRequest(url, passwords);
			result=(result!=null)?result.replaceAll("\\s", ""):"";
			return result;
		}
		
		protected void handlePasswordResult(String result){
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Reply 1 means changed and -1 means the server rejected the old password; any other
			// value, including an empty reply, is a failure.
			if(result.equals("1")){
		        DialogHelper.showMessageDialog(getActivity(), "Password Successfully Changed!");
		        if (passwordDialog != null) {
					// On failure the dialog stays open so the user can correct the entries and
					// retry.
					passwordDialog.dismiss();
				}
			}else if (result.equals("-1")) {
					DialogHelper.showMessageDialog(getActivity(), "The Old Password do not exist.");
		    } else {
				DialogHelper.showMessageDialog(getActivity(), "Unable to Edit! Please try again...");
		    }
		}
	}
	
	/**
	 * Written by the date picker listener and used only to build the birth-date text.
	 */
	int pickedYear,pickedMonth,pickedDay;
	/**
	 * Null until the matching dialog is first shown; a later opening replaces the stored
	 * reference.
	 */
	protected Dialog editDialog, passwordDialog;
	/**
	 * Shared by both tasks; starting a second operation before the first finishes overwrites it,
	 * so only the newer dialog gets dismissed.
	 */
	Dialog progressDialog;
}
