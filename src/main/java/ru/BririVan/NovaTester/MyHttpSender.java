/*
 * Wraps three HTTP tasks: posting a string as a form field, fetching a page as text, and
 * downloading a URL into a file. Each method builds its own client or connection, catches its own
 * errors and reports the outcome only through its return value (a response string, null, or 0/1).
 * A static timestamp records when the last GET finished without an exception, and other classes in
 * the package can read it through getLastSendTime.
 */
package ru.BririVan.NovaTester;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class MyHttpSender  {
	private Context mContext=this.getApplicationContext();
	private ClientConnectionManager clientConnectionManager;
	private HttpParams params;
	private HttpContext context;
    private HttpPost postSendPosition;
	private ProgressBar progress;
	private static long lastSendTime=0;

	/**
	 * Sends strRequest as the URL-encoded form field "test" and returns the whole response body as
	 * a string, or null if any step throws.
	 */
	public String HttpSender(String strRequest) { 
		String answer=null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://collector.example/ajax/receiver.ajax.php");		


		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			nameValuePairs.add(new BasicNameValuePair("test", strRequest)); 
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
			HttpResponse response = httpclient.execute(httppost); 				
			answer = EntityUtils.toString(response.getEntity());		
		}
		catch (Exception e) {		
		}	 
		
		return answer;
	}

	private Context getApplicationContext() {
		return null;
	}

	public String getRequest(String url) 
	    {
	        String ret = null;
			
	        HttpClient httpclient = new DefaultHttpClient();  //Создаем клиента
	        HttpGet httpget = new HttpGet(url);             //Создаем запрос
	        try 
	        {        
	            HttpResponse response = httpclient.execute(httpget);  //Выполняем запрос
	     
	            // The body is always decoded as windows-1251, whatever charset the server
	            // declares.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),Charset.forName("windows-1251")));
	            
	            StringBuffer buffer = new StringBuffer();
	            
	            // For any status other than 200 the result is "ERROR: " plus the code, for example
	            // "ERROR: 404", instead of the body, so callers must tell this apart from page
	            // text.
	            int statuscode=response.getStatusLine().getStatusCode();
	            if(statuscode==HttpStatus.SC_OK) {
	            	
	            	String strContentLine="";
	            	while(true)
		            {
		                strContentLine = reader.readLine();		              
		                if (strContentLine != null) {
		                	// readLine drops line terminators, so the joined text has no newlines
		                	// between the original lines.
		                	buffer.append(strContentLine);
	                	} 
		                else 
			              break;	                                        
		            }
	            	ret=buffer.toString();
		            
	            } else {
	            	ret="ERROR: "+statuscode;
	            }                         
	            reader.close();
	            // Set after non-200 responses as well, but not when an exception skips this line.
	            lastSendTime=System.currentTimeMillis();
	        } 
	        catch (ClientProtocolException e) 
	        {
	        } 
	        catch (IOException e) 
	        {
	        }
	            
	        // Stays null when executing the request or reading the body threw.
	        return ret;        
	}
	
	/**
	 * Returns 1 once the whole response body has been written to myDir/name_file, and 0 if the
	 * directory could not be created or an IOException occurred. mkdir creates only the last path
	 * element, so a missing parent directory leaves exists false and skips the download.
	 */
	public int myDownloadFile(String link, String myDir, String name_file)
	{
			
		   int result=0;
		   try {
				
				  File root = new File(myDir);
				  boolean exists=true;
				  if (!root.exists()) {
					  exists = root.mkdir();
				  }
				  if (exists) {
				   URL url = new URL(link);
				   HttpURLConnection c = (HttpURLConnection) url.openConnection();
				   c.setRequestMethod("GET");				  
				   c.connect();
				
		
				  
						   // Replaces any existing file of that name.
						   FileOutputStream outPut = new FileOutputStream (new File(myDir+"/"+name_file) );
						   InputStream in = c.getInputStream( );
						   byte[] buffer = new byte[1024];
						   int len = 0;
						   // read returns -1 at end of stream, which ends the loop; a return of 0
						   // would also end it.
						   while ( (len = in.read(buffer)) > 0) {
						    outPut.write(buffer,0,len);
						  
						   }
						   outPut.close();		  
						   in.close();
						   c.disconnect();
						   result=1;			  
				  }
				   
				   
				  } catch (IOException e) {
					  e.printStackTrace();
					 
					  Log.e("myDownloadFile",e+"");				
				   }
			return result;
	}	

	private void showToast(String msg){
		Toast mToast = Toast.makeText(mContext,msg, Toast.LENGTH_LONG);
	    mToast.show();
	}

	/**
	 * Milliseconds since the epoch, or 0 until the first GET completes.
	 */
	static long getLastSendTime()
	{
		return lastSendTime ;
	}

}
