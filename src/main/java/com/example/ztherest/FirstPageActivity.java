package com.example.ztherest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.app.zimare.R;
import com.example.ztherest.util.UserSession;

/**
 * The launcher: a member who has not logged out goes straight to the main screen, anyone else
 * chooses between logging in and signing up.
 */
public class FirstPageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserSession.loadSession(this);
		// Only a saved session with isSet 1 that is not logged out skips the choice.
		if(UserSession.isSet == 1 && !UserSession.loggedOut)
		{
			open(MainActivity.class);
			// Finished so that Back from the main screen does not come back to this choice.
			finish();
			return;
		}

		setContentView(R.layout.activity_first_page);
		findViewById(R.id.btnlogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(LoginActivity.class);
			}
		});
		findViewById(R.id.btnsignup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(SignupActivity.class);
			}
		});
	}

	private void open(Class<? extends Activity> activity) {
		startActivity(new Intent(this, activity));
	}
}
