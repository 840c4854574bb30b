/*
 * Refreshes the local purchase table from the server. syncPurchases fetches the current member's
 * purchases, turns the item_id and item_type attributes into rows and inserts them. resetPurchases
 * empties the table first, so the table then holds only what the server returned.
 */
package com.example.ztherest.purchase;

import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.util.UserSession;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PurchaseSync {
	public static void syncPurchases(){
		String dataURL = AppConfig.baseUrl+"JSON/getSongPurchases.php?mem_id="+UserSession.memberId;
		String response = HttpHelper.postRequest(dataURL,null);
		Log.d("ME ID",UserSession.memberId);
		// A null response inserts nothing; after resetPurchases this leaves the table empty.
		if(response!=null){
			String attrs[] = {"item_id","item_type"};
			ArrayList<String> xml = JsonUtils.parseJsonAttributes(response, "Response", attrs);
			ArrayList<String> rows = JsonUtils.splitAll(xml, "&");
			ArrayList<ArrayList<NameValuePair>> finalRows = DatabaseManager.splitIntoRows(rows, attrs);
			DatabaseManager.insertAll(finalRows,"purchase");
		}
		
		
	}
	public static void resetPurchases(){
		DatabaseManager.execute("delete from purchase");
		syncPurchases();
	}
}
