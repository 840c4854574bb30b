/*
 * Keeps the app-wide currency and pricing settings in static fields and fills them from the server
 * on background threads. Each load first asks the server for the device's public IP address and
 * its type. It turns the address into a number, a long for IPV4 and a BigInteger string otherwise,
 * and sends that number with the member id to the currency endpoint. The JSON reply is split into
 * rows of nine values in the order of the attribute list, and each complete row overwrites the
 * fields. currencyLoaded is cleared when a load starts and set only after a full row has been
 * applied, so readers can wait on it.
 */
package com.example.currency;

import android.content.Context;
import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.util.UserSession;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class CurrencyManager {
	
	private static String logTag = "CURRENCY SENSOR";
	
	/**
	 * Defaults kept until a complete server row overwrites them.
	 */
	public static String currency = "2";
	public static String accountCurrency = "2";
	public static String currencyCode = "USD";
	public static String currencySign = "$";
	public static String countryCode = "US";
	public static String countryName = "United States";
	
	/**
	 * Parsed from the reply's currency_rate value; stays 1.00 until a row is applied.
	 */
	public static double currencyRate = 1.00;
	
	/**
	 * Parsed from song_price and album_price; both stay 0.00 until a row is applied.
	 */
	public static double songPrice = 0.00;
	public static double albumPrice = 0.00;
	
	/**
	 * Filled by fetchIp; ipType decides which numeric conversion is used, and ipNumber keeps the
	 * last converted value.
	 */
	public static String ipAddress = "";
	public static String ipType = "IPV4";
	public static String ipNumber = "";
	
	/**
	 * Volatile, so a value written by a loader thread is seen by other threads without locking.
	 */
	public static volatile boolean currencyLoaded = false;
	
	/**
	 * The context is not used; the call only starts the background load and returns at once.
	 */
	public static void initCurrency(Context context){
		loadCurrency();
	}
	
	/**
	 * Blocks on the HTTP request, and is only called from inside the loader and refresh threads.
	 */
	private static void fetchIp(){
		
		String postUrlIP = AppConfig.baseUrl+"JSON/MYIP.php";
		
		// STRING RESPONSE
		String responseString = HttpHelper.postRequest(postUrlIP, null);
		
		if(responseString != null){
			// Stripping whitespace also drops the newline HttpHelper appends to every line, so
			// "x%%IPV4\n" becomes "x%%IPV4" and the type compares equal to "IPV4".
			String responseStringStripped = responseString.replaceAll("\\s", ""); // STRIP WHITESPACE
			String[] responseArray = responseStringStripped.split("%%");
			// A response with no "%%" (an error text) leaves the address and type as they were.
			if(responseArray.length > 1){
				ipAddress = responseArray[0];
				ipType = responseArray[1];
			}
		}
	}
	
	// CONVERT IPV4 ADDRESS TO LONG VALUE
	public static long ipv4ToLong(String ip) {
        // Each dotted part is weighted by a power of 256 counted from the left, so the parts 1, 2,
        // 3, 4 give 16777216 + 131072 + 768 + 4 = 16909060.
        String[] ipAddressInArray = ip.split("\\.");

        long result = 0;
        try{
	        for (int i = 0; i < ipAddressInArray.length; i++) {
	
	        	int power = 3 - i;
	        	int integer = Integer.parseInt(ipAddressInArray[i]);
	        	// Math.pow returns a double, so each term is added as a double and the sum is
	        	// narrowed back to long by the compound assignment.
	        	result += integer * Math.pow(256, power);    	
		    }
        }catch (Exception e){
        	// Any part that is not an integer resets the whole result to 0 rather than returning a
        	// partial sum.
        	result = 0;
        }
        
        return result;
	}
	
	// CONVERT IP ADDRESS TO BIGINT STRING
	public static String ipToNumericString(String ip) {
		// An address that cannot be resolved makes the method return this empty string instead of
		// a number.
		String resultString = "";
		InetAddress inetAddress;
		try{
			inetAddress = InetAddress.getByName(ip);
		}catch (UnknownHostException e) {
		return resultString;  
		}
		byte[] addressBytes = inetAddress.getAddress();
		// The raw address bytes, 4 for IPv4 and 16 for IPv6, are read as one big-endian
		// two's-complement integer and printed in decimal.
		BigInteger numericIp = new BigInteger(addressBytes);
		resultString = numericIp.toString();
		return resultString;
	}


	/**
	 * Returns at once; the fields and currencyLoaded change later, on the new thread.
	 */
	private static void loadCurrency(){
		
		Thread currencyLoadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// Cleared first so a caller polling the flag does not take the old values as the
				// result of this load.
				currencyLoaded = false;
				
				//FETCH IP ADDRESS AND TYPE FIRST
				fetchIp();
				
				try{					
					
					Log.d(logTag, "IP IS "+ ipAddress);
					Log.d(logTag, "IP TYPE IS "+ ipType);
					
					String ipForMysql;
					
					// Only the exact string "IPV4" uses the long conversion; any other type the
					// server sends takes the InetAddress path.
					if(ipType.equals("IPV4"))
						ipForMysql = String.valueOf(ipv4ToLong(ipAddress));
					else ipForMysql = ipToNumericString(ipAddress);
					ipNumber = ipForMysql;
					
					Log.d(logTag, "IP num IS "+ ipForMysql);
					
					// The parameters travel in the URL query string, since postRequest is given no
					// form body.
					String postUrl = AppConfig.baseUrl+"JSON/getCurrency.php?ipnum="+ ipForMysql + "&memid=" + UserSession.memberId + "&iptype=" + ipType;
						
					// STRING RESPONSE
					String responseString = HttpHelper.postRequest(postUrl, null);
					
					Log.d(logTag, responseString);
									
					if(responseString != null){
						// This order fixes the indexes read below: 0 currency, 1 sign, 2 name, 3
						// account_currency, 4 country, 5 countryshort, 6 currency_rate, 7
						// song_price, 8 album_price.
						String[] currencyAttribs = {"currency", "sign", "name", "account_currency", "country", "countryshort", "currency_rate", "song_price", "album_price"};
						ArrayList<String> attribValues = JsonUtils.parseJsonAttributes(responseString, "Response", currencyAttribs);
						if(attribValues != null){
							ArrayList<String> currencyData = JsonUtils.splitAll(attribValues, "&");
							if(currencyData != null){
								// Values are grouped nine at a time; with 18 values there are two
								// full rows, and the second row's values are the ones left in the
								// fields.
								ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(currencyData, currencyAttribs);
								if(rows != null)
								if(rows.size() != 0){
									
									for(int i = 0; i < rows.size(); i++){						
										ArrayList<NameValuePair> data = rows.get(i);
										
										Log.d(logTag, "DATA " + data.size());
										Log.d(logTag, data.toString());
										
										// A trailing partial row from splitIntoRows has fewer than
										// nine pairs and is skipped.
										if(data.size() == 9){
											// FILL PUBLIC VARS
											currency = data.get(0).getValue();
											// By position, the sign value goes to currencySign and
											// the name value to currencyCode.
											currencySign = data.get(1).getValue();
											currencyCode = data.get(2).getValue();
											accountCurrency = data.get(3).getValue();
											countryName = data.get(4).getValue();
											countryCode = data.get(5).getValue();
											Log.d("CURRENCY_RATE", "CONTAINS " + data.get(6).getValue().contains("."));
											// A rate without a decimal point gets ".0" appended,
											// so "2" is parsed as "2.0". A non-numeric rate throws
											// and ends the load with currencyLoaded still false,
											// after the string fields above have already changed.
											currencyRate = Double.parseDouble(data.get(6).getValue().contains(".") ? data.get(6).getValue() : data.get(6).getValue()+".0");
											Log.d("CURRENCY_RATE AFTER", data.get(6).getValue()+".0");

											songPrice = Double.parseDouble(data.get(7).getValue());
											albumPrice = Double.parseDouble(data.get(8).getValue());

											// DEBUGGING
											Log.d(logTag, "FETCHING CURRENCY INFO");
											Log.d(logTag, currency);
											Log.d(logTag, currencySign);
											Log.d(logTag, currencyCode);
											Log.d(logTag, accountCurrency);
											Log.d(logTag, countryName);
											Log.d(logTag, countryCode);
											Log.d(logTag, ""+currencyRate);
											
											Log.d(logTag, ""+songPrice);
											Log.d(logTag, ""+albumPrice);						

											currencyLoaded = true;
										}
									}
								}
							}
						}
					}	
				}catch(Exception e){
					// Any exception is only printed; the fields keep whatever was assigned before
					// it was thrown.
					e.printStackTrace();
				}
			}    		
    	});
    	
    	currencyLoadThread.start();
	}
	
	/**
	 * Asks the server to update the given member's balance for the current IP, then reloads the
	 * currency data the same way loadCurrency does, on a new thread.
	 */
	public static void refreshAccountBalance(final String memberId){
		Thread refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				currencyLoaded = false;
				
				//FETCH IP ADDRESS AND TYPE FIRST
				fetchIp();
				
				Log.d(logTag, "IP IS "+ ipAddress);
				Log.d(logTag, "IP TYPE IS "+ ipType);
				
				String ipForMysql;
				
				if(ipType.equals("IPV4"))
					ipForMysql = String.valueOf(ipv4ToLong(ipAddress));
				else ipForMysql = ipToNumericString(ipAddress);
				ipNumber = ipForMysql;
				
				String postUrlUpdateAcc= AppConfig.baseUrl+"JSON/newAccBalance.php?memid="+memberId + "&ipnum="+ ipForMysql + "&iptype=" + ipType;
				// The reply to the balance update is discarded and not checked before the currency
				// request is sent.
				HttpHelper.postRequest(postUrlUpdateAcc, null);
				
				Log.d(logTag, "IP num IS "+ ipForMysql);
				
				// This request uses UserSession.memberId, not the memberId argument sent in the
				// balance update above.
				String postUrl = AppConfig.baseUrl+"JSON/getCurrency.php?ipnum="+ ipForMysql + "&memid=" + UserSession.memberId + "&iptype=" + ipType;
					
				// STRING RESPONSE
				String responseString = HttpHelper.postRequest(postUrl, null);
								
				if(responseString != null){
					String[] currencyAttribs = {"currency", "sign", "name", "account_currency", "country", "countryshort", "currency_rate", "song_price", "album_price"};
					ArrayList<String> attribValues = JsonUtils.parseJsonAttributes(responseString, "Response", currencyAttribs);
					if(attribValues != null){
						ArrayList<String> currencyData = JsonUtils.splitAll(attribValues, "&");
						if(currencyData != null){
							ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(currencyData, currencyAttribs);
							if(rows != null)
							if(rows.size() != 0){
								
								for(int i = 0; i < rows.size(); i++){						
									ArrayList<NameValuePair> data = rows.get(i);
									
									Log.d(logTag, "DATA " + data.size());
									
									if(data.size() == 9){
										// FILL PUBLIC VARS
										currency = data.get(0).getValue();
										currencySign = data.get(1).getValue();
										currencyCode = data.get(2).getValue();
										accountCurrency = data.get(3).getValue();
										countryName = data.get(4).getValue();
										countryCode = data.get(5).getValue();
										// A non-numeric value leaves the data not loaded, as in loadCurrency.
										try{
											// Unlike loadCurrency, the rate is parsed exactly as
											// sent, without appending ".0".
											currencyRate = Double.parseDouble(data.get(6).getValue());
											songPrice = Double.parseDouble(data.get(7).getValue());
											albumPrice = Double.parseDouble(data.get(8).getValue());
										}catch(NumberFormatException e){
											e.printStackTrace();
											// Moves on to the next row without setting
											// currencyLoaded, although the currency, sign and
											// country strings have already been overwritten from
											// this row.
											continue;
										}

										// DEBUGGING
										Log.d(logTag, "FETCHING CURRENCY INFO");
										Log.d(logTag, currency);
										Log.d(logTag, currencySign);
										Log.d(logTag, currencyCode);
										Log.d(logTag, accountCurrency);
										Log.d(logTag, countryName);
										Log.d(logTag, countryCode);
										Log.d(logTag, ""+currencyRate);
										Log.d(logTag, ""+songPrice);
										Log.d(logTag, ""+albumPrice);											

										currencyLoaded = true;
									}
								}
							}
						}
					}
				}	
			}
		});
		refreshThread.start();
		
	}

}
