/*
 * Builds the account screen, which shows the user's name, picture and a balance kept fresh by
 * polling, and offers account charging and logout. Each view creation starts a thread that posts a
 * new BalanceTask to the UI handler every five seconds. It stops once the static `destroyed` flag
 * is set or `balanceView` points at a newer view. Charging by card passes the typed number through
 * the `cardNumber` field to AddCardTask, whose reply is parsed on the UI thread and followed by a
 * balance refresh. Logout notifies the server, clears the Facebook login if one is active, saves
 * the session flags and returns to FirstPageActivity.
 */
package com.example.ztherest.account;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.CircleImageView;
import com.example.ztherest.FirstPageActivity;
import com.example.ztherest.FragmentSwitcher;
import com.example.ztherest.MediaHolder;
import com.example.ztherest.TitleHelper;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.ImageLoader;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.util.LoadRetry;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class AccountFragment extends Fragment {
    /**
     * This instance's balance label, which is the only view showBalance writes.
     */
    TextView balanceText;
    /**
     * Static and volatile so the polling thread sees each new account view's label. A thread whose
     * captured label no longer matches exits, leaving one live poll loop per current view.
     */
    public static volatile TextView balanceView;
    public static TextView nameView;
    /**
     * Set when a card submission starts and dismissed by showResult. A second submission replaces
     * the reference.
     */
    Dialog progressDialog;
    CircleImageView faceView;
    /**
     * Shared by every instance: onDestroyView sets it and onCreateView clears it. Any loop still
     * running when a view is destroyed stops at its next check, at most one five-second sleep
     * later.
     */
    public static volatile Boolean destroyed = false;
    /**
     * Hands the typed card number from the dialog's OK handler to AddCardTask's background thread.
     * The empty string means nothing was entered.
     */
    String cardNumber="";

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
        destroyed = true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK is initialised before the logout handler uses AccessToken, GraphRequest and
        // LoginManager.
        FacebookSdk.sdkInitialize(getActivity());
        View view = inflater.inflate(R.layout.fragment_account, null);
        ImageButton logoutBtn = (ImageButton) view.findViewById(R.id.btnlogout);
        ImageButton addCardBtn = (ImageButton) view.findViewById(R.id.btnaddcard);
        balanceText = (TextView) view.findViewById(R.id.txtaccbalance);
        // Publishing this label makes poll threads from earlier views see a different object and
        // end their loops.
        balanceView = balanceText;
        // Placeholder text shown until the first successful balance reply.
        balanceText.setText("- --.--");
        // Cleared again so the new loop runs even if an earlier onDestroyView set the flag.
        destroyed = false;

        // Refresh the balance every five seconds until the view is destroyed or a newer account
        // view has taken its place
        final TextView polledBalanceText = balanceText;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!destroyed && balanceView == polledBalanceText) {

                    // AsyncTask must be started from the UI thread, so each tick posts the start
                    // to the main handler instead of calling execute here.
                    MediaHolder.uiHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            // A fresh task starts every tick, even when the previous request has
                            // not finished.
                            new BalanceTask().execute();
                        }
                    });

                    try {
                        // A five-second interval. An interruption is only logged and the loop
                        // carries on.
                        Thread.sleep(5000);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();

        faceView = (CircleImageView) view.findViewById(R.id.imgface);
        // A picture is loaded only for Facebook sessions. Otherwise faceView keeps whatever the
        // layout gives it.
        if (UserSession.loggedInFacebook)
        {
            ImageLoader.loadImageWithPlaceholder(MediaHolder.context, faceView, R.drawable.account_face2, UserSession.fbPicture);
        }


        TextView nameText = (TextView) view.findViewById(R.id.txtaccountname);
        nameView = nameText;
        TitleHelper.setTitle(getActivity(), "ACCOUNT");
        // UserSession.username must be non-null here, or toUpperCase throws.
        nameText.setText(UserSession.username.toUpperCase());
        addCardBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Dialog creditDialog = new Dialog(getActivity());
                creditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                creditDialog.setContentView(R.layout.payment_selector_layout);
                TextView priceText = (TextView) creditDialog.findViewById(R.id.txtprice);
                // The chooser layout's price label is reused here as a heading.
                priceText.setText("Charge Account");
                Button payZCardBtn = (Button) creditDialog.findViewById(R.id.btnpayzcard);
                Button payPaypalBtn = (Button) creditDialog.findViewById(R.id.btnpaypal);

                payZCardBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        showAddCardDialog();
                        creditDialog.dismiss();

                    }
                });

                payPaypalBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // The page address is creditUrl followed directly by the member ID; a
                        // member ID of 42 appends "42".
                        Intent browserIntent =
                                new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(AppConfig.creditUrl + UserSession.memberId));
                        startActivity(browserIntent);
                        creditDialog.dismiss();
                    }
                });

                creditDialog.show();
            }
        });


        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog messageDialog = new Dialog(getActivity());
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                messageDialog.setContentView(R.layout.yesno_dialog);
                TextView messageText = (TextView) messageDialog.findViewById(R.id.txtmessage);
                String message = "Are you sure you want to logout?                ";
                messageText.setText(message);

                Button okBtn = (Button) messageDialog.findViewById(R.id.btnok);
                Button cancelBtn = (Button) messageDialog.findViewById(R.id.btncancel);

                cancelBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });

                okBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        // The member ID is appended unencoded, and the URL is built before the
                        // thread starts.
                        final String url = AppConfig.baseUrl + "JSON/setOffline.php?memid=" + UserSession.memberId;
                        // off the main thread, where a network request throws
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // The reply is ignored, so logout continues without waiting for
                                // the server.
                                HttpHelper.postRequest(url, null);
                            }
                        }).start();

                        if (UserSession.loggedInFacebook)
                        {
                            // Revoke the app's Facebook permissions before logging out
                            GraphRequest revokePermission = new GraphRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    "/{user-id}/permissions/",
                                    null,
                                    HttpMethod.DELETE,
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                        if (response != null) {
                                         FacebookRequestError error = response.getError();
                                             if(error != null) {
                                                Log.e("ERROR", error.toString());
                                              }else {
                                                Log.v("REVOKING", "RETUNGING");
                                                         }
                                                }
                                        }
                                    });

                                    Log.d("ERROR", "Executing revoke permissions with graph path" + revokePermission.getGraphPath());
                                    // The DELETE runs in the background with the token captured
                                    // when the request was built. logOut then clears the local
                                    // login without waiting for the callback.
                                    revokePermission.executeAsync();
                                    LoginManager.getInstance().logOut();

                        }
                        // Both flags are set before saveSession so the persisted session records
                        // the logout.
                        UserSession.isSet=1;
                        UserSession.loggedOut = true;
                        UserSession.saveSession(getActivity());


                        // The shared player is released and set to null, so other code sees that
                        // no player exists.
                        if(MediaHolder.player!=null) {
                            MediaHolder.player.stop();
                            MediaHolder.player.release();
                            MediaHolder.player = null;
                        }

                        Intent i = new Intent(getActivity(), FirstPageActivity.class);
                        // CLEAR_TOP closes any activities above an existing FirstPageActivity in
                        // the task, and this activity is finished as well.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The dialog is dismissed before the activity finishes, so its window is
                        // not left attached to a finished activity.
                        messageDialog.dismiss();
                        getActivity().startActivity(i);
                        getActivity().finish();
                    }
                });

                messageDialog.show();
            }
        });

        // A new tab fragment replaces whatever is in R.id.lintab every time this view is created.
        AccountTabFragment tabFragment = new AccountTabFragment();
        FragmentSwitcher.replaceFragment(getActivity(), R.id.lintab, tabFragment);
        return view;
    }
    /**
     * Shows the card-number dialog. On OK it rejects only an exactly empty entry, so
     * whitespace-only input is sent. Otherwise it shows a progress dialog and starts AddCardTask.
     */
    private void showAddCardDialog() {
        final Dialog addCardDialog = new Dialog(getActivity());
        addCardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addCardDialog.setContentView(R.layout.add_card_dialog);

        final TextView cardNumberText = (TextView) addCardDialog.findViewById(R.id.txtcardnum);
        Button okBtn = (Button) addCardDialog.findViewById(R.id.btnok);
        Button cancelBtn = (Button) addCardDialog.findViewById(R.id.btncancel);

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addCardDialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stored in the field because AddCardTask reads it later on its worker thread.
                cardNumber = cardNumberText.getText().toString();

                if (cardNumber.equals(""))
                {
                    DialogHelper.showMessageDialog(getActivity(), "Please enter a valid card number.");
                } else {
                    progressDialog = DialogHelper.showProcessingDialog(getActivity(), "Processing...");
                    AddCardTask addCardTask = new AddCardTask();
                    addCardTask.execute();
                }
            }
        });

        addCardDialog.show();
    }
    /**
     * Sends the stored card number on a worker thread, then reports the outcome on the UI thread
     * through showResult.
     */
    private class AddCardTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return addCard(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected String addCard(String... params) {
            String encodedCardNumber;
            try {
                // Card number "12 34" is sent as "12+34". UTF-8 is a charset every Java platform
                // must support, so the raw-number fallback is not expected to run.
                encodedCardNumber = URLEncoder.encode(cardNumber, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedCardNumber = cardNumber;
            }
            String url = AppConfig.baseUrl + "JSON/addzcard.php?m_id=" + UserSession.memberId + "&cardnum=" + encodedCardNumber;
            String response = HttpHelper.postRequest(url, null);


            if (response != null) {
                // All whitespace is removed, including inner whitespace, so a reply of " 0\n"
                // compares equal to "0".
                response = response.replaceAll("\\s", "");
            }
            return response;
        }

        /**
         * Handles the reply codes. "0" means a used or unknown card, and "-1" or null means a
         * processing failure. Any other reply is split on "%%", where part 1 is the currency and
         * part 2 the amount.
         */
        protected void showResult(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message;
            if (result != null) {
                Log.d("RESPONSE", result);
                if (result.equals("0")) {
                    message = "The card is either used before or doesn't exist.";
                    DialogHelper.showMessageDialog(getActivity(), message);
                } else if (result.equals("-1")) {
                    message = "Unable to process the card. try again later.";
                    DialogHelper.showMessageDialog(getActivity(), message);
                } else {
                    // For "x%%USD%%25" the parts are ["x","USD","25"], giving the message
                    // "...amount is 25USD.". With fewer than three parts no message appears,
                    // though the progress dialog is already gone.
                    String[] cardParts = result.split("%%");
                    String amount;
                    String currency;
                    if (cardParts.length > 2) {
                        amount = cardParts[2];
                        currency = cardParts[1];
                        message = "Your account has been recharged successfully. the recharged amount is " + amount + currency + ".";
                        DialogHelper.showMessageDialog(getActivity(), message);
                        // A successful recharge triggers an immediate balance reload, without
                        // waiting for the next poll tick.
                        BalanceTask balanceTask = new BalanceTask();
                        balanceTask.execute();
                    }
                }
            } else {
                message = "Unable to process the card. try again later.";
                Log.d("RESPONSE", "NULL");
                DialogHelper.showMessageDialog(getActivity(), message);
            }
        }
    }
    /**
     * Fetches the balance on a worker thread and shows it, converted to the display currency when
     * needed, on the UI thread.
     */
    private class BalanceTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return loadBalance(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showBalance(result);
        }

        protected String loadBalance(String... params) {

            // The first request sends the IP number and type, and its reply is not read. The
            // balance request starts only after that call returns.
            String url = AppConfig.baseUrl + "JSON/newAccBalance.php?memid=" + UserSession.memberId + "&ipnum=" + CurrencyManager.ipNumber + "&iptype=" + CurrencyManager.ipType;
            HttpHelper.postRequest(url, null);
            url = AppConfig.baseUrl + "JSON/account_balance.php?mem_id=" + UserSession.memberId;
            String response = HttpHelper.postRequest(url, null);


            if (response != null) {
                // Whitespace is stripped so a reply such as "12.5\n" parses.
                response = response.replaceAll("\\s", "");
            }
            return response;
        }

        protected void showBalance(String result) {
            if (result != null) {
                // A "-1" reply leaves the displayed balance unchanged without any message.
                if (!result.equals("-1")) {
                    Log.d("RESPONSE", result);
                    String shownBalance = "";
                    try{
                        // The parse only validates the reply; a non-numeric reply returns early
                        // and keeps the current text.
                        Float.parseFloat(result);
                    } catch (Exception e) {
                        // not a balance: the one shown stays
                        return;
                    }
                    // Conversion applies when the display currency differs from the account
                    // currency. A balance of 10 with rate 1.5 shows as "15".
                    if (!CurrencyManager.currency.equals(CurrencyManager.accountCurrency)) {
                        double balance = Double.parseDouble(result);
                        double convertedBalance = balance * CurrencyManager.currencyRate;

                        // "##.##" keeps at most two decimals and drops trailing zeros, so 12.50
                        // becomes "12.5" and 7.0 becomes "7".
                        DecimalFormat df = new DecimalFormat("##.##");
                        shownBalance = df.format(convertedBalance);
                    } else {
                        double balance = Double.parseDouble(result);
                        DecimalFormat df = new DecimalFormat("##.##");
                        shownBalance = df.format(balance);
                    }
                    Log.d("RESPONSE FINA", shownBalance);
                    balanceText.setText(CurrencyManager.currencySign + shownBalance);
                }
            } else {
                Log.d("RESPONSE", "NULL");
                // try again in a while, while the screen is still there
                LoadRetry.later(AccountFragment.this, balanceText, new Runnable() {

                    @Override
                    public void run() {
                        // A new task is created for each retry because an AsyncTask instance can
                        // be executed only once.
                        BalanceTask balanceTask = new BalanceTask();
                        balanceTask.execute();
                    }
                });
            }
        }
    }
}
