/*
 * Scans a text file line by line for a charge or a discharge field written as "name: number" and
 * returns the first usable number as a Long. Discharge values are always made negative. The result
 * is null when no matching line parses or the file cannot be read, and errors are logged rather
 * than thrown.
 */
package ru.BririVan.NovaTester;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class BattAttrTextReader {

	public static Long getValue (File file, String discharge_field,String charge_field)
	{
		    Long result=null;

		    try {			      
		      FileReader fr=new FileReader(file);
		      BufferedReader br=new BufferedReader(fr);
		      String currLine = br.readLine ();		
		      String charge_f=charge_field+": ";
		      String discharge_f=discharge_field+": ";
		      
		      while(currLine != null ) {

		    	  if(currLine.contains(charge_field)) {
		    		  // A charge of zero or an unparsable one does not stop the scan, so a later
		    		  // line can still supply a value; for example "I: 350" gives 350 and stops.
		    		  String valueStr=currLine.substring(currLine.indexOf(charge_f)+charge_f.length());		
			    	  try{			    
					     result = Long.parseLong(valueStr); 
					     if (result != 0)
					    	 break;
					  }catch(NumberFormatException nfe){
						  Log.e("-",nfe.getMessage(),nfe);
					  }
					}

		    	  // a discharge value is always returned as negative
		    	  if(currLine.contains(discharge_field)) {
		    		  String valueStr=currLine.substring(currLine.indexOf(discharge_f)+discharge_f.length());	
			    	  try{
			    		 // For example "-120" and "120" both become -120, and the scan stops here
			    		 // even when parsing fails.
			    		 long temp=Math.abs(Long.parseLong(valueStr));		    	 					     
					     result = -1*temp; 					     
					  }catch(NumberFormatException nfe){
					     
					     Log.e("CurrentWidget",nfe.getMessage(),nfe);
					  }
			    	  break;
					}
		    	currLine = br.readLine ();
		      }
		      br.close ();
		      fr.close();
		      
		     } catch (Exception ex) {
		    	 Log.e("CurrentWidget",ex.getMessage(),ex);	    	
		    }
		  
		 return result;
	}
}
