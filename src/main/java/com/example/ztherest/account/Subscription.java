/*
 * Loads the member's subscription from the server into static fields and preferences, limits
 * free-plan streaming, and renews or downgrades a premium plan that has run out. startSubscription
 * reads the cached plan type, then runs a fetch task and a stream-limit task and checks the expiry
 * date offline. After the fetch, applySubscription starts the online date check and, for free
 * plans, the time counter, and sizes the banner ad. When the online check finds an expired premium
 * plan, startOneTime loads the price and either buys a renewal, when SUBSNRENEW is YES, or
 * switches to the free plan through subscribe. A successful subscribe runs startSubscription
 * again. oneTimePurchase keeps checkOnlineExpiry from starting a second renewal while one is
 * marked as running.
 */
package com.example.ztherest.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;

import com.example.currency.CurrencyManager;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.MainActivity;
import com.example.ztherest.MediaHolder;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.PrefsHelper;
import com.startapp.android.publish.StartAppSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.NameValuePair;

public class Subscription 
{
	/**
	 * Compared against free everywhere; any other value is treated as a paid plan.
	 */
	public static String subscriptionType="free";
	public static String expiryDate="";
	public static String subscriptionDate="";
	public static String status="";
	public static String subscriptionId="";
	public static String streamStartDate="";
	public static String daysLeft="";
	/**
	 * Play time not yet reported; startTimeCounter sends it and zeroes it once the server answers
	 * 1.
	 */
	public static long streamTimeCounter=0;
	/**
	 * Stays -1 until it is read from preferences or from the stream-limit task.
	 */
	public static long maxStreamTime=-1;
	/**
	 * Must be set before loadPriceAndRenew or purchaseSubscription reach their expiry branch,
	 * since both post a dialog to it.
	 */
	public static Handler handler;
	public static boolean oneTimePurchase=false;
	/**
	 * Cleared at the start of each fetch and set again once a row has been read.
	 */
	public static boolean subscriptionLoaded=false;
	
	public static void startSubscription(Activity act,String memId)
	{
		// Preferences must be ready before the cached type is read below.
		PrefsHelper.init(act);
		
		// A stored -1 leaves the current type unchanged.
		if(!PrefsHelper.getString("subscription_type").equals("-1")){
		subscriptionType=PrefsHelper.getString("subscription_type");}
		
		// Both tasks run in the background, so checkExpiry sees the expiry date from the previous
		// load, or an empty string on the first one.
		new SubscriptionFetchTask(act).execute();
		new StreamLimitTask().execute();
		checkExpiry();
	}
	
	private static void checkExpiry()
	{
		Calendar curDate=Calendar.getInstance();
		
		try {
			 // On failure the previous limit is kept.
			 maxStreamTime=PrefsHelper.getLongOrMinusOne("MAX_TIME_ALLOWED_TO_STREAM");
		} catch (Exception e) {
			
		}
		
		Log.d("SUBSCRIPTION","CHECKING EXPIRY DATE IN OFFLINE INFO CHANGE");
		// the plan runs to the end of its expiry day; no date yet or 0000-00-00 (no expiry) does not parse and never expires
		Calendar expDate=(Calendar) curDate.clone();
		try {
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setLenient(false);
			expDate.setTime(dateFormat.parse(expiryDate));
			expDate.add(Calendar.DATE, 1);
		} catch (Exception e) {
		}
		Log.d("SUBSCRIPTION","CURRENT DATE "+curDate.getTime().toString()+" after  expiry date "+expiryDate+" result "+curDate.after(expDate));
		// after is strict, so a parse failure, which leaves expDate equal to curDate, never marks
		// the plan expired.
		if(curDate.after(expDate))
		{
			PrefsHelper.putString("subscription_status", "expired");
			
			status="expired";
			Log.d("SUBSCRIPTION","EXPIRED");
		}
	}
	
