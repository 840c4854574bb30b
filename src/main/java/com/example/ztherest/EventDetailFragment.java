/*
 * Shows one event's details from an ordered list of name-value pairs and lets the user buy tickets
 * for it. The list comes through the constructor and is also kept in the fragment arguments.
 * onCreateView reads it by position (0 id, 1 image path, 2 title, 3 host, 4 description, 5 and 6
 * start and end date, 7 currency, 8 price). The buy button checks the ticket count and shows a
 * dialog with the total. Its payment button starts PurchaseTask, which sends the order on a worker
 * thread and reports the server's reply in a message dialog.
 */
package com.example.ztherest;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.HttpHelper;
import com.example.currency.CurrencyManager;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.ImageLoader;
import com.example.ztherest.util.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;

public class EventDetailFragment extends android.support.v4.app.Fragment {
	
	private TextView titleView;
	private TextView dateView;
	private TextView descriptionView;
	private TextView hostView;
	private TextView priceView;
	private ImageView eventImage;
	private Button buyButton;
	private EditText ticketsInput;
	
	/**
	 * Read by index throughout, so it must hold at least nine pairs or get() throws
	 * IndexOutOfBoundsException.
	 */
	private ArrayList<NameValuePair> eventData;
	
	/**
	 * Set when payment starts so that showResult can dismiss it once the task returns.
	 */
	public Dialog progressDialog;
	
	private Handler handler;
	public static boolean isBuying=false;
	/**
	 * Static copies of the last shown event's id and title and of the last accepted ticket count;
	 * each new view of this fragment overwrites the first two.
	 */
	public static String eventId="";
	public static String eventTitle="";
	public static String  ticketCount="";
	
	/**
	 * The framework uses this no-argument constructor when it recreates the fragment; eventData is
	 * then null until onCreateView reads it back, and handler stays null.
	 */
	public EventDetailFragment(){
		
	}

	/**
	 * Storing the list in the arguments Bundle lets it outlive recreation; the cast in
	 * onCreateView relies on it being the ArrayList put here.
	 */
	public EventDetailFragment(ArrayList<NameValuePair> eventData){
		this.eventData=eventData;
		handler=new Handler();
		Bundle args=new Bundle();
		args.putSerializable("eventData", eventData);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view=inflater.inflate(R.layout.fragment_eventdetail, null);
		
		// made again by the framework (rotation, restore): the event comes back from the arguments
		if(eventData==null)
			eventData=(ArrayList<NameValuePair>) getArguments().getSerializable("eventData");
		
		TitleHelper.setTitle(getActivity(), "EVENT DETAIL");
		
		 Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(),
				 "font/HelveticaNeueLTStd-ThCn.otf");
		 
		
		  titleView=(TextView) view.findViewById(R.id.txttitle);
		  titleView.setTypeface(typeface);
		  dateView=(TextView) view.findViewById(R.id.txtdate);
		  dateView.setTypeface(typeface);
		  descriptionView=(TextView) view.findViewById(R.id.txtdescription);
		  descriptionView.setTypeface(typeface);
		  priceView=(TextView) view.findViewById(R.id.txtprice);
		  hostView=(TextView) view.findViewById(R.id.txthost);
		  hostView.setTypeface(typeface);

		 buyButton=(Button) view.findViewById(R.id.btnbuy);
		 ticketsInput=(EditText) view.findViewById(R.id.txttickets);
		 eventImage=(ImageView) view.findViewById(R.id.imgevent);
		
		// Index 2 is the title, shown upper-cased, while the static eventTitle keeps its original
		// case.
		titleView.setText(eventData.get(2).getValue().toUpperCase());
		
		eventTitle=eventData.get(2).getValue();
		eventId=eventData.get(0).getValue();
		
		
		String startDate="";
		String endDate="";
		
		// Both dates are expected as yyyy-MM-dd and rewritten as weekday, month name, two-digit
		// day and year. If either fails to parse, the catch shows both raw strings, so one bad
		// date also leaves the other unformatted.
		try{
			
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");  
			Date dateStartObject = inputFormat.parse(eventData.get(5).getValue());  
			Date dateEndObject= inputFormat.parse(eventData.get(6).getValue());  

			Format formatter = new SimpleDateFormat("EEEE MMMM dd, yyyy");  
			 startDate = formatter.format(dateStartObject);  
			 endDate = formatter.format(dateEndObject);  
		
			 
		}catch(Exception ex){
			startDate=eventData.get(5).getValue();
			endDate=eventData.get(6).getValue();
		}
		
		// Equal strings mean a one-day event and show a single date; otherwise the text becomes
		// From: start to: end.
		if(startDate.equals(endDate)){
			dateView.setText(startDate);
		}else{
			dateView.setText("From: "+startDate+" to: "+endDate);
		}
		
		descriptionView.setText(eventData.get(4).getValue());
		hostView.setText("By "+eventData.get(3).getValue());
		
		// The currency sign and price are the default text; the checks below may replace it.
		priceView.setText(CurrencyManager.currencySign+eventData.get(8).getValue());
		
		// Only the exact strings 0 and 0.0 mark an event as free and hide buying; a price written
		// as 0.00 goes on to the currency check.
		if(eventData.get(8).getValue().equals("0") || eventData.get(8).getValue().equals("0.0")){
			priceView.setText("FREE");
			buyButton.setVisibility(View.INVISIBLE);
			ticketsInput.setVisibility(View.INVISIBLE);
		}else if(!CurrencyManager.currency.equals(eventData.get(7).getValue())){
			priceView.setText("--.--");
			buyButton.setVisibility(View.INVISIBLE);
			ticketsInput.setVisibility(View.INVISIBLE);
		}

