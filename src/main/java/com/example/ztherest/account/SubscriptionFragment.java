/*
 * Runs the subscription screen. It loads the discount options and the price in two background
 * tasks, fills the spinner, and shows the discounted monthly price for the chosen option. The free
 * button asks for confirmation and then subscribes directly. The premium button opens a payment
 * dialog; a successful payment records the purchase locally, subscribes with the chosen discount
 * and months, and then refreshes the account balance. The fragment fields basePrice, months,
 * discountRate, selectedDiscountId and purchaseId are shared state, written by the spinner
 * listener and the tasks and read later by the payment and subscribe steps.
 */
package com.example.ztherest.account;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaHolder;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.util.LoadRetry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SubscriptionFragment extends Fragment{	
	
	Spinner spinner;	
	private Button freeButton;
	private Button premiumButton;
	private TextView priceText;
	private TextView currencyText;
	private TextView currencyFreeText;
	private TextView loadingText;	
	private Dialog processingDialog;
	private Dialog subscribingDialog;
	
	/**
	 * Stays "0.0" until showPrice stores the loaded price, so a discount selected before then
	 * computes a price of 0.
	 */
	private String basePrice="0.0";
	
	/**
	 * Parallel to discountIds and indexed by spinner position, both filled in showDiscounts; the
	 * spinner listener parses the months and percentage back out of these labels.
	 */
	String[] discountLabels;
	String[] discountIds;
	ArrayList<String> discounts= new ArrayList<String>();
	private LinearLayout subHolder;
	/**
	 * The discount as a fraction in text form, e.g. "0.1" for a 10% discount.
	 */
	private String discountRate="0";
	/**
	 * The month count from the selected label; showPaymentDialog multiplies the per-month price by
	 * it, and SubscribeTask sends it as the duration.
	 */
	private String months="1";
	/**
	 * Holds "-1" on the free path and the server's purchase id after a paid purchase;
	 * SubscribeTask reads it when it runs, not when it is created.
	 */
	private String purchaseId="0";
	
	/**
	 * Used as the discount id for a premium subscription if no spinner selection has happened yet.
	 */
	String selectedDiscountId="1";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
        View view =inflater.inflate(R.layout.fragment_subscription, null);		
        
        priceText=(TextView)view.findViewById(R.id.txtprice);           
        currencyText=(TextView)view.findViewById(R.id.txtcurrency);       
        currencyFreeText=(TextView)view.findViewById(R.id.txtcurrencyfree);       
        loadingText=(TextView)view.findViewById(R.id.txtsubloading);      
        freeButton=(Button)view.findViewById(R.id.btnsubscribefree);   
        subHolder=(LinearLayout)view.findViewById(R.id.linsubholder);
        premiumButton=(Button)view.findViewById(R.id.btnsubscribepremium);
        
    	// The loading text is sized to the whole display so it covers the content until showPrice
    	// hides it and shrinks it to zero.
    	loadingText.setVisibility(View.VISIBLE);

    	int width=this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
    	int height=this.getActivity().getWindowManager().getDefaultDisplay().getHeight();
    	loadingText.setWidth(width);
    	loadingText.setHeight(height);
    	    	
    	spinner = (Spinner) view.findViewById(R.id.spinner);
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {		
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		
    			// Example: the label "3 month (10.0% discount)" gives months "3". Splitting on
    			// "month" leaves " (10.0% discount)"; removing "% discount" and the brackets
    			// leaves " 10.0", which parseDouble accepts because it trims whitespace.
    			String discountInfo=discountLabels[pos];
    			months=discountInfo.split(" month ")[0];
    			String discountRateValue=discountInfo.split("month")[1].replaceAll("% discount", "").replaceAll("[\\\\[\\\\](){}]","");
    			
    			Log.d("VALSS", months);
    			Log.d("VALSS", discountRateValue);
    			
    			discountRate= String.valueOf(Double.parseDouble(discountRateValue)/100.0);
    			
    			// The id at the same index as the label, so selection and id stay paired.
    			selectedDiscountId=discountIds[pos];			
    			
    			String basePriceValue=basePrice;
    			
    			// Example: base price 20.00 at 10.0 gives a discount of 2.0, so the shown price is
    			// 18. The "##.##" pattern drops trailing zeros and keeps at most two decimals,
    			// e.g. 17.5.
    			double discountPrice=Double.parseDouble(basePriceValue)*(Double.parseDouble(discountRateValue)/100.0);
    			
    			// with a point whatever the device's language, as the premium button reads it back
    			priceText.setText(String.valueOf(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(basePriceValue)-discountPrice)));    			
    		}
    		
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	});
    	
    	freeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				// Compares against the plan type held in Subscription; only a non-free plan goes
				// on to confirmation.
				if(Subscription.subscriptionType.equals("free"))
				DialogHelper.showMessageDialog(SubscriptionFragment.this.getActivity(), "You already are using FREE subscription.");
				else{
					
					// Shown before the confirmation dialog opens. Cancel dismisses it; on OK,
					// SubscribeTask dismisses it when its result arrives.
					subscribingDialog=DialogHelper.showProcessingDialog(SubscriptionFragment.this.getActivity(), "Subscribing...");
					// Marks the free path as having no payment behind it.
					purchaseId="-1";
					//ask for confirmation
					final Dialog dialog= new Dialog(SubscriptionFragment.this.getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
					dialog.setContentView(R.layout.yesno_dialog);
					
					TextView messageView= (TextView) dialog.findViewById(R.id.txtmessage);
					
					String messageText="Are you sure to acitvate FREE subscription? The premium subscription will be terminated.";
					messageView.setText(messageText);
					
					Button okBtn=(Button) dialog.findViewById(R.id.btnok);					
					Button cancelBtn=(Button) dialog.findViewById(R.id.btncancel);
					
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {							 
							if(subscribingDialog!=null){
								subscribingDialog.dismiss();
							}
							dialog.dismiss();						
						}
					});
			    	
			        okBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//subscribe to the free plan
							new SubscribeTask("free","-1","0").execute(new String[0]);
							dialog.dismiss();
						}
					});			    	
			        dialog.show();					
				}					
			}        	
        });	
        
    	premiumButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				
				// Passes the discounted per-month price currently shown, so the payment uses the
				// latest spinner selection.
				showPaymentDialog(priceText.getText().toString());
			}        	
        });			
        
       	//load all discounts
        new DiscountLoadTask().execute(new ArrayList[0]);
        
    	//load price according to the current currency       
       	new PriceLoadTask(CurrencyManager.currency).execute(new String[0]);       	
  		
		return view;
    }	
		
	private void showPaymentDialog(String price){
		// Total charge, e.g. a per-month price of 18 over 3 months gives 54.0.
		final double amount=Double.parseDouble(price)*Double.parseDouble(months);
				 
        final Dialog dialog= new Dialog(this.getActivity());
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		dialog.setContentView(R.layout.payment_selector_layout);
		
		TextView priceTxtView= (TextView) dialog.findViewById(R.id.txtprice);
		priceTxtView.setText("Price: "+CurrencyManager.currencySign+" "+new DecimalFormat("##.##").format(amount));
		
		//=====buttons========//
		Button payZcardBtn=(Button) dialog.findViewById(R.id.btnpayzcard);					
		Button payPaypalBtn=(Button) dialog.findViewById(R.id.btnpaypal);		
		// Collapses the PayPal button and the message to zero height so the dialog shows only the
		// price and the PAY button.
		payPaypalBtn.getLayoutParams().height=0;		
		TextView messageView= (TextView) dialog.findViewById(R.id.txtmessage);
		messageView.getLayoutParams().height=0;
		payZcardBtn.setText("PAY");	
		LinearLayout paymentLayout=(LinearLayout) dialog.findViewById(R.id.linpayment);
		paymentLayout.getLayoutParams().height=LinearLayout.LayoutParams.WRAP_CONTENT;
		//=====================================

		//payment button click
		payZcardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The processing dialog stays open until onPurchaseResult dismisses it.
				processingDialog=DialogHelper.showProcessingDialog(SubscriptionFragment.this.getActivity(), "Processing the payment...");				
				new PaymentTask(amount,CurrencyManager.currency).execute(new String[0]);
				dialog.dismiss();
			}					
		});	
		//paypal button click
		payPaypalBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}					
		});	
		
		dialog.show();		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
    /**
     * Posts a purchase request for the total and currency given to it. The whitespace-stripped
     * reply is "0" for failure, "-1" for too little balance, or else the new purchase id.
     */
    private class PaymentTask extends AsyncTask<String, Void, String> {
    	
 		@Override
 		protected String doInBackground(String... params) {
 			return requestPurchase(params); 		
 		}
 	          
 		@Override
 		protected void onPostExecute(String result) 
 		{      
 			onPurchaseResult(result); 
 	    }
    	
        private double amount=0.0;
        private String currency="";
        
        private PaymentTask(double amount, String currency){
        	
        	this.amount=amount;
        	this.currency=currency;
        }    	
        
        protected String requestPurchase(String [] params){
        	
    		// The amount is written with String.valueOf, e.g. "54.0", together with the current
    		// exchange rate from CurrencyManager.
    		String url=AppConfig.baseUrl+"JSON/purchase.php?m_id="+UserSession.memberId+"&item_id=-1"+
    		"&item_type=subscription&purchased_by=zcard&proof_id=0"+"&currency="+currency+"&price="+
    				String.valueOf(amount)+"&exchange_rate="+CurrencyManager.currencyRate;
    			  		
    		String result=HttpHelper.postRequest(url,null);
    		// Whitespace is removed so the exact checks against "0" and "-1" match replies that
    		// carry line breaks or spaces.
    		result=(result!=null)?result.replaceAll("\\s",""):result;
    		return result;    		    		
        }
 
 		protected void onPurchaseResult(String result) {
 			
 			if(processingDialog!=null){
 				processingDialog.dismiss();
 			}
 			
 			if(result!=null){
 				Log.d("RESPONSE", result);
 				if(result.equals("0")){
 					DialogHelper.showMessageDialog(SubscriptionFragment.this.getActivity(), "Unable to process the payment. try again later.");
 				}
 				else if(result.equals("-1")){
 					DialogHelper.showMessageDialog(SubscriptionFragment.this.getActivity(), "You don't have enough balance to purchase this item. Please recharge your account.");
				  	
 				}
 				else{
 					// Stored in the fragment so that the SubscribeTask started below sends it with
 					// the subscription.
 					purchaseId= result;
 					//=======after successful payment=================
 					//update purchases table locally
 			    	ArrayList<NameValuePair> purchaseValues=new ArrayList<NameValuePair>();
 			    	purchaseValues.add(new BasicNameValuePair("item_id","-1"));
 			    	purchaseValues.add(new BasicNameValuePair("item_type","subscription"));    	
 			    	// Inserts a local purchase row with item_id "-1" and item_type "subscription"
 			    	// into the "purchase" table.
 			    	DatabaseManager.insertValues(purchaseValues, new String[]{"item_id","item_type"},"purchase");				  	
 			    	//request for subscribing
 			    	subscribingDialog=DialogHelper.showProcessingDialog(SubscriptionFragment.this.getActivity(), "Subscribing...");
 					// The discount id and months are read now, when the payment result arrives,
 					// from the current spinner selection.
 					new SubscribeTask("premium", selectedDiscountId, months).execute(new String[0]);				  						  					
 				}
 			}
 			else{
 				Log.d("RESPONSE", "NULL");
 				DialogHelper.showMessageDialog(SubscriptionFragment.this.getActivity(), "Unable to process the payment. try again later.");					
 			}
 	     }    	
    }	
	
	/**
	 * Fetches the subscription discounts and turns each row into a "rate%%months%%id" string.
	 * showDiscounts then builds the spinner labels and ids from these strings.
	 */
	private class DiscountLoadTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		public DiscountLoadTask(){			
		}
		
		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			return fetchDiscounts(params);
		}
	 
        @Override
        protected void onPostExecute(ArrayList<String> result) 
        {          					
        	showDiscounts(result);
        }	
        
        protected ArrayList<String> fetchDiscounts(ArrayList<String>[] params){
    		
    		String url=AppConfig.baseUrl+"JSON/getSubscriptionDiscount.php";
    		String attributes[]={"discount_rate","discount_month","sd_id"};    		    		
    		String result=HttpHelper.postRequest(url,null);    		    		
    		ArrayList<String> discountInfoList=new ArrayList<String>();
    		
    		// A null or empty reply yields an empty list, and showDiscounts then leaves the
    		// spinner without an adapter, which lets showPrice start another load later.
    		if(result!=null&&!result.equals("")){
    			ArrayList<String> rows=JsonUtils.parseJsonAttributes(result, "Response", attributes);    			
    			rows=JsonUtils.splitAll(rows, "&");

    			ArrayList<ArrayList<NameValuePair>> infoMatrix=DatabaseManager.splitIntoRows(rows,attributes);	
    			
    	    	for(int i=0;i<infoMatrix.size();i++){
    	    		
    	    		ArrayList<NameValuePair> infoRow= infoMatrix.get(i);    	    		
    	    		// An empty row ends the loop, returning only the entries collected before it.
    	    		if(infoRow.size()==0){
    	    			return discountInfoList;
    	    		}    	    		
    	    		// The field order follows attributes: rate, month, id. Example: "0.1%%3%%2".
    	    		String discountInfo=infoRow.get(0).getValue()+"%%"+infoRow.get(1).getValue()+"%%"+infoRow.get(2).getValue();    	    		
    	    		discountInfoList.add(discountInfo);
    	    	}
    		}
    		return discountInfoList;
    	}	
        
        protected void showDiscounts(ArrayList<String> discountList){    		

        	if(discountList.size()>0){
        	  	//=====fill the spinner---------
            	discountLabels=new String[discountList.size()];
            	discountIds=new String[discountList.size()];
            	    	
            	int i=0;
            	for(String discountInfo:discountList){
            		
            		String values[]=discountInfo.split("%%");
            		
            		// Example: "0.1%%3%%2" gives the label "3 month (10.0% discount)" and id "2".
            		// The spinner listener parses this exact wording, so both must change
            		// together.
            		discountLabels[i]=values[1]+" month ("+(Double.parseDouble(values[0])*100.0)+"% discount)";
            		discountIds[i]=values[2];
            		i++;	
            	}    	
            	if(discountLabels!=null){
            		spinner.setAdapter(new SubscriptionAdapter(MediaHolder.context,R.layout.list_spinner,discountLabels));
            	}
        	}        	
    	}		
	}
	
	/**
	 * Fetches the currency sign and subscription price for the given currency. The result is
	 * "sign%%price", or "0" when the request or the parse yields nothing.
	 */
	private class PriceLoadTask extends AsyncTask<String, Void, String> {

		private String currency="";
		public PriceLoadTask(String currency){
			this.currency=currency;
		}
		
		@Override
		protected String doInBackground(String... params) {
			return fetchPrice(params);
		}
	 
        @Override
        protected void onPostExecute(String result) 
        {          		        	
        	showPrice(result);        	        	
        }	
        
        protected String fetchPrice(String [] params){
    		
    		String url=AppConfig.baseUrl+"JSON/getSubscriptionPrice.php"+"?currency="+currency;
    		String attributes[]={"sign","price"};    		    		
    		String result=HttpHelper.postRequest(url,null);    		    		
    		
    		if(result!=null&&!result.equals("")){
    			ArrayList<String> rows=JsonUtils.parseJsonAttributes(result, "Response", attributes);    			
    			rows=JsonUtils.splitAll(rows, "&");

    			ArrayList<ArrayList<NameValuePair>> infoMatrix=DatabaseManager.splitIntoRows(rows,attributes);	
    			
    	    	// Returns from the first row, so any later rows are ignored.
    	    	for(int i=0;i<infoMatrix.size();i++){
    	    		ArrayList<NameValuePair> infoRow= infoMatrix.get(i);    	    		
    	    		if(infoRow.size()==0){
    	    			return "0";
    	    		}    	    		
    	    		String currencyInfo=infoRow.get(0).getValue()+"%%"+infoRow.get(1).getValue();
    	    		return currencyInfo;
    	    	}
    		} 
    		return "0";
    	}	
        
        protected void showPrice(String result){

			if(result!=null){
				Log.d("RESPONSE", result);
				// On "0" the failure message stays over the screen, and LoadRetry schedules both
				// loads again.
				if(result.equals("0")){
    	    		loadingText.setText("Unable to load Subscriptions! Check Your Internet Connection...");
    	    							
    	    		// try again in a while, while the screen is still there
    	    		LoadRetry.later(SubscriptionFragment.this, loadingText, new Runnable() {
    	    			@Override
    	    			public void run() {
    	    				//load all discounts
    	    				new DiscountLoadTask().execute(new ArrayList[0]);
    	    	   
    	    				//load price according to the current currency       
    	    				new PriceLoadTask(CurrencyManager.currency).execute(new String[0]);
    	    			}
    	    		});
				}
				else{
					String[] currencyInfo=result.split("%%");		
					
					if(currencyInfo!=null){
						//if the value has no decimal point, put .00 at the end
						if(!currencyInfo[1].contains(".")){
							currencyInfo[1]=currencyInfo[1]+".00";
						}
		        		priceText.setText(currencyInfo[1]);	
		        		
		        		// Must be set before the listener is called again below, because the
		        		// listener computes the discount from basePrice.
		        		basePrice=currencyInfo[1];
		        		// a discount chosen before the price came applies to it now
		        		if(spinner.getAdapter()!=null){
		        			// Calls the listener directly with the current position, recomputing
		        			// the shown price from the new base price.
		        			spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), spinner.getSelectedItemPosition(), spinner.getSelectedItemId());
		        		}
		        		
		        		currencyText.setText(currencyInfo[0]);
		        		currencyFreeText.setText(currencyInfo[0]);
		        		
    	    			// Hides the overlay, shrinks it to zero, and lets the subscription holder
    	    			// fill the screen.
    	    			loadingText.setVisibility(View.INVISIBLE);
    	    			
		    	    	loadingText.setWidth(0);
		    	    	loadingText.setHeight(0);
		    	    	
		    	    	LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);    	    	
		    	    	subHolder.setLayoutParams(params);		
		        		//if the discounts are not loaded, load now
		            	if(spinner.getAdapter()==null){
		                    new DiscountLoadTask().execute(new ArrayList[0]);
		            	}
					}
					else{
						loadingText.setText("Unable to load Subscriptions! Check Your Internet Connection...");
    	    							
	    	    		//load all discounts
	    	    	    new DiscountLoadTask().execute(new ArrayList[0]);
	    	    	   
	    	    		//load price according to the current currency       
	    	    	   	new PriceLoadTask(CurrencyManager.currency).execute(new String[0]);
					}
				}
			}			  			
        }		
	}
	
	/**
	 * Builds every spinner row, closed or in the drop-down, from list_spinner, setting the text to
	 * the label at that position in discountLabels.
	 */
	public class SubscriptionAdapter extends ArrayAdapter<String> {

		public SubscriptionAdapter(Context context, int textViewResourceId,String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {

			return inflateItemView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return inflateItemView(position, convertView, parent);
		}

		public View inflateItemView(final int position,View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = SubscriptionFragment.this.getActivity().getLayoutInflater();
			View listViewItem = inflater.inflate(R.layout.list_spinner, parent, false);

			TextView itemView = (TextView) listViewItem.findViewById(R.id.txtname);						
			itemView.setText(discountLabels[position]);
						
			return listViewItem;
		}
	}
	
	/**
	 * Posts a new balance entry for the member with CurrencyManager's ipNumber and ipType, then
	 * fetches the account balance with whitespace stripped. showBalance writes it into
	 * AccountFragment's balance view.
	 */
	private class BalanceTask extends AsyncTask<String, Void, String> {
	 
        @Override
        protected String doInBackground(String... params) {    		
    		//load balance
			//enter a new balance entry in api and show the current amount
			String url="";
			//insert new balance entry into the account
			url=AppConfig.baseUrl+"JSON/newAccBalance.php"+"?memid="+UserSession.memberId+
							"&ipnum="+CurrencyManager.ipNumber+"&iptype="+CurrencyManager.ipType;
			
			// The reply to the new-entry request is not read; only the second request's reply is
			// returned.
			HttpHelper.postRequest(url,null);
				
			url=AppConfig.baseUrl+"JSON/account_balance.php"+"?mem_id="+UserSession.memberId;
			//load account balance
			String balance=HttpHelper.postRequest(url,null);
			
			balance=(balance!=null)?balance.replaceAll("\\s",""):balance;
		
			return balance;
        }	        
         
        protected void showBalance(String balance){
			if(balance!=null){
				// A reply of "-1" leaves the balance view unchanged.
				if(!balance.equals("-1")){
			    	Log.d("RESPONSE", balance);
			    	
			    	try{
				    	// An integral value gets ".00" appended, e.g. "15" becomes "15.00"; a
				    	// value that cannot be parsed is kept as it is.
				    	if(Float.parseFloat(balance)%1==0){
				    		balance=balance+".00";
				    	}
			    	}
					catch(Exception e){
						
					}
				    		
			    	String currentAmount="";			    
    			
    				// Converts the balance when the display currency differs from the account
    				// currency, e.g. 15 at rate 1.5 shows 22.5.
    				if(!CurrencyManager.currency.equals(CurrencyManager.accountCurrency)){
    					  double amount=Double.parseDouble(balance)*CurrencyManager.currencyRate;
    					  currentAmount=new DecimalFormat("##.##").format(amount);
    				}
    				else{
    					double amount=Double.parseDouble(balance);
    					currentAmount=new DecimalFormat("##.##").format(amount);	
    				}
    				// The static view is set only while it is non-null.
    				if(AccountFragment.balanceView!=null){
    					AccountFragment.balanceView.setText(CurrencyManager.currencySign+currentAmount);
    				}
				}
			}
			else{
				Log.d("RESPONSE", "NULL");
			}
        }
        
		@Override
		protected void onPostExecute(String result) {

			showBalance(result);
		}
	}	
	
    /**
     * Calls Subscription.subscribe in the background with the plan, discount id, duration and the
     * fragment's purchaseId at that moment. A result of "1" means success and starts a balance
     * refresh.
     */
    private class SubscribeTask extends AsyncTask<String, Void, String> {

		String planType="";
		String discountId="";
		String duration="";
		
        public SubscribeTask(String planType, String discountId, String duration) {
        	this.planType=planType;
        	this.discountId=discountId;
        	this.duration=duration;
        }
        
        @Override
        protected String doInBackground(String... params) {        		
        	return requestSubscribe(params);        	
        }	        
         
        protected void showSubscribeResult(String result){
        	
        	// Dismisses the "Subscribing..." dialog opened by either the free or the premium path.
        	if(subscribingDialog!=null){
        		subscribingDialog.dismiss();
        	}    		    	   
						
       	   	Log.d("SUBSN MESSAGE", result);				
			
			// Only the exact reply "1" counts as success; any other value shows the retry message.
			if(result.equals("1")){				 
		    	new BalanceTask().execute(new String[0]);	
				String message="Subscription successful! you are now using "+planType.toUpperCase()+" subscription.";
				DialogHelper.showMessageDialog(SubscriptionFragment.this.getActivity(), message);				
			}
			else{
				DialogHelper.showMessageDialog(SubscriptionFragment.this.getActivity(), "Unable to subscribe! please try again...");
			}
        }
        
        protected String requestSubscribe(String [] params){
        	
        	String result = Subscription.subscribe(SubscriptionFragment.this.getActivity(),planType, discountId, duration,purchaseId);
        	
        	return result;
        }

		@Override
		protected void onPostExecute(String result) {

			showSubscribeResult(result);
		}
	}
}
