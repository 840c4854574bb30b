/*
 * Keeps an on-screen auto-renew switch in step with the member's renewal flag on the server, while
 * letting local toggles win. pollAutoRenew starts an endless thread that reads the flag every six
 * seconds, stores it under SUBSNRENEW and posts switch updates to the given handler. setAutoRenew
 * sends each change on its own thread. The two share renewBusy, which is raised while any toggle
 * request runs so the loop drops answers fetched meanwhile, and suppressRenewEvent, which is set
 * around the loop's own setChecked calls.
 */
package com.example.ztherest.account;

import android.os.Handler;
import android.util.Log;
import android.widget.Switch;

import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.PrefsHelper;

public class AutoRenew 
{
	/**
	 * Updates from the poll loop are skipped while this is null.
	 */
	public static Switch renewSwitch=null;
	public static volatile Boolean renewBusy=false;
	// the requests of toggles still under way: busy until the last of them is done
	private static int renewRequests=0;
	public static Boolean suppressRenewEvent=false;
	
	// keeps polling the server's auto-renew setting and mirrors it into the switch
	public static void pollAutoRenew(final Handler handler)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(true){
				try 
				{
					
					if(!renewBusy)
					{
							if(PrefsHelper.getString("SUBSNRENEW").equals("-1"))
							{
								PrefsHelper.putString("SUBSNRENEW", "YES");
								HttpHelper.postRequest(AppConfig.baseUrl+"JSON/autorenew.php?memid="+UserSession.memberId+"&renew=yes",null);
							}
							
							String db=HttpHelper.postRequest(AppConfig.baseUrl+"JSON/getsubsnrenew.php?memid="+UserSession.memberId,null);
							
							// a local change started meanwhile, so this answer may be stale
							if(renewBusy)
							{
								// This also skips the six-second sleep, so the next fetch follows
								// at once.
								continue;
							}
							db=db.replaceAll("\\s", "");
							Log.d("RENEW", db);
							// Whitespace is stripped first; only an exact no turns the switch off,
							// and any other answer counts as yes.
							if(db.equals("no"))
							{
								PrefsHelper.putString("SUBSNRENEW", "NO");
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										// Checked again on the UI thread, since a toggle may begin
										// after the post but before this runs.
										if(renewSwitch!=null&&!renewBusy){suppressRenewEvent=true;
										renewSwitch.setChecked(false);suppressRenewEvent=false;}
									}
								});
							}
							else
							{
								PrefsHelper.putString("SUBSNRENEW", "YES");
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										if(renewSwitch!=null&&!renewBusy)
										{suppressRenewEvent=true;
										renewSwitch.setChecked(true);suppressRenewEvent=false;}
									}
								});
							}
							
							try {
								Thread.sleep(6*1000);
							} catch (Exception e) {
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public static void setAutoRenew(final Boolean enable)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized(AutoRenew.class){renewRequests++;renewBusy=true;}
				if(enable)
				{
					PrefsHelper.putString("SUBSNRENEW","YES");
					HttpHelper.postRequest(AppConfig.baseUrl+"JSON/autorenew.php?memid="+UserSession.memberId+"&renew=yes",null);
				}
				else
				{
					PrefsHelper.putString("SUBSNRENEW","NO");
					HttpHelper.postRequest(AppConfig.baseUrl+"JSON/autorenew.php?memid="+UserSession.memberId+"&renew=no",null);
				}
				// With two overlapping toggles the count reaches 2; the first to finish leaves 1,
				// so busy stays true, and only the second brings it to 0.
				synchronized(AutoRenew.class){renewBusy=--renewRequests>0;}
				
			}
		}).start();
	}
}