	private static void startTimeCounter()
	{
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Every 30 seconds the loop reports the pending counter, until
				// MainActivity.playerDismissed becomes true.
				while(!MainActivity.playerDismissed){
		
				if(subscriptionType.equals("free"))
				{
				Log.d("SUBSCRIPTION","SENDING CURRENT TIME COUNTER SUB_id="+subscriptionId+" AND TIME="+streamTimeCounter);
				String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/StreamTimeCounter.php?subsnid="+subscriptionId+"&time="+streamTimeCounter, null);
				
				// the server accepted the seconds, so add them to the stored total
				if(resp!=null&&resp.replaceAll("\\s", "").equals("1"))
				{
					PrefsHelper.putLong("time_counter",PrefsHelper.getLong("time_counter")+Subscription.streamTimeCounter);
					streamTimeCounter=0;
				}
				
				try {
					Thread.sleep(30*1000);
				} catch (Exception e) {
					
				}}
				else
				{
					// A paid plan clears the stored total and ends the thread without resetting
					// playerDismissed.
					PrefsHelper.putLong("time_counter", 0);
					return;
				}
				
			
				}
			
				// Resetting the flag lets the loop run again the next time this method is called.
				MainActivity.playerDismissed=false;
				
			}
		}).start();
				
	}
	
	private static void checkOnlineExpiry(final Activity act)
	{
		Log.d("SUBSCRIPTION","CREATING THREAD");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try 
				{
					Calendar current=Calendar.getInstance();
					// The server's date is used rather than the device clock; a reply that does
					// not split into three numbers throws to the outer catch, which abandons the
					// whole check.
					String onlineDate=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/getCurrentDate.php", null).replaceAll("\\s", "");
					Log.d("SUBSCRIPTION","ONLINE DATE IS "+onlineDate);
					String[] date=onlineDate.split("-");
					if(date!=null)
						{
						// Calendar months start at zero, so one is subtracted from the month.
						current=new GregorianCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1])-1, Integer.parseInt(date[2]));
						}
			
					if(subscriptionType.equals("free"))
					{

						String timeField=streamStartDate;
						
						String[] field=timeField.split("-");
						
						if(field!=null)
						{
							Log.d("SUBSCRIPTION", "NEW TIMEE "+timeField);
							Log.d("SUBSCRIPTION", "DATE IS "+field[0]+"-"+field[1]+"-"+field[2]);
						Calendar start;
						try {
							start=new GregorianCalendar(Integer.parseInt(field[0]), Integer.parseInt(field[1])-1, Integer.parseInt(field[2]));
						} catch (Exception e) {
							// Falling back to year 0 makes days far larger than 30, so the counter
							// reset request is sent.
							start=new GregorianCalendar(0, 0, 0);
						}
						
						Log.d("SUBSCRIPTION", start.getTime().toString());
						
						// Both calendars are set at midnight, so integer division gives whole
						// days. For example, a start 10 days before today gives days 10 and
						// daysLeft 20, while a start 31 days before gives days 31, daysLeft -1 and
						// a counter reset.
						int days=(int) ((current.getTimeInMillis()-start.getTimeInMillis())/(1000*60*60*24));
						Log.d("SUBSCRIPTION","DAYS LEFT "+current.getTime()+" - "+start.getTime()+" = "+days);
						daysLeft=String.valueOf(30-days);
						// the free stream counter runs over a 30 day period
						if(days>30)
						{
							Log.d("SUBSCRIPTION ","RESETTING STREAM COUNTER");
							String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/resetSubscriptionStreamCounter.php?subsnid="+subscriptionId, null).replaceAll("\\s", "");
							// A reply such as 1%% followed by a date carries the new period start
							// after the separator.
							String[] respField=resp.split("%%");
							if(respField[0].equals("1"))
							{
								streamTimeCounter=0;
								streamStartDate=respField[1];
								PrefsHelper.putLong("time_counter", 0);
								
							}
						}
						}
					}
					else
					{
						Log.d("SUBSCRIPTION","CHECKING EXPIRY DATE IN ONLINE INFO CHANGE");
						Log.d("SUBSCRIPTION","CURRENT DATE "+current.getTime().toString()+"  expiry date "+expiryDate+" ");
						String[] fields=expiryDate.split("-");
						// Both the server date and the expiry are at midnight, so the plan still
						// counts on its expiry day and is treated as expired from the next server
						// date on.
						Calendar expDate=new GregorianCalendar(Integer.parseInt(fields[0]), 
								Integer.parseInt(fields[1])-1,
								Integer.parseInt(fields[2]));
						
						if(current.after(expDate))
						{
							String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/expireSubscription.php?subsnid="+subscriptionId, null).replaceAll("\\s","");
							
							if(resp.equals("1"))
							{
								Thread.sleep(5000);

								// Only one renewal runs at a time; startOneTime sets the flag
								// before it does any network work.
								if(!oneTimePurchase)
								startOneTime(act);
							}
					}
					}
				} 
				catch (Exception e) 
				{e.printStackTrace();}
			}
		}).start();
	}
	
	public static void startOneTime(Activity act)
	{
		Log.d("ONE TIME","IN ONE TIME");
		// Set first so a later online check does not start a second renewal.
		oneTimePurchase=true;
		loadPriceAndRenew(act);

	}
	public static void loadPriceAndRenew(final Activity act)
	{

		String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/getSubscriptionPrice.php?currency="+CurrencyManager.currency, null);
		if(resp!=null&&!resp.equals(""))
		{
		// The reply is parsed into rows of sign and price; only the first row is used, because
		// every branch inside the loop returns.
		ArrayList<String> rows=JsonUtils.splitAll(JsonUtils.parseJsonAttributes(resp,"Response",new String[]{"sign","price"}),"&");
		
		ArrayList<ArrayList<NameValuePair>> values=DatabaseManager.splitIntoRows(rows, new String[]{"sign","price"});
		for(int i=0;i<values.size();i++)
		{
			ArrayList<NameValuePair> cols=values.get(i);
			if(cols.size()==0)
			{
				oneTimePurchase=false;
				return;
			}
			
			// Index 1 is the second column, which is price when the columns follow the sign, price
			// order of the field list.
			int j=1;
			String price=cols.get(j).getValue();
			
			Log.d("ONE TIME","PRICCE IS "+price);
				
			// renew automatically when enabled, otherwise fall back to the free subscription
			if(PrefsHelper.getString("SUBSNRENEW").equals("YES"))
			{
				purchaseSubscription(price,act);
				return;
			}
			else
			{
				PrefsHelper.putString("subscription_status", "expired");
				
				status="expired";
				Log.d("SUBSCRIPTION","EXPIRED");
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						DialogHelper.showMessageDialog(act, "Your PREMIUM subscription is expired. Switching to FREE subscription.You can renew your premium subscription in account page.");
					}
				});
				// The free plan is requested with discount -1, months paid 0 and purchase id -1.
				if(Subscription.subscribe(act, "free", "-1", "0", "-1").equals("1"))
		        {
		        	Log.d("SUBSCRIPTION","SUBSCRIBED FOR FREE");
		        	Log.d("SUBSCRIPTION","INITIALIZING SUBSCRIPTION");
		        }
				return;
			}
		}
		}
		// Reached when there is no reply or no rows, so a later check can try again.
		oneTimePurchase=false;
	}
	public static void purchaseSubscription(String price,final Activity act)
	{
		Log.d("ONE TIME", "CURRENCY ID "+CurrencyManager.currency);
		Log.d("ONE TIME", "PRICE IS "+price);
		// The price and the current currency and rate are sent to the server, which answers -1, 0
		// or a purchase id.
		String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/purchase.php?m_id="+UserSession.memberId+"&item_id=-1&item_type=subscription&purchased_by=zcard&proof_id=0&currency="+CurrencyManager.currency+"&price="+price+"&exchange_rate="+CurrencyManager.currencyRate, null);
	
		if(resp!=null)
		{	
			resp=resp.replaceAll("\\s","");
			
			// -1 is handled like a declined renewal: the plan is marked expired and the member is
			// moved to the free plan.
			if(resp.equals("-1"))
			{
				PrefsHelper.putString("subscription_status", "expired");
				
				status="expired";
				Log.d("SUBSCRIPTION","EXPIRED");
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						DialogHelper.showMessageDialog(act, "Your PREMIUM subscription is expired. Switching to FREE subscription.You can renew your premium subscription in account page.");
					}
				});
				if(Subscription.subscribe(act, "free", "-1", "0", "-1").equals("1"))
		        {
		        	Log.d("SUBSCRIPTION","SUBSCRIBED FOR FREE");
		        	Log.d("SUBSCRIPTION","INITIALIZING SUBSCRIPTION");
		        }
			}
			else if(resp.equals("0"))
			{
				// A reply of 0 ends the attempt and lets a later check retry.
				oneTimePurchase=false;
				return;
			}
			else
			{
				// any other response is the id of the new purchase
				Log.d("ONE TIME", "PURCHASE RESPONSE "+resp);
				subscribe(act,"premium","0","1",resp);
			}
		}
	}
	public static void showStreamLimit(Activity act)
	{
		// daysLeft comes from the last online check, so the message is only as current as that
		// check.
		DialogHelper.showMessageDialog(act, "You have reached your streaming limit. Please subscribe to PREMIUM for unlimited stream or wait for "+daysLeft+" days until the free streaming is reactivated.");
		// The player is stopped only if it exists and is playing, but its layout is hidden in
		// every case.
		if(MediaHolder.player!=null&&MediaHolder.player.isPlaying())
		MediaHolder.player.stop();
		MediaHolder.hidePlayerLayout();
	}
	
	private static class SubscriptionFetchTask extends AsyncTask<ArrayList, ArrayList, ArrayList<String>>
	{
		Activity activity;
		public SubscriptionFetchTask(Activity act)
		{
			activity=act;
		}
		@Override
		protected ArrayList<String> doInBackground(ArrayList... params) {
			// Runs on the background thread; onPostExecute later applies the result on the UI
			// thread.
			subscriptionLoaded=false;
			return fetchSubscription(params);
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			applySubscription(result);
		}
		
		protected ArrayList<String> fetchSubscription(ArrayList... params) 
		{
	
			String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/getCurrentSubscription.php?memid="+UserSession.memberId,null );
			// Holds one index per row reached, so a non-empty list tells applySubscription that
			// the server returned at least one row.
			ArrayList<String> results=new ArrayList<String>();
		
			
			String[] fields=new String[]{"s_id","subsn_type","subsn_discount","subsn_date","subsn_exp_date","stream_counter_secs","stream_counter_start_date","status","type"};
			if(resp!=null&&!resp.equals(""))
			{
				ArrayList<String> rows=JsonUtils.splitAll(JsonUtils.parseJsonAttributes(resp,"Response",fields),"&");
				ArrayList<ArrayList<NameValuePair>> cats=DatabaseManager.splitIntoRows(rows, fields);
			
					for(int i=0;i<cats.size();i++)
					{
						results.add(""+i);
						
						ArrayList<NameValuePair> cols=cats.get(i);
						// The index is added before this check, so an empty first row still gives
						// a list of size 1.
						if(cols.size()==0)
						{
							return results;
						}
						
						// Each column is cached under its name with a subscription_ prefix, and
						// most are also mirrored into the static fields; with several rows, the
						// last row's values win.
						for(NameValuePair val:cols)
						{
							if(val.getName().equals("s_id"))
							{PrefsHelper.putString("subscription_s_id", val.getValue());
							subscriptionId=val.getValue();
							Log.d("SUBSCRIPTION",subscriptionId);}
							else if(val.getName().equals("subsn_type"))
							{PrefsHelper.putString("subscription_subsn_type", val.getValue());}
							else if(val.getName().equals("subsn_discount"))
							{PrefsHelper.putString("subscription_subsn_discount", val.getValue());}
							else if(val.getName().equals("subsn_date"))
							{PrefsHelper.putString("subscription_subsn_date", val.getValue());
							subscriptionDate=val.getValue();
							Log.d("SUBSCRIPTION",subscriptionDate);}
							else if(val.getName().equals("subsn_exp_date"))
							{PrefsHelper.putString("subscription_subsn_exp_date", val.getValue());
							expiryDate=val.getValue();
							Log.d("SUBSCRIPTION",expiryDate);}
							else if(val.getName().equals("stream_counter_secs"))
							{PrefsHelper.putString("subscription_stream_counter_secs", val.getValue());
							// The server's counter becomes the stored total; a value that is not a
							// number throws out of the background task.
							PrefsHelper.putLong("time_counter", Long.parseLong(val.getValue()));
							
							Log.d("SUBSCRIPTION",""+streamTimeCounter);}
							else if(val.getName().equals("stream_counter_start_date"))
							{PrefsHelper.putString("subscription_stream_counter_start_date", val.getValue());
							streamStartDate=val.getValue();
							Log.d("SUBSCRIPTION",streamStartDate);}
							else if(val.getName().equals("status"))
							{PrefsHelper.putString("subscription_status", val.getValue());
							status=val.getValue();
							Log.d("SUBSCRIPTION",status);}
							else if(val.getName().equals("type"))
							{PrefsHelper.putString("subscription_type", val.getValue());
							subscriptionType=val.getValue();
							Log.d("SUBSCRIPTION",subscriptionType);}
						}
						subscriptionLoaded=true;
						
					}
			}
			return results;
		}
		
		protected void applySubscription(ArrayList<String> result)
		{
			// An empty result means no reply or no rows, so nothing is started and the banner is
			// left as it is.
			if(result.size()>0)
			{
				checkOnlineExpiry(activity);
			
				// free members see the banner ad, premium members get it collapsed
				if(Subscription.subscriptionType.equals("free"))
				{
					startTimeCounter();
					
					if(MainActivity.bannerAd!=null)
					{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MainActivity.bannerAd.getLayoutParams();
					params.width= RelativeLayout.LayoutParams.MATCH_PARENT;
					params.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
					MainActivity.bannerAd.setLayoutParams(params);}
				}
				else
				{
					if(MainActivity.bannerAd!=null)
					{
						try {
							StartAppSDK.enableReturnAds(false);
						} catch (Exception e) {
							
						}
						
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MainActivity.bannerAd.getLayoutParams();
					params.width= RelativeLayout.LayoutParams.MATCH_PARENT;
					// A height of 0 hides the banner; failures from the ad SDK call above are
					// ignored.
					params.height=0;
					MainActivity.bannerAd.setLayoutParams(params);}
				}
			}
		}
	}
	
	private static class StreamLimitTask extends AsyncTask<ArrayList, ArrayList, ArrayList<String>>
	{
		@Override
		protected ArrayList<String> doInBackground(ArrayList... params) {
			// The result is always null; the work lies in updating maxStreamTime and the stored
			// limit.
			return fetchStreamLimit(params);
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			onStreamLimit(result);
		}
		
		
		
		protected void onStreamLimit(ArrayList<String> res)
		{
			
		}
		
		protected ArrayList<String> fetchStreamLimit(ArrayList... params) {
			try {
				
			
			String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/getStreamLimit.php",null );
			String[] fields=new String[]{"id","streamlimit"};
			
			Log.d("SUBSCRIPTION LIM", resp);
			if(resp!=null&&!resp.equals(""))
			{
				ArrayList<String> rows=JsonUtils.splitAll(JsonUtils.parseJsonAttributes(resp,"Response",fields),"&");
				ArrayList<ArrayList<NameValuePair>> cats=DatabaseManager.splitIntoRows(rows, fields);
				Log.d("SUBSCRIPTION LIM","ARR SIZE "+cats.size());
				// With no rows the limit stays unchanged.
				if(cats.size()<1)return null;
				ArrayList<NameValuePair> cols=cats.get(0);
				Log.d("SUBSCRIPTION LIM","ARR 2 SIZE "+cols.size());
				for(NameValuePair n:cols)
				{
					Log.d("SUBSCRIPTION LIM",n.toString());
					if(n.getName().equals("streamlimit"))
					{
						try {
							Log.d("SUBSCRIPTION LIM","STREAM LIMIT IS "+n.getValue());
						// A value that is not a number is logged and the earlier limit is kept.
						maxStreamTime=Long.parseLong(n.getValue());
						PrefsHelper.putLong("MAX_TIME_ALLOWED_TO_STREAM", Long.parseLong(n.getValue()));
						} catch (Exception e) 
						{e.printStackTrace();Log.d("SUBSCRIPTION LIM","ERROR");
						}
						
					}
				}
				
			}
			
			} catch (Exception e) {
				
			}
			return null;
		}
	}
	
	public static String subscribe(final Activity act,String subsn_type,String subsn_discount,String mnth_paid,String purchase_id)
	{
		
		// The server gets type 2 for the free plan and 1 for any other plan.
		String type="1";
		if(subsn_type.equals("free"))
		{
			type="2";
		}
		
		Log.d("ONE TIME","STATUS "+status);
		Log.d("ONE TIME","DISCOUNT "+subsn_discount);
		Log.d("ONE TIME","PURCHASE ID "+purchase_id);
		Log.d("ONE TIME","SUBSN TYPE CURR "+subscriptionType);
		Log.d("ONE TIME","SUBSN TYPE NEW "+subsn_type);
		Log.d("SUBSCRIPTION","PURCHASE ID "+purchase_id);
		Log.d("SUBSCRIPTION","DISCOUNT "+subsn_discount);
		Log.d("ONE TIME","MNTH PAID "+mnth_paid);
		Log.d("SUBSCRIPTION","MNTH PAID "+mnth_paid);
		
		// The current plan type, expiry date and status are sent along with the new plan.
		String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/subscribe.php?currsubsn="+subscriptionType+"&mem_id="+UserSession.memberId+"&type="+type+"&newsubsn="+subsn_type+"&discnt="+subsn_discount+"&purchase_id="+purchase_id+"&mnth_paid="+mnth_paid+"&expdate="+expiryDate+"&currstat="+status, null);
		if(resp!=null)
		{
			Log.d("SUBSCRIPTION", "RESPONSE "+resp);
			resp=resp.replaceAll("\\s", "");
			Log.d("ONE TIME", "SUBSN RESPONSE "+resp);
			if(resp.equals("1"))
			 {
	        	// Success reloads everything from the server, which also restarts the expiry
	        	// checks and the counter.
	        	startSubscription(act,UserSession.memberId);
	        }
	        else
	        {
	        	oneTimePurchase=false;
	        }
		}
        else
        {
        	oneTimePurchase=false;
        	// An empty string lets callers call equals on the result without a null check.
        	resp="";
        }
		return resp;
	}
	
	public static String subscribeMember(final Activity act,String subsn_type,String subsn_discount,String mnth_paid,String purchase_id,String member_id)
	{
		
		// Both free and unknownfacebook map to type 2, and every other type maps to 1.
		String type="";
		if(subsn_type.equals("free"))
		{
			type="2";
		}
		else if(subsn_type.equals("unknownfacebook"))
		{
			type="2";
		}
		else
		{
			type="1";
		}
		
		Log.d("SUBSCRIPTION","PURCHASE ID "+purchase_id);
		Log.d("SUBSCRIPTION","DISCOUNT "+subsn_discount);
		
		// Unlike subscribe, this sends a fixed 0000-00-00 expiry and ongoing status for the given
		// member.
		String resp=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/subscribe.php?currsubsn="+subsn_type+"&mem_id="+member_id+"&type="+type+"&newsubsn="+subsn_type+"&discnt="+subsn_discount+"&purchase_id="+purchase_id+"&mnth_paid="+mnth_paid+"&expdate=0000-00-00&currstat=ongoing", null);
		Log.d("SUBSCRIPTION", "RESPONSE "+resp);
		resp=resp.replaceAll("\\s", "");
		if(resp.equals("1"))
        {
        	// The reload uses the session's member id, not member_id.
        	startSubscription(act,UserSession.memberId);
        }
        return resp;
	}
}