		// Index 1 is a path relative to the site URL; the loading image shows until the real one
		// arrives.
		ImageLoader.loadImageWithPlaceholder(getActivity(), eventImage, R.drawable.loadingimage,AppConfig.siteUrl+eventData.get(1).getValue());
		
		buyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			// Final so the payment listener below can pass the same text to PurchaseTask.
			final	String  quantity=ticketsInput.getText().toString();
			
				int tickets=0;
				double price=0;
				
				// Empty input and counts of zero or less get their own messages. Non-numeric
				// input, a count beyond int range or an unparsable price all reach the catch with
				// a generic message. In every one of these cases no dialog opens.
				try{
				if(quantity.equals("")){
					DialogHelper.showMessageDialog(getActivity(), "Please enter the number of tickets you would like to purchase.");
					return;
				}
				
				
				 tickets=Integer.parseInt(quantity);
				
				if(tickets<=0){
					DialogHelper.showMessageDialog(getActivity(), "Please enter number greater than zero.");
					return;
				}
				
				 price=Double.parseDouble(eventData.get(8).getValue());
				}catch(Exception ex){
					
					DialogHelper.showMessageDialog(getActivity(), "Unable to Process payment.Please try again later...");
					
					return;
					
				}
				
				// Recorded only after every check has passed.
				ticketCount=quantity;
				
				final Dialog dialog = new Dialog(getActivity());
                 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                 dialog.setContentView(R.layout.payment_selector_layout);

                   TextView priceText=(TextView) dialog.findViewById(R.id.txtprice);
                   // The total is price times count, with at most two decimals and no trailing
                   // zeros: 3 tickets at 12.5 show 37.5, and 2 tickets at 9.99 show 19.98.
                   priceText.setText("Price: "+CurrencyManager.currencySign+new DecimalFormat("##.##").format(price*tickets));
                   
                   Button zcardButton=(Button) dialog.findViewById(R.id.btnpayzcard);
                   Button paypalButton=(Button) dialog.findViewById(R.id.btnpaypal);
                   
                   zcardButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The progress dialog goes into the fragment field before the task starts
						// so showResult can close it; the selector dialog is closed right after.
						progressDialog=DialogHelper.showProcessingDialog(getActivity(), "Processing Payment...");
						
						new PurchaseTask(quantity).execute(new String[0]);
						
						dialog.dismiss();
					}
				});
                   
                   paypalButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});

                   dialog.show();
			}
		});
		
		 
		return view;
	}
	
	private class PurchaseTask extends AsyncTask{
		
		String quantity;
		
		public PurchaseTask(String q){
			
			quantity=q;
		}

		/**
		 * execute receives an empty String array, which this cast turns back into String[];
		 * submitPurchase never reads it.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			
			return submitPurchase((String[])params);
		}
		
		protected void onPostExecute(Object result){
			
			// Once the fragment is detached, getActivity() would be null, so the result is
			// dropped.
			if(!isAdded())
				return;
			showResult((String) result);
			
		}
		
		
		/**
		 * Member id, event id and quantity go into the query as they are, while email and username
		 * are URL-encoded as UTF-8. An encoding failure returns null, which showResult treats as a
		 * failed payment.
		 */
		protected String submitPurchase(String... urls){
			
			String theUrl="";
			
			try {
				theUrl=AppConfig.baseUrl+"JSON/inserteventpurchase.php?memid="+UserSession.memberId+"&evntid="+eventData.get(0).getValue()+
						 "&num="+quantity+"&paidby=zcard&email="+URLEncoder.encode(UserSession.email,"UTF-8")+"&username="+
						 URLEncoder.encode(UserSession.username,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return null;
			}
			 
			 // All order data is in the query string; the body argument is null.
			 String response=HttpHelper.postRequest(theUrl, null);
			 
			 if(response!=null){
				 
				 // Removing all whitespace keeps a trailing newline from breaking the exact
				 // comparisons in showResult.
				 response=response.replaceAll("\\s","");
			 }
			return response;
			
		}
		
		protected	void	showResult(String response){
			
			if(progressDialog!=null){
				
				progressDialog.dismiss();
			}
			
			if(response!=null){
				
				 Log.d("RESPONSE",response);
				
				// The order of checks matters: 0 is a failure and -1 means too little balance, and
				// any other all-digit reply such as 57 counts as success. 0 must be tested before
				// the digit pattern, which would also match it. Any other text is a failure.
				if(response.equals("0")){
					
					DialogHelper.showMessageDialog(getActivity(), "Unable to process the payment. try again later.");
					
				}else if(response.equals("-1")){
					
					DialogHelper.showMessageDialog(getActivity(), "You don't have enough balance to purchase this item. Please recharge your account.");
				}
				else if(response.matches("[0-9]+")){
					
					DialogHelper.showMessageDialog(getActivity(),"Thank you for Purchasing a ticket for this event. Your ticket is sent to your email.");
					
				}else{
					
					DialogHelper.showMessageDialog(getActivity(), "Unable to process the payment. try again later.");
				}
			}else{
				
				Log.d("RESPONSE","NULL");
				
				DialogHelper.showMessageDialog(getActivity(), "Unable to process the payment. try again later.");
				
			}
			
		}
		
	}
	
	
}
