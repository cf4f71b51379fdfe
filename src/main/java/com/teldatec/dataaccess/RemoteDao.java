/*
 * Fetches text over HTTP or HTTPS and turns an IP address into a location string. Each method
 * opens its own connection with 60-second connect and read timeouts, requires a 200 response,
 * reads the body line by line and joins the lines with no separators. Failures never reach the
 * caller: the two static fetchers return a fixed string instead, and getLocation returns null or
 * an empty string. The only shared state is the lazily created instance from getInstance, which is
 * needed to call getLocation because that method is not static.
 */
package com.teldatec.dataaccess;

import com.teldatec.util.ErrorLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class RemoteDao {
	public static final String NTP_SERVER = "http://clock.example/ntp/ServerTime";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static RemoteDao instance = null;
	private static String TAG = RemoteDao.class.getSimpleName();
	/**
	 * Milliseconds, so both connect and read wait up to 60 seconds before failing.
	 */
	private static final int TIMEOUT_VALUE=60000;

	/**
	 * Builds the instance only when none exists yet; each later call returns that same object.
	 */
	public static RemoteDao getInstance() {
		if (null == instance) {
			instance = new RemoteDao();
		}

		return instance;

	}

	/**
	 * Returns the body of a 200 response with line breaks removed, e.g. lines "a" and "b" give
	 * "ab". A non-200 code, a malformed URL or any other exception caught by the outer try yields
	 * the empty string.
	 */
	public static String getDataFromHttp(String urlString) {
		 String result = "";
	        try {
	        	URL link = new URL(urlString);
	            HttpURLConnection httpCon = (HttpURLConnection) link.openConnection();
	            httpCon.setConnectTimeout(TIMEOUT_VALUE);
	            httpCon.setReadTimeout(TIMEOUT_VALUE);
	            // getResponseCode sends the request, so connection and timeout errors surface here
	            // and fall to the outer catch.
	            if ( httpCon.getResponseCode() != HttpURLConnection.HTTP_OK ) {
	                   throw new Exception("Failed to connect");
	            } else {
	                   InputStream is = httpCon.getInputStream();
	                   BufferedReader br = null;
	                   StringBuilder sb = new StringBuilder();

	                   try {
	                          br = new BufferedReader(new InputStreamReader(is));
	                          String results = null;
	                         
	                          // readLine drops line terminators, which is why the joined body has
	                          // none.
	                          while ( (results = br.readLine() ) != null ) {
	                                 sb.append(results);
	                          }
	                         
	                   } catch (Exception e) {
	                          e.printStackTrace();
	                   } finally {
	                          try {
	                                 if ( br != null ) {
	                                        br.close();
	                                 }
	                         
	                          } catch ( Exception e ) {
	                                 e.printStackTrace();
	                          }
	                   }
	                   result  = sb.toString();
	            }
	        } catch ( Exception e ) {
	        }

	        return result;
		
	}

	/**
	 * Same read loop as getDataFromHttp, but it forces a TLS socket factory. The result depends on
	 * the failure: "failed to connect" for a non-200 code, and "Failed to Connect" for any
	 * exception, such as an http URL whose connection cannot be cast to HttpsURLConnection.
	 */
	public static String getDataFromHttps(String urlString) {

		String result = "Failed to Connect";
        try {
               SSLContext sslContext = SSLContext.getInstance("TLS");
               // default trust managers: the server certificate is verified
               sslContext.init(null, null, null);

               URL link = new URL(urlString);
               
               
               HttpsURLConnection httpCon = (HttpsURLConnection)link.openConnection();
               httpCon.setConnectTimeout(TIMEOUT_VALUE);
               httpCon.setReadTimeout(TIMEOUT_VALUE);
               // Must run before getResponseCode opens the connection for this factory to be used.
               httpCon.setSSLSocketFactory(sslContext.getSocketFactory());

               if ( httpCon.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                      result = "failed to connect";
               } else {
                      InputStream is = httpCon.getInputStream();
                     
                      BufferedReader br = null;
                      StringBuilder sb = null;
                     
                      try {
                            sb = new StringBuilder();
                            br = new BufferedReader(new InputStreamReader(is));
                      
                            String results = null;
                            
                            while ( (results = br.readLine() ) != null ) {
                                  sb.append(results);
                            }
                           
                      } catch (Exception e) {
                            e.printStackTrace();
                      } finally {
                            try {
                                  if ( br != null ) {
                                        br.close();
                                  }
                            } catch (Exception e) {
                                  e.printStackTrace();
                            }
                      }
                     
                      result = sb.toString();
               }
        } catch (Exception e) {
        	
        }
        
		
		return result;
	}
	
	/**
	 * Queries the address-lookup service for ipval and returns "city,region,country" from its JSON
	 * reply. It returns null when the request fails or the code is not 200. It returns an empty
	 * string when the body is not JSON or lacks any of the three keys.
	 */
	public String getLocation(String ipval) {
    	String res = null;
    	
    	String domainName = "http://api.db-ip.com/addrinfo?addr="+ipval+"&api_key=YOUR_API_KEY";
    	try {
    		
    		
    		URL link = new URL(domainName);
            HttpURLConnection httpCon = (HttpURLConnection) link.openConnection();
            httpCon.setConnectTimeout(TIMEOUT_VALUE);
            httpCon.setReadTimeout(TIMEOUT_VALUE);
    		if ( httpCon.getResponseCode() != HttpURLConnection.HTTP_OK ) {
   	            throw new Exception("Failed to connect");
    		} else {
   	            InputStream is = httpCon.getInputStream();
   	            BufferedReader br = null;
   	            StringBuilder sb = new StringBuilder();
   	                   
   	            try {
   	            	br  = new BufferedReader(new InputStreamReader(is));
   	                   
   	                String results = null;
   	                         
   	                while ( (results = br.readLine() ) != null ) {
   	                	sb.append(results);
   	                }
   	                         
   	            } catch (Exception e) {
   	                   e.printStackTrace();
   	                          
   	            } finally {
   	            	try {
   	                                 if ( br != null ) {
   	                                        br.close();
   	                                 }
   	                         
   	            	} catch ( Exception e ) {
   	            		e.printStackTrace();
   	               	}
   	            }

   	            String response  = sb.toString();
    			
   	    		try {
   	            	JSONObject jObj = new JSONObject(response);
   	            	// getString throws when a key is absent, which sends control to the catch
   	            	// below; each value is trimmed before use.
   	            	String regionName = jObj.getString("stateprov").trim();
   	            	ErrorLogger.logInfo(TAG,"getLocation",regionName);
   	            	String country = jObj.getString("country").trim();
   	            	ErrorLogger.logInfo(TAG,"getLocation",country);
   	            	String city = jObj.getString("city").trim();
   	            	ErrorLogger.logInfo(TAG,"getLocation",city);
   	            	// For example, city Pune, stateprov Maharashtra and country India give
   	            	// "Pune,Maharashtra,India"; the city comes first even though the region is
   	            	// read first.
   	            	res = city + "," + regionName +"," + country;
   	            	
   	            	
   	        	} 
   	        	catch(Exception e) {
   	        		// Parse or key errors yield an empty string, which is distinct from the null
   	        		// left by connection failures.
   	        		res="";	
   	        	}
   			}

       	} catch (Exception e) {
       		e.printStackTrace();
    	}
    	
		return res;
    	
    }


}
