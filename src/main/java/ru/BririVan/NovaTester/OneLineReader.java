package ru.BririVan.NovaTester;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class OneLineReader {

	/**
	 * Reads the number on the first line of the file; sources that report microamps are divided
	 * by 1000 into milliamps. A file that does not read or parse gives 0.
	 */
	public static long getValue (File file, boolean convertToMillis)
	{
		    long result=0;

		    try {
		      BufferedReader br=new BufferedReader(new FileReader(file));
		      String currLine = br.readLine ();
		      br.close ();

		      result = Long.parseLong(currLine.trim());
		      if (convertToMillis)
		    	  result = result/1000;

		     } catch (Exception ex) {
		    	 Log.e("CurrentWidget",ex.getMessage(),ex);
		    }

		 return result;
	}
}
