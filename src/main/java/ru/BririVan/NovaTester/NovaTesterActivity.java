/*
 * Runs a battery discharge benchmark on the phone and shows live battery readings. A battery
 * broadcast receiver keeps shared static fields (level, voltage, temperature, health, plug state)
 * up to date. Two timers read those fields on the UI thread: one refreshes the readout every
 * second, and one drives the benchmark. Starting a run launches four busy-loop threads and a
 * bright-screen wake lock to drain the battery. The run then measures how many seconds each
 * percent of charge takes, estimates capacity from that rate and the current draw, and stores a
 * JSON result that can later be posted to a server; per-model current specs are fetched the same
 * way and kept in SharedPreferences.
 */
package ru.BririVan.NovaTester;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovaTesterActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Static so that the static getAmperage can pass it to the error reporter; it is only assigned
	 * in onCreate.
	 */
	private static Context mContext;
	
	private TextView tvStatus;
	private TextView tvCapacity;
	private TextView tvRealCapacity;
	private TextView tvBenchTime;
	private TextView tvSecPerScale;
	private TextView tvCpu;
	private TextView tvBenchmarkTimeTitle;
	private ImageView ivBatteryLevel;
	
	private MyHttpSender httpSender;
	
	/**
	 * timer1 is created by oneSecondTimer, timer3 drives the once-a-second readout refresh, and
	 * timer4 drives benchmark sampling and is cancelled in stopBenchmark.
	 */
	static Timer timer1 = null;
	static Timer timer2 = null;
	static Timer timer3 = null;
	static Timer timer4 = null;
	static Timer timer5 = null;
	
	private static final String SoundAlarmActivity = null;
	
	/**
	 * Load threads started by startBenchmark; each one's loop polls its own interrupted flag, so
	 * closeThreads stops them by interrupting these references.
	 */
	private static Thread CpuThread1 = null;
	private static Thread CpuThread2 = null;
	private static Thread CpuThread3 = null;
	private static Thread CpuThread4 = null;

	/**
	 * Holds no values; the field is never filled.
	 */
	int[] cpuUsage = null;
	
	/**
	 * Epoch seconds; reset to the tick at which warmup ends, so benchmarkTime counts only the
	 * measured phase.
	 */
	static long startBenchmarkTime=0;
	static long stopBenchmarkTime=0;
	static long currentTime=0;

	/**
	 * Millisecond timestamps bracketing the interval over which the discharge current is
	 * integrated into otkus; lT moves up to cT after each integration.
	 */
	static long cT=0;
	static long lT=0;
	
	/**
	 * Seconds elapsed since startBenchmarkTime, recomputed on every benchmark tick.
	 */
	static long benchmarkTime=0;
	static long correctedBenchmarkTime;
	static long correctedStartBenchmarkTime=0;
	static int health = 0;
    static String strHealth = "Unknown";
    /**
     * level is written both by onCreate and by the receiver, each scaling EXTRA_LEVEL to percent.
     */
    static int rawlevel = 0;
    static int level = 0;
    static int scale = 0;
    static int voltage = 0;
    static int temp = 0;
    static int plugged = 0;
    
    /**
     * Snapshot taken at start and again when warmup ends; benchmarkLevel is measured as the drop
     * from this value.
     */
    static int startBenchmarkLevel = 0;
    static int startScale = 0;
    static int startVoltage = 0;
    static int startTemp = 0;
    
    static int currentLevel = 0;
    static int currentScale = 0;
    static int currentVoltage = 0;
    static int currentTemp = 0;
    
    /**
     * Previous-tick values; levelDiff and voltageDiff are only computed once these are non-zero,
     * so the first tick after launch produces no difference.
     */
    static int lastLevel = 0;
    static int lastScale = 0;
    static int lastVoltage = 0;
    static int lastTemp = 0;
	        
    static int levelDiff = 0;
    static int voltageDiff = 0;

    /**
     * myCapacity is the estimate from rate times the spec current ma; myRealCapacity comes from
     * integrating the measured current.
     */
    static int myCapacity = 0;
    static int myRealCapacity = 0;
    /**
     * otkus is the charge used in one integration interval in thousandths of a mAh; otkusSum
     * accumulates it and otkusLevel counts the percent steps it was spread over.
     */
    static int otkus = 0;
    static int otkusSum = 0;
    static int otkusLevel = 0;
    static int benchmarkLevel = 0;
    /**
     * SecPerScale is the average seconds per percent since warmup ended; lastSecPerScale is the
     * length of the latest single percent step.
     */
    static int SecPerScale = 0;
    static int lastSecPerScale = 0;
    
    static long lastPointTime = 0;
    
    static float projectedDischargeSec = 0;
    static float dischargeSecLastLevel = 0;
    
	private final DateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
	private final DateFormat fileFormatter = new SimpleDateFormat("dd-MM-yy");
	
	PowerManager pm = null;
	PowerManager.WakeLock wl = null;
        
    /**
     * ma is the per-model current taken from the downloaded specs and persisted under the "ma"
     * setting; realMa is the latest reading from getAmperage, negative while discharging.
     */
    static int ma = 0;
    static long realMa = 0;
    static int defaultBatteryCapacity = 0;
    
    /**
     * False during warmup; set once the warmup drop is reached, which switches the timer from
     * warmup progress to measurement.
     */
    static boolean FirstBenchmarkFix = false;
    static int benchmarkProgress = 0;
    /**
     * Defaults match benchmark type 1; readPreferences overwrites them and startBenchmark
     * recomputes warmupSteps from the current level.
     */
    static int warmupSteps = 5;
    static int benchmarkSteps = 30;
	static int benchmarkStartStep = 60;
	
	int dnlRes =0;
    
    /**
     * Static toggle that both starts and stops a run; stopBenchmark unchecks it by looking it up
     * again.
     */
    static ToggleButton tg;
    
    File sd;
    File reportdir;
    File reportFile;
    
    /**
     * Path of the daily log file, built once in onCreate; every log line is appended to it by
     * writeStrToFile.
     */
    static String reportFn = "";
    static String templatesFn = "";
    static String tmpLine = "";

    static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    boolean compatibleModel = false;
    
    String dBrand="";
    String dManufactured="";
    String dDevice="";
    String dProduct="";
    String dModel="";
    /**
     * Filled in stopBenchmark after a completed run and saved as a string under
     * LastJsonBenchmarkResult; stabilityJson maps each measured percent step to its duration in
     * seconds.
     */
    JSONObject jsonBenchmarkResult = new JSONObject();
    JSONObject stabilityJson = new JSONObject();
    
	/**
	 * Mirrors of the default SharedPreferences, reloaded by readPreferences on create and on every
	 * toggle click.
	 */
	public int preferencesTypeBenchmark = 1;
	public int preferencesBatteryCapacity = 0;
	public boolean preferencesCheckBrightnessLevel = true;
	public boolean preferencesCheckAutomaticBrightnessMode = true;
	public boolean preferencesCheckWiFi = true;
	public boolean preferencesCheckGsm = true;
	public boolean preferencesUseLog = true;
    
	public String applicationName = "";

	private static ProgressDialog mDialog = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Bound before anything else so that failures later in this method can be passed to
    	// reportError.
    	RoboErrorReporter.bindReporter(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Loaded first so that the preset step counts and the log flag are in place before the log
        // line below.
        readPreferences();
        
        mContext = getBaseContext();
        
        dBrand=Build.BRAND;
        dManufactured=Build.MANUFACTURER;
        dDevice=Build.DEVICE;
        dProduct=Build.PRODUCT;
        dModel=Build.MODEL;
        
        TextView tvModel = (TextView)findViewById(R.id.textModel);
        TextView tvDefaultMa = (TextView)findViewById(R.id.textDefaultMa);
        TextView tvRealMa = (TextView)findViewById(R.id.textRealMa);        

        tvStatus = (TextView) findViewById(R.id.textStatus);
        tvBenchTime = (TextView) findViewById(R.id.textBenchTime);
        tvCapacity = (TextView) findViewById(R.id.textSinteticCapacity);
        tvRealCapacity = (TextView) findViewById(R.id.textRealCapacity);
        tvSecPerScale = (TextView) findViewById(R.id.textSecPerScale);
        tvBenchmarkTimeTitle = (TextView) findViewById(R.id.textTitleBenchTime);       
        ivBatteryLevel = (ImageView)findViewById(R.id.imageViewBatteryLevel);
        
        tg = (ToggleButton) findViewById(R.id.toggleButtonTest);
        tg.setOnClickListener(this);
        
        applicationName = getString(R.string.app_name);
        
        this.setTitle(getString(R.string.app_name)+" - "+getVersionName(this));
                
        // One file per calendar day, named with the dd-MM-yy date, so several launches on the same
        // day append to the same report.
        reportFn = Environment.getExternalStorageDirectory() + "/NovaTester/reports/" + String.format("report-%s.txt", fileFormatter.format(new Date(System.currentTimeMillis())));
        if (preferencesUseLog)
        {
        	writeStrToFile(reportFn, "\n" + dateTimeFormat.format(new Date(System.currentTimeMillis())) + ": app started\n");
        }
                
        try
        {
            // On first launch the setting is absent and readSetting returns "", so both values are
            // seeded with "0"; a non-numeric stored value throws here and is only reported.
            if (readSetting("ma").contentEquals("")) {
    	    	writeSetting("ma", "0");
    	    	writeSetting("defaultBatteryCapacity", "0");
    	    	ma=0;
    	    	defaultBatteryCapacity=0;
    	    } else {
    	    	ma = Integer.parseInt(readSetting("ma"));
    	    	defaultBatteryCapacity = Integer.parseInt(readSetting("defaultBatteryCapacity"));
    	    }        	
        }
        catch (Exception e) 
        {
			e.printStackTrace();
			RoboErrorReporter.reportError(getBaseContext(),e);
		}
        
        try
        {
        	// A first current reading for the readout; if no sysfs source exists this is 0.
        	realMa = getAmperage();
        }
        catch (Exception e) 
        {
			e.printStackTrace();
			RoboErrorReporter.reportError(getBaseContext(),e);
		} 

	    tvModel.setText(Build.MODEL);
	    tvDefaultMa.setText(String.valueOf(ma) + "mA");
	    tvStatus.setText("");
	    
	    if (ma>0) 
	    {
	    	tvRealMa.setText(String.valueOf(ma) + "mA");
	    }
	    else
	    {
	    	tvRealMa.setText("0mA");
	    }
	    
	    if (realMa<0) 
	    {
	    	tvRealMa.setText(String.valueOf(realMa) + "mA");
	    }
	    else if (realMa>0)
	    {
	    	tvRealMa.setText("+"+String.valueOf(realMa) + "mA");
	    }
	    else
	    {
	    	tvRealMa.setText("0mA");
	    }
	    
	    // With neither a spec current nor a live reading, no capacity in mAh can be derived, so
	    // the user is prompted to fetch the specs.
	    if (ma==0 && realMa==0) {
	    	showErrorBox(getString(R.string.pressGetSpecifications));
        }
	 
		
		// Passing a null receiver returns the last sticky battery broadcast right away, giving
		// starting values before the real receiver fires.
		Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
 				
		rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
	         
		// Scales the raw level to percent, e.g. raw 150 on scale 200 gives 75.
		level = (rawlevel * 100) / scale;
						
		try 
        {
        // From here on the receiver overwrites the shared battery fields on every battery change;
        // it is unregistered from the exit dialog or in onDestroy.
        registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
		catch (Exception e) 
        {
			e.printStackTrace();
			myToast("registerReceiver ERROR: " + e);
		}
		
		// Plays a one-shot fill animation from empty up to the current percent, then the refresh
		// timer takes over with single frames.
		initBatteryLevelImg(0,level);
		batteryUpdateUiTimer();	
      
    }
    
    
    /**
     * Builds a one-shot animation with one zero-duration frame per percent from startLevel to
     * endLevel; both bounds must lie in 0..100, or the lookup into the 101-entry table throws.
     */
    private void initBatteryLevelImg(int startLevel, int endLevel)
    {
    	final AnimationDrawable mAnimation = new AnimationDrawable();
    	mAnimation.setOneShot(true);
       
        int[] imgIds = {
                        R.drawable.battery_level_0,R.drawable.battery_level_1,R.drawable.battery_level_2,R.drawable.battery_level_3,
                        R.drawable.battery_level_4,R.drawable.battery_level_5,R.drawable.battery_level_6,R.drawable.battery_level_7,
                        R.drawable.battery_level_8,R.drawable.battery_level_9,R.drawable.battery_level_10,R.drawable.battery_level_11,
                        R.drawable.battery_level_12,R.drawable.battery_level_13,R.drawable.battery_level_14,R.drawable.battery_level_15,
                        R.drawable.battery_level_16,R.drawable.battery_level_17,R.drawable.battery_level_18,R.drawable.battery_level_19,
                        R.drawable.battery_level_20,R.drawable.battery_level_21,R.drawable.battery_level_22,R.drawable.battery_level_23,
                        R.drawable.battery_level_24,R.drawable.battery_level_25,R.drawable.battery_level_26,R.drawable.battery_level_27,
                        R.drawable.battery_level_28,R.drawable.battery_level_29,R.drawable.battery_level_30,R.drawable.battery_level_31,
                        R.drawable.battery_level_32,R.drawable.battery_level_33,R.drawable.battery_level_34,R.drawable.battery_level_35,
                        R.drawable.battery_level_36,R.drawable.battery_level_37,R.drawable.battery_level_38,R.drawable.battery_level_39,
                        R.drawable.battery_level_40,R.drawable.battery_level_41,R.drawable.battery_level_42,R.drawable.battery_level_43,
                        R.drawable.battery_level_44,R.drawable.battery_level_45,R.drawable.battery_level_46,R.drawable.battery_level_47,
                        R.drawable.battery_level_48,R.drawable.battery_level_49,R.drawable.battery_level_50,R.drawable.battery_level_51,
                        R.drawable.battery_level_52,R.drawable.battery_level_53,R.drawable.battery_level_54,R.drawable.battery_level_55,
                        R.drawable.battery_level_56,R.drawable.battery_level_57,R.drawable.battery_level_58,R.drawable.battery_level_59,
                        R.drawable.battery_level_60,R.drawable.battery_level_61,R.drawable.battery_level_62,R.drawable.battery_level_63,
                        R.drawable.battery_level_64,R.drawable.battery_level_65,R.drawable.battery_level_66,R.drawable.battery_level_67,
                        R.drawable.battery_level_68,R.drawable.battery_level_69,R.drawable.battery_level_70,R.drawable.battery_level_71,
                        R.drawable.battery_level_72,R.drawable.battery_level_73,R.drawable.battery_level_74,R.drawable.battery_level_75,
                        R.drawable.battery_level_76,R.drawable.battery_level_77,R.drawable.battery_level_78,R.drawable.battery_level_79,
                        R.drawable.battery_level_80,R.drawable.battery_level_81,R.drawable.battery_level_82,R.drawable.battery_level_83,
                        R.drawable.battery_level_84,R.drawable.battery_level_85,R.drawable.battery_level_86,R.drawable.battery_level_87,
                        R.drawable.battery_level_88,R.drawable.battery_level_89,R.drawable.battery_level_90,R.drawable.battery_level_91,
                        R.drawable.battery_level_92,R.drawable.battery_level_93,R.drawable.battery_level_94,R.drawable.battery_level_95,
                        R.drawable.battery_level_96,R.drawable.battery_level_97,R.drawable.battery_level_98,R.drawable.battery_level_99,
                        R.drawable.battery_level_100};
        // Frame i shows drawable battery_level_i, so the table index is the percent itself.
        for (int frameNum=startLevel; frameNum<=endLevel; frameNum++) {
        	mAnimation.addFrame(getResources().getDrawable(imgIds[frameNum]), 0);
        }
        	    
        ivBatteryLevel.setBackgroundDrawable(mAnimation);
        mAnimation.setVisible(true, true);
        // Started through post so the animation begins only once the view is attached and laid
        // out.
        ivBatteryLevel.post(new Runnable() {
        	            			
        	@Override
        	public void run() {
        		mAnimation.start();
        	}
        });
    }

    /**
     * Shows one static frame for the given percent; called every second by the refresh timer with
     * the shared level, which must be 0..100 to index the 101-entry table.
     */
    private void setBatteryLevelImg(int batteryLevel)
    {
    	final AnimationDrawable mAnimation = new AnimationDrawable();
    	mAnimation.setOneShot(true);
       
        int[] imgIds = {
                        R.drawable.battery_level_0,R.drawable.battery_level_1,R.drawable.battery_level_2,R.drawable.battery_level_3,
                        R.drawable.battery_level_4,R.drawable.battery_level_5,R.drawable.battery_level_6,R.drawable.battery_level_7,
                        R.drawable.battery_level_8,R.drawable.battery_level_9,R.drawable.battery_level_10,R.drawable.battery_level_11,
                        R.drawable.battery_level_12,R.drawable.battery_level_13,R.drawable.battery_level_14,R.drawable.battery_level_15,
                        R.drawable.battery_level_16,R.drawable.battery_level_17,R.drawable.battery_level_18,R.drawable.battery_level_19,
                        R.drawable.battery_level_20,R.drawable.battery_level_21,R.drawable.battery_level_22,R.drawable.battery_level_23,
                        R.drawable.battery_level_24,R.drawable.battery_level_25,R.drawable.battery_level_26,R.drawable.battery_level_27,
                        R.drawable.battery_level_28,R.drawable.battery_level_29,R.drawable.battery_level_30,R.drawable.battery_level_31,
                        R.drawable.battery_level_32,R.drawable.battery_level_33,R.drawable.battery_level_34,R.drawable.battery_level_35,
                        R.drawable.battery_level_36,R.drawable.battery_level_37,R.drawable.battery_level_38,R.drawable.battery_level_39,
                        R.drawable.battery_level_40,R.drawable.battery_level_41,R.drawable.battery_level_42,R.drawable.battery_level_43,
                        R.drawable.battery_level_44,R.drawable.battery_level_45,R.drawable.battery_level_46,R.drawable.battery_level_47,
                        R.drawable.battery_level_48,R.drawable.battery_level_49,R.drawable.battery_level_50,R.drawable.battery_level_51,
                        R.drawable.battery_level_52,R.drawable.battery_level_53,R.drawable.battery_level_54,R.drawable.battery_level_55,
                        R.drawable.battery_level_56,R.drawable.battery_level_57,R.drawable.battery_level_58,R.drawable.battery_level_59,
                        R.drawable.battery_level_60,R.drawable.battery_level_61,R.drawable.battery_level_62,R.drawable.battery_level_63,
                        R.drawable.battery_level_64,R.drawable.battery_level_65,R.drawable.battery_level_66,R.drawable.battery_level_67,
                        R.drawable.battery_level_68,R.drawable.battery_level_69,R.drawable.battery_level_70,R.drawable.battery_level_71,
                        R.drawable.battery_level_72,R.drawable.battery_level_73,R.drawable.battery_level_74,R.drawable.battery_level_75,
                        R.drawable.battery_level_76,R.drawable.battery_level_77,R.drawable.battery_level_78,R.drawable.battery_level_79,
                        R.drawable.battery_level_80,R.drawable.battery_level_81,R.drawable.battery_level_82,R.drawable.battery_level_83,
                        R.drawable.battery_level_84,R.drawable.battery_level_85,R.drawable.battery_level_86,R.drawable.battery_level_87,
                        R.drawable.battery_level_88,R.drawable.battery_level_89,R.drawable.battery_level_90,R.drawable.battery_level_91,
                        R.drawable.battery_level_92,R.drawable.battery_level_93,R.drawable.battery_level_94,R.drawable.battery_level_95,
                        R.drawable.battery_level_96,R.drawable.battery_level_97,R.drawable.battery_level_98,R.drawable.battery_level_99,
                        R.drawable.battery_level_100};
        
        mAnimation.addFrame(getResources().getDrawable(imgIds[batteryLevel]), 0);
    	    
        ivBatteryLevel.setBackgroundDrawable(mAnimation);
        mAnimation.setVisible(true, true);
        ivBatteryLevel.post(new Runnable() {
        	            			
        	@Override
        	public void run() {
        		mAnimation.start();
        	}
        });
    }
  
    /**
     * Reads the sticky battery broadcast; only USB and AC count as charging, and any other plug
     * value, including -1 when the extra is missing, gives false.
     */
    public boolean getPowerStatus() {
    	Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int plugType = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    	boolean isCharging = plugType == BatteryManager.BATTERY_PLUGGED_USB ||
    	                     plugType == BatteryManager.BATTERY_PLUGGED_AC;
   
    	return isCharging;
    }

    // Probes the known sysfs current sources in order; the first one found is returned.
    public static long getAmperage() {	
		
    	long ca = 0L;
    	
		try 
		{
			// Once this file exists the method returns even when no value was parsed, leaving 0
			// and skipping all later probes.
			if (Build.MODEL.toLowerCase().contains("htc one x"))
			{
				File f = new File("/sys/class/power_supply/battery/batt_attr_text");
				if (f.exists()) {
					Long value = BattAttrTextReader.getValue(f, "I_MBAT", "I_MBAT");
					if (value != null) {ca = value;}
					return ca;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			// Same parser as above but on smem_text with other key names; again the presence of
			// the file alone ends the probing.
			if (Build.MODEL.toLowerCase().contains("wildfire s"))
			{
				File f = new File("/sys/class/power_supply/battery/smem_text");
				if (f.exists()) {
					Long value = BattAttrTextReader.getValue(f, "eval_current", "batt_current");
					if (value != null) {ca = value;}
					return ca;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}

		try 
		{
			if (Build.MODEL.toLowerCase().contains("triumph") ||
				Build.MODEL.toLowerCase().contains("ls670") ||
				Build.MODEL.toLowerCase().contains("gt-i9300"))
			{
				File f = new File("/sys/class/power_supply/battery/current_now");
				if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			if (Build.MODEL.toLowerCase().contains("desire hd") ||
				Build.MODEL.toLowerCase().contains("desire z") ||
				Build.MODEL.toLowerCase().contains("inspire") ||
				Build.MODEL.toLowerCase().contains("pg41200"))
			{
				File f = new File("/sys/class/power_supply/battery/batt_current");
				if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			if (Build.MODEL.toLowerCase().contains("nookcolor"))
			{
				File f = new File("/sys/class/power_supply/max17042-0/current_now");
				if (f.exists()) {ca = OneLineReader.getValue(f, true); return ca;}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			// From here on the probes depend only on which files exist, not on the model name, and
			// the first existing file decides the result.
			File f = new File("/sys/devices/platform/ds2784-battery/getcurrent");
			if (f.exists()) {ca = OneLineReader.getValue(f, true); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			File f = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/ds2746-battery/current_now");
			if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			File f = new File("/sys/class/power_supply/battery/charger_current");
			if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			// Exact, case-insensitive model match, unlike the substring checks above.
			if (Build.MODEL.equalsIgnoreCase("MSM"))
			{
				File f = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/battery/current_now");
				if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
			
		// The file is only used here to detect the source; SMemTextReader.getValue takes no path,
		// and a null result falls through to the next probe.
		try 
		{
			File f = new File("/sys/class/power_supply/battery/smem_text");
			if (f.exists()) {
				Long value = SMemTextReader.getValue();
				if (value != null) {ca = value; return ca;}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
			
		try 
		{
			File f = new File("/sys/class/power_supply/battery/batt_attr_text");
			if (f.exists()) {
				Long value = BattAttrTextReader.getValue(f, "batt_discharge_current", "batt_current");
				if (value != null) {ca = value; return ca;}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			File f = new File("/sys/class/power_supply/battery/batt_current");
			if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			File f = new File("/sys/class/power_supply/battery/current_now");
			if (f.exists()) {ca = OneLineReader.getValue(f, true); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
				
		try 
		{
			File f = new File("/sys/class/power_supply/battery/batt_chg_current");
			if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			File f = new File("/sys/class/power_supply/bq27520/current_now");
			if (f.exists()) {ca = OneLineReader.getValue(f, true); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		try 
		{
			File f = new File("/sys/devices/platform/cpcap_battery/power_supply/usb/current_now");
			if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
			
		try 
		{
			File f = new File("/sys/EcControl/BatCurrent");
			if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
			
		try 
		{
			File f = new File("/sys/class/power_supply/battery/batt_current_now");
			if (f.exists()) {ca = OneLineReader.getValue(f, false); return ca;}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		
		// The last probe does not return early; its value, or the 0 from the start, reaches the
		// final return.
		try 
		{
			File f = new File("/sys/class/power_supply/battery/batt_current_adc");
			if (f.exists()) {ca = OneLineReader.getValue(f, false);}
		} catch (Exception e) {
			e.printStackTrace();
			RoboErrorReporter.reportError(mContext,e);
		}
		return ca;
	}       

    
    public void oneSecondTimer () 
    {
    	timer1 = new Timer();
    	timer1.schedule(new TimerTask() {
    		
    	@Override
    	public void run() {
    		runOnUiThread(new Runnable() {
    	   		
    		@Override
    		public void run() {
    			long l = System.currentTimeMillis()/1000;
    		    }
    		});
    	}
    	}, 0L, 1 * 1000);
        }

    /**
     * Runs every second after a 1.5 second delay; the work is posted to the UI thread because it
     * updates views, so the sysfs reads in getAmperage also run there.
     */
    public void batteryUpdateUiTimer()
    {
    	timer3 = new Timer();
    	timer3.schedule(new TimerTask() {
    		
    	@Override
    	public void run() {
    		runOnUiThread(new Runnable() {
    	   		
    		@Override
    		public void run() {
    			realMa = getAmperage();
    			
    			TextView tvBatteryPercent = (TextView)findViewById(R.id.textBatteryPercent);
    			tvBatteryPercent.setText(Integer.toString(level) + "%");
    			
    			TextView tvBatteryVoltage = (TextView)findViewById(R.id.textBatteryVoltage);
    			// Values above 100 are taken as millivolts, smaller ones as whole volts, since the
    			// unit of EXTRA_VOLTAGE is not enforced.
    			if (voltage > 100)
    			{
    				tvBatteryVoltage.setText(Integer.toString(voltage) + "mV");
    			}
    			else
    			{
    				tvBatteryVoltage.setText(Integer.toString(voltage) + "V");
    			}
    			
    			TextView tvBatteryTemperature = (TextView)findViewById(R.id.textBatteryTemperature);
    			// temp is already whole degrees because the receiver divides the reported tenths
    			// by 10, e.g. 312 becomes 31.
    			tvBatteryTemperature.setText(Integer.toString(temp) + "\u2103");
    			
    			TextView tvBatteryHealth = (TextView)findViewById(R.id.textBatteryHealth);
    			tvBatteryHealth.setText(strHealth);
    			
    			TextView tvRealMa = (TextView)findViewById(R.id.textRealMa);
    			// Negative readings already carry their sign; positive ones get an explicit plus
    			// so the direction of current is always shown.
    			if (realMa<0) 
    			{
    				tvRealMa.setText(String.valueOf(realMa) + "mA");
    			}
    			else if (realMa>0)
    			{
    				tvRealMa.setText("+" + realMa + "mA");
    			}
    			else
    			{
    				tvRealMa.setText("0mA");
    			}
    			
    			setBatteryLevelImg(level);
    		    }
    		});
    	}
    	}, 1500L, 1000L);
        }
       	
    /**
     * Only writes the shared static fields; all display and benchmark logic reads them from the
     * timers, so the values shown lag the broadcast by up to one second.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context c, Intent intent) {

    	scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    	// Scaled to percent as in onCreate, e.g. raw 150 on scale 200 gives 75.
    	level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
    	temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) /10;
    	voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
    	
    	// Plug state is coded 0 for none or any other source, 1 for AC and 2 for USB; onClick
    	// refuses to start while it is above 0.
    	plugged = 0;
    	if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1)==BatteryManager.BATTERY_PLUGGED_AC) {
    		plugged = 1;
    	} else if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1)==BatteryManager.BATTERY_PLUGGED_USB) {
    		plugged = 2;
    	}
        	
        
        health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        // Maps the BatteryManager health code to a display label; codes not listed here, including
        // cold, show as Unknown.
        if (health==BatteryManager.BATTERY_HEALTH_GOOD) {
        	strHealth = "Good";
          } else if (health==BatteryManager.BATTERY_HEALTH_OVERHEAT) {
        	  strHealth = "Over Heat";
          } else if (health==BatteryManager.BATTERY_HEALTH_DEAD) {
        	  strHealth = "Dead";
          } else if (health==BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
        	  strHealth = "Over Voltage";
          } else if (health==BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
        	  strHealth = "Unspecified Failure";
          } else {
        	  strHealth = "Unknown";
          }
        
			try 
			{
				// Refreshes the current reading on each battery change, in addition to the
				// once-a-second refresh.
				realMa = getAmperage();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				RoboErrorReporter.reportError(getBaseContext(),e);
			}
        }
    };
    
    /**
     * Pure CPU load: the loop never blocks, so an interrupt only sets the flag checked here, and
     * the loop ends on the next pass; the computed value is discarded.
     */
    public void myWhile1()
    {
    			
	    while (!CpuThread1.isInterrupted())
	    {
	    	double randInt = Math.random();
	    	double d = randInt*2*2*2*2/2/2*2*2;
	    }
    }
    
    public void myWhile2()
    {
    			
	    while (!CpuThread2.isInterrupted())
	    {
	    	double randInt = Math.random();
	    	double d = randInt*2*2*2*2/2/2*2*2;
	    }
    }
    
    public void myWhile3()
    {
    			
	    while (!CpuThread3.isInterrupted())
	    {
	    	double randInt = Math.random();
	    	double d = randInt*2*2*2*2/2/2*2*2;
	    }
    }

    public void myWhile4()
    {
    			
	    while (!CpuThread4.isInterrupted())
	    {
	    	double randInt = Math.random();
	    	double d = randInt*2*2*2*2/2/2*2*2;
	    }
    }
    
	/**
	 * Preferences are reloaded first so that the start checks use the current step presets; the
	 * checks run only when the toggle has just been switched on.
	 */
	public void onClick(View v) {
 		
	    readPreferences();
 				
		if (tg.isChecked()) 
		{
			String errorsMsg="";
		
		if (preferencesCheckBrightnessLevel)
		{
			// Brightness is read on the 0..255 scale and only full brightness passes; e.g. 128
			// reports 128*100/255 = 50 percent. A missing setting gives -1, which also fails.
			int curBrightnesslevel = android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
			
			int curBrightnessPercent = curBrightnesslevel * 100 / 255;
			
			if (curBrightnesslevel < 255) {
				errorsMsg=errorsMsg+getString(R.string.textErrorBrightnessLevel, curBrightnessPercent);
			}
		}
			
		if (preferencesCheckAutomaticBrightnessMode)
		{
			// Automatic brightness mode would let the screen dim during the run.
			int curBrightnessAutomatic = android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
						 
			if (curBrightnessAutomatic==android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				errorsMsg=errorsMsg+getString(R.string.textErrorAutomaticBrightnessMode);
			}
		}
			
		if (preferencesCheckWiFi)
		{
		if (wifiActive()) {
			errorsMsg=errorsMsg+getString(R.string.textErrorWiFiOn);
		}
		}
		
		if (preferencesCheckGsm)
		{
		if (isMobileAvailable()) {
			errorsMsg=errorsMsg+getString(R.string.textErrorGsmOn);
		}
		}
		
		// Any external power would mask the discharge rate, so a run cannot start while plugged.
		if (plugged>0) {
			errorsMsg=errorsMsg+getString(R.string.textErrorCharge);
		}
		
		// Type 1 needs at least 60+5 = 65 percent; for type 3 readPreferences sets
		// benchmarkStartStep to level - 2, so this check always passes.
		if (level<benchmarkStartStep+warmupSteps) {
			errorsMsg=errorsMsg+getString(R.string.textErrorBatteryLow,level,benchmarkStartStep+warmupSteps);
		}
		
		// All failed checks are shown together in one dialog, and the toggle is reset so the UI
		// does not show a run that never started.
		if (!errorsMsg.contentEquals("")) {
			showErrorBox(errorsMsg);
			ToggleButton mtg = (ToggleButton) findViewById(R.id.toggleButtonTest);
			mtg.setChecked(false);
			return;
		}
		}
	    	
			// Re-reads the toggle: reaching here checked means all checks passed; unchecked means
			// the user is stopping a run.
			if (tg.isChecked()) {
				startBenchmark();
				initPower();
			} else {
				stopBenchmark();
				reInitPower();
				tvStatus.setText(R.string.textStageIdle);
			}
		
	    }
	
		
	/**
	 * Resets the per-run state, starts the load threads and schedules the once-a-second sampling
	 * timer; must be followed by initPower, as onClick does.
	 */
	public void startBenchmark() {
		startBenchmarkTime = System.currentTimeMillis() / 1000;
		startBenchmarkLevel = level;
		startVoltage = voltage;
		
		benchmarkTime = 0;
		myRealCapacity = 0;
		myCapacity = 0;
		benchmarkLevel = 0;
		otkusSum = 0;
		otkusLevel = 0;
		
		FirstBenchmarkFix = false;
		SecPerScale = 0;
		lastSecPerScale = 0;
		lastPointTime = 0;
		benchmarkProgress = 0;
		
		// Warmup lasts until the level falls to benchmarkStartStep; e.g. starting at 72 with a
		// start step of 60 gives 12 percent of warmup.
		warmupSteps = level - benchmarkStartStep;
		
		// Both timestamps start equal so the first integration interval begins at the run start.
		cT=System.currentTimeMillis();
		lT=System.currentTimeMillis();
				  				        
		final ProgressBar benchmarkProgressBar = (ProgressBar) findViewById(R.id.progressBenchmark);
		benchmarkProgressBar.setProgress(0);
		
		// Without any current value the result can only be the rating in seconds per percent, and
		// the user is told so up front.
		if (ma==0 && realMa==0) {
	    	showErrorBox(getString(R.string.textOnlyBatteryRating));
        }
		
		if (preferencesUseLog)
		{
			writeStrToFile(reportFn, dateTimeFormat.format(new Date(System.currentTimeMillis())) + ": benchmark started\n");
		}
		
		findViewById(R.id.LinearLayoutStatus).setVisibility(View.VISIBLE);
		findViewById(R.id.LinearLayoutBenchTime).setVisibility(View.VISIBLE);
		findViewById(R.id.LinearLayoutCapacity).setVisibility(View.VISIBLE);
		findViewById(R.id.LinearLayoutSecPerScale).setVisibility(View.VISIBLE);
		findViewById(R.id.LinearLayoutProgressBenchmark).setVisibility(View.VISIBLE);
	    tvStatus.setText(getString(R.string.textStage1));
		
							
    	// Four separate threads, one per loop method, so that up to four cores are kept busy; each
    	// loop watches the interrupted flag of its own static reference.
    	CpuThread1 = new Thread(new Runnable(){
	        public void run(){
	            Log.i("CpuThread1","started");
	            myWhile1();
	        }
	    });
	    CpuThread1.start();
				
		CpuThread2 = new Thread(new Runnable(){
	        public void run(){
	            Log.i("CpuThread2","started");
	            myWhile2();
	        }
	    });
		CpuThread2.start();
				
		CpuThread3 = new Thread(new Runnable(){
	        public void run(){
	            Log.i("CpuThread3","started");
	            myWhile3();
	        }
	    });
		CpuThread3.start();
				
		CpuThread4 = new Thread(new Runnable(){
	        public void run(){
	            Log.i("CpuThread4","started");
	            myWhile4();
	        }
	    });
    	CpuThread4.start();
    	
		// Fires at once and then every second; the body is posted to the UI thread because it
		// updates views and reads the fields the receiver writes.
		timer4 = new Timer();
		timer4.schedule(new TimerTask() {       		 
			@Override
			public void run() {
			runOnUiThread(new Runnable() {  	
			@Override
			public void run() {    			   				  				
			
			currentTime = System.currentTimeMillis() / 1000;
			benchmarkTime = currentTime - startBenchmarkTime;
					
			// Drop in percent since the snapshot; after warmup the snapshot is retaken, so this
			// counts only measured steps.
			benchmarkLevel = startBenchmarkLevel - level;
    						
    		if (SecPerScale>0)
    		{
    			// Shows the remaining time as well once an average exists, e.g. 600 s per percent,
    			// 30 steps and 1800 s elapsed leave 16200 s, shown as 04:30:00.
    			tvBenchTime.setText(SecToTime(benchmarkTime)+" ("+SecToTime(SecPerScale*benchmarkSteps-benchmarkTime)+")");
    		}
    		else
    		{
    			tvBenchTime.setText(SecToTime(benchmarkTime));
    		}

			if (lastLevel>0)
			{
				// levelDiff is the change since the previous one-second tick, so it is non-zero
				// only on the tick where a percent step lands.
				levelDiff = level - lastLevel;
			}
			
			if (lastVoltage>0)
			{
				voltageDiff = voltage - lastVoltage;
			}
			
			lastLevel = level;
			lastVoltage = voltage;
			lastScale = scale;
			lastTemp = temp;
						
			// During warmup each percent step advances the bar as a share of warmupSteps, e.g. 3
			// of 12 steps shows 25.
			if (!FirstBenchmarkFix && levelDiff!=0) {
				benchmarkProgress++;
				benchmarkProgressBar.setProgress(benchmarkProgress*100/warmupSteps);
				}
									
				if (levelDiff!=0) {
  		            									
    			// Warmup ends on the tick where the drop reaches warmupSteps; the time and level
    			// snapshots are retaken here so the measurement starts exactly on a percent
    			// boundary.
    			if (benchmarkLevel==warmupSteps&&!FirstBenchmarkFix) 
    				{
    					
    					FirstBenchmarkFix = true;
    					startBenchmarkTime = currentTime;
    					startBenchmarkLevel = level;
    					benchmarkLevel = 0;
    					benchmarkTime = 0;
    					lastPointTime = currentTime;
    					lT=System.currentTimeMillis();
    					myToast("Warmup complete...");

    					if (preferencesUseLog)
    					{
    						writeStrToFile(reportFn, timeFormat.format(new Date(System.currentTimeMillis())) + ":warmup:" + benchmarkTime + "sec," + level + "%," + voltage + "mV(V)," + realMa + "mA," + myCapacity + "mAh," + myRealCapacity + "mAh,lsps: " + lastSecPerScale + ",asps:" + SecPerScale + "\n");
    	    				writeStrToFile(reportFn, timeFormat.format(new Date(System.currentTimeMillis())) + ": Warmup complete\n");
    					}
    						
    					tvStatus.setText(R.string.textStage2);
    					benchmarkProgressBar.setProgress(0);
    					benchmarkProgress=0;
    				}

    			// Skipped on the warmup-completion tick itself, since benchmarkLevel and
    			// benchmarkTime were both just set to 0 there.
    			if (benchmarkTime>0&&benchmarkLevel>0&&FirstBenchmarkFix) 
    				{
    					// Long division before scaling: 1800 s over 3 percent gives 600 s per
    					// percent, projecting 60000 s for 100 percent; with ma 150 that is
    					// 60000/3600*150 = 2500 mAh.
    					projectedDischargeSec = benchmarkTime/benchmarkLevel*100;
    					myCapacity = (int) ((projectedDischargeSec/60/60)*ma);
    					SecPerScale = (int) (benchmarkTime/benchmarkLevel);
    					// Time since the previous percent step, i.e. the duration of the step that
    					// just ended.
    					lastSecPerScale = (int) (currentTime - lastPointTime);
    					lastPointTime = currentTime;
    						
    					// Integration only happens while the reading shows a discharge of more
    					// than 100 mA; realMa is negated to a positive value for the sums.
    					if (realMa<-100)
    					{

    						int realMaConverted = (int) -realMa;

    						if (voltageDiff!=0)
    						{
    							cT=System.currentTimeMillis();
    							// Interval in ms divided by 3600 times mA gives thousandths of a
    							// mAh, with the division truncated first: 60000 ms at 300 mA gives
    							// 16*300 = 4800, i.e. 4.8 mAh.
    							otkus = (int)((cT-lT)/3600*realMaConverted);
    							otkusSum=otkusSum+otkus;
    								
    							Log.e( "otkus", ""+otkus );
    							Log.e( "otkusSum", ""+otkusSum );
    							// The next interval starts here, so integration only covers spans
    							// that end on a tick where both level and voltage changed.
    							lT=cT;
    								
    							if (preferencesUseLog)
    							{
    								writeStrToFile(reportFn, timeFormat.format(new Date(System.currentTimeMillis())) + ": last -" + otkus/1000 + "mA, sum -" + otkusSum/1000 + "mA\n");
    							}
    						}

    						if (levelDiff!=0)
    						{
    							otkusLevel++;
    							// Charge per percent scaled to 100 percent; e.g. otkusSum 48000
    							// over otkusLevel 2 gives 48*100/2 = 2400 mAh.
    							myRealCapacity = (otkusSum/1000*100)/otkusLevel;
    							Log.e( "otkusLevel", ""+otkusLevel );
    							Log.e( "myRealCapacity", ""+myRealCapacity );
    						}
    					}
    							
    					if (preferencesUseLog)
    					{
    						writeStrToFile(reportFn, timeFormat.format(new Date(System.currentTimeMillis())) + ":benchmark:" + benchmarkTime + "sec," + level + "%," + voltage + "mV(V)," + realMa + "mA," + myCapacity + "mAh," + myRealCapacity + "mAh,lsps:" + lastSecPerScale + ",asps:" + SecPerScale + "\n");
    					}
    							
    					try 
    					{
    						// Records the length of each measured step keyed by its step number; a
    						// JSON error only prints a trace.
    						stabilityJson.put(""+benchmarkLevel, lastSecPerScale);
    					}
    					catch (JSONException e) {
    						e.printStackTrace();
    					}
    						
    					benchmarkProgress++;
    					benchmarkProgressBar.setProgress(benchmarkProgress*100/benchmarkSteps);
    						
    					// After benchmarkSteps measured percent steps the run ends by itself;
    					// stopBenchmark then sees a completed run and builds the result, and the
    					// wake lock is released as on a manual stop.
    					if (benchmarkProgress>=benchmarkSteps)
    					{
    						stopBenchmark();
    						reInitPower();
    						tvStatus.setText(R.string.textStageIdle);
    					}
    				} else {
    					// Any level change outside the measuring condition, e.g. during warmup,
    					// clears the displayed estimates.
    					myCapacity = 0;
    					myRealCapacity = 0;
    					projectedDischargeSec = 0;
    				}
    						
    				tvCapacity.setText(myCapacity + " mAh ");
    				tvRealCapacity.setText(myRealCapacity + " mAh ");
    				tvSecPerScale.setText("avrg:" + SecPerScale + "/last:" + lastSecPerScale);
    			}
			    }
				});
				}
				}, 0, 1000);
    }
	  
	  	  
	/**
	 * Stops the load threads and the sampling timer and resets the toggle; the result dialog and
	 * the stored JSON are only produced when the run reached benchmarkSteps after its warmup, so
	 * a manual stop records nothing.
	 */
	public void stopBenchmark() {
		myToast("Battery benchmark stoped....");
			
		findViewById(R.id.LinearLayoutProgressBenchmark).setVisibility(View.GONE);
				
		closeThreads();
	    
		if (preferencesUseLog)
		{
			writeStrToFile(reportFn, dateTimeFormat.format(new Date(System.currentTimeMillis())) + ": benchmark stoped\n");
		}
		    	
		// Unchecking the toggle in code does not fire onClick.
		ToggleButton mtg = (ToggleButton) findViewById(R.id.toggleButtonTest);
		mtg.setChecked(false); 
	    	
	    	
	if (FirstBenchmarkFix&&benchmarkProgress>=benchmarkSteps)
	{
			
	// Picks the message by what was measured: the integrated capacity when available, otherwise
	// the rate-based one, otherwise only the timing; each message also gets SecPerScale multiplied
	// by 33.
	if ((myRealCapacity == 0) && (myCapacity == 0)) {
		showErrorBox(getString(R.string.TestCompleteOnlyRating, SecToTime(benchmarkTime), SecPerScale*33));
	}  
	else if (myRealCapacity > 0) {
		showErrorBox(getString(R.string.TestCompleteReal, SecToTime(benchmarkTime),myRealCapacity, SecPerScale*33));
	} else {
		showErrorBox(getString(R.string.TestCompleteSintetic, SecToTime(benchmarkTime),myCapacity, SecPerScale*33));
	}
	
	try 
	{
	jsonBenchmarkResult.put("typeBenchmark", preferencesTypeBenchmark);
	jsonBenchmarkResult.put("__realMa", realMa);
	jsonBenchmarkResult.put("__myRealCapacity", myRealCapacity);
	jsonBenchmarkResult.put("brand", dBrand);
	jsonBenchmarkResult.put("model", dModel);
	jsonBenchmarkResult.put("manufactured", dManufactured);
	jsonBenchmarkResult.put("device", dDevice);
	jsonBenchmarkResult.put("product", dProduct);
	jsonBenchmarkResult.put("benchmarkTime", benchmarkTime);
	jsonBenchmarkResult.put("capacity", myCapacity);
	jsonBenchmarkResult.put("averageSecPerScale", SecPerScale);
	jsonBenchmarkResult.put("lastSecPerScale", lastSecPerScale);
	jsonBenchmarkResult.put("startVoltage", startVoltage);
	jsonBenchmarkResult.put("stopVoltage", voltage);
	jsonBenchmarkResult.put("prefBatteryCapacity", preferencesBatteryCapacity);
	 } catch (JSONException e) {
	  e.printStackTrace();
	 }

	// The stored value is what the share menu reads; an empty value there means no result is
	// available to send.
	writeSetting("LastJsonBenchmarkResult", "");
	writeSetting("LastJsonBenchmarkResult", jsonBenchmarkResult.toString());
	
	} 
			
	try
	{
		// Cancelling from inside timer4's own task is allowed; when no run was started timer4 is
		// null, and the resulting exception is caught and shown as a toast.
		timer4.cancel();
	}
	catch (Exception e) 
	{	
		e.printStackTrace();
		myToast("timer4.cancel ERROR: " + e);
	}
	}
		
	
	/**
	 * Reads versionName from the package manifest; "unknown" is returned when the package is not
	 * found or has no version.
	 */
	public static String getVersionName(Context context) {
	    String versionName = null;
	    try {
	        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e(context.getClass().getSimpleName(), "Could not get version from manifest.");
	    }
	    if (versionName == null) {
	        versionName = "unknown";
	    }
	    
	    return versionName;
	    }
	    
	/**
	 * Holds the screen on at full brightness for the whole run, adding display drain to the CPU
	 * load; ON_AFTER_RELEASE keeps the screen lit briefly after release.
	 */
	public void initPower() {
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
	        	wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getString(R.string.app_name));
	        	wl.acquire();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			myToast("initPower ERROR: " + e);
		}
	}

	/**
	 * Releases the lock taken by initPower; a null lock is skipped, and any error from releasing
	 * is caught and toasted.
	 */
	public void reInitPower() {
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO&&wl != null) {
				wl.release();
			}	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			myToast("PowerManager WakeLock release ERROR: " + e);
		}
	}
	    
	/**
	 * Back shows the exit, minimise or cancel dialog instead of finishing the activity directly.
	 */
	@Override
	public void onBackPressed() {
	    	
		showExitBox();
	    }
	    
	    /**
	     * Interrupts each load thread that was ever created; a thread that never started is
	     * skipped by the null check, and each interrupt has its own try so one failure does not
	     * stop the rest.
	     */
	    public void closeThreads() {
	    
	    try
	    {
    	if (CpuThread1 != null)
    	{
    		CpuThread1.interrupt();
    		Log.i("closeThreads","CpuThread1 interrupt...");
    	}
	    }
	    catch (Exception e) 
	    {
	    	myToast("closeThreads ERROR: " + e);
	    	e.printStackTrace();
	    }
	    
	    try
	    {
    	if (CpuThread2 != null)
    	{
    		CpuThread2.interrupt();
    		Log.i("closeThreads","CpuThread2 interrupt...");
    	}  		
	    }
	    catch (Exception e) 
	    {
	    	myToast("closeThreads ERROR: " + e);
	    	e.printStackTrace();
	    }
	    
	    try
	    {
    	if (CpuThread3 != null)
    	{
    		CpuThread3.interrupt();
    		Log.i("closeThreads","CpuThread3 interrupt...");
    	}
	    }
	    catch (Exception e) 
	    {
	    	myToast("closeThreads ERROR: " + e);
	    	e.printStackTrace();
	    }
	    
	    try
	    {
    	if (CpuThread4 != null)
    	{
    		CpuThread4.interrupt();
    		Log.i("closeThreads","CpuThread4 interrupt...");
    	}
	    }
	    catch (Exception e) 
	    {
	    	myToast("closeThreads ERROR: " + e);
	    	e.printStackTrace();
	    }

	    }

	    public void myToast (String str) {
	    	Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	    }
	    
	    /**
	     * Releases what onCreate started, so a recreated activity does not leave them running.
	     */
	    @Override
	    protected void onDestroy() {
	    super.onDestroy();
	    timer3.cancel();
	    try
	    {
	    	unregisterReceiver(mBatInfoReceiver);
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    }

	    @Override
	    protected void onResume() {
	    super.onResume();
		// A missing setting returns -1, which shows as 0 percent since -100/255 truncates to 0.
		int curBrightnesslevel = android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
		
		int curBrightnessPercent = curBrightnesslevel * 100 / 255;
		
		TextView tvDisplayBrightness = (TextView)findViewById(R.id.textDisplayBrightness);
	    tvDisplayBrightness.setText(Integer.toString(curBrightnessPercent)+"%");   
	    }

    
	    /**
	     * True when Wi-Fi has a supplicant state other than idle or mobile data is connected; used
	     * as the gate before every network request.
	     */
	    public boolean anyNetworkActive() {
	    boolean res=false;	
	    
		   	 try 
		   	 { 
		   		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			    WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		   		WifiInfo wi = wm.getConnectionInfo(); 
		   		if ((wi != null && WifiInfo.getDetailedStateOf(wi.getSupplicantState())!= NetworkInfo.DetailedState.IDLE) 
		   			|| tm.getDataState()==TelephonyManager.DATA_CONNECTED) {res = true;}

		   	 }
		   	 catch (Exception e) 
		   	 {
		   		 myToast("anyNetworkActive ERROR: " + e);
		   		 e.printStackTrace();	
		   	 }
		    
	    return res;
	    }

	    public boolean wifiActive() {
	    	boolean res=false;
	    	
	    	try 
	    	{
	    	ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	        // Connecting counts as active too, so a run is blocked even while a connection is still
	        // being made.
	        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState(); 
	        if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {res=true;}
	    	}
	    	catch (Exception e) 
	    	{
	    		myToast("wifiActive ERROR: " + e);
	    		e.printStackTrace();	
	    	}
	    	return res;
	        }
	   
	    /**
	     * Reports true unless the operator name is exactly the empty string, so a null operator
	     * also counts as available; an exception leaves the initial false.
	     */
	    public Boolean isMobileAvailable() {
	        boolean res=false;
	        
	    	try 
	    	{
	    	TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        res = !(tel.getNetworkOperator() != null
	               && tel.getNetworkOperator().equals(""));
	    	}
	    	catch (Exception e) 
	    	{
	    		myToast("isMobileAvailable ERROR: " + e);
		    	e.printStackTrace();	
	    	}
	    	return res;
	        }
	    
	    /**
	     * Depends on the reportdir and reportFile fields, which must be set beforehand; only
	     * writes when external storage is mounted, and write errors are ignored.
	     */
	    public void createReportFIle (String dr, String fn) {
	
	    String state = Environment.getExternalStorageState();
	    Date reportDate= new Date(System.currentTimeMillis());
	    FileWriter writer = null;
	    		
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    StringBuilder reportBuilder = new StringBuilder();
	    reportBuilder.append("start\n").append(formatter.format(reportDate)).append("\n");
	  	
	    if (reportdir.isDirectory() || reportdir.mkdirs()) 
	    { 
	    	try 
	    	{
	    		writer = new FileWriter(reportFile, true);
	    		writer.write(reportBuilder.toString());
	    	} 
	    	catch (IOException e) {}
	        finally 
	        {
	        	try 
	        	{
	        		if (writer != null) writer.close();
		   	    } 
	        	catch (IOException e) {}
	        }
	    	}
	    }
	    }
	    
	    /**
	     * Appends one string to the file at fn, creating its parent folders first; nothing is
	     * written while external storage is not mounted.
	     */
	    public void writeStrToFile (String fn, String str) {
	    	

	    	FileWriter writer;
	    	
		    String state = Environment.getExternalStorageState();
		   		    		
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	
		    	File rf = new File(fn);
		    	File rd = rf.getParentFile();
		    	
		    if (rd.isDirectory() || rd.mkdirs()) 
		    { 
		    try 
		    {
		    	writer = new FileWriter(fn, true);
		    	writer.write(str);
		    	writer.close();
		    } 
		    catch (IOException e) {
		    	e.printStackTrace();
	    	}
	    }
		    }
	    }
	    
	    /**
	     * Modal, non-cancellable dialog with a single OK button; it is used for errors and for
	     * results alike.
	     */
	    public void showErrorBox (String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setIcon(R.drawable.ic_launcher_trsh)
        .setTitle(R.string.app_name)
        .setMessage(str)
 	    .setCancelable(false)
 	    .setPositiveButton(getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
 	    	public void onClick(DialogInterface dialog, int id) {
 	    		 dialog.cancel();
 	    	}
 	    });
        AlertDialog alert = builder.create();
        alert.show();
    }  
	    
	    /**
	     * Blocking GET, so it must run off the UI thread, as GetSpecifications does; lines are
	     * concatenated without separators, and an empty string is returned on any non-200 status
	     * or I/O error.
	     */
	    public String GetHttpJsonToString(String url){
            final StringBuilder builder = new StringBuilder();
            
           DefaultHttpClient client = new DefaultHttpClient();
           HttpGet request = new HttpGet(url);
           // Execute the request and retrieve the response
           try {
               HttpResponse response = client.execute(request);
               final StatusLine statusLine = response.getStatusLine();
               final int statusCode = statusLine.getStatusCode();
               if (statusCode != HttpStatus.SC_OK) { 
                   Log.e("GetHttpJsonToString", "Failed to download file"); 
                   } 
                else{
                    final HttpEntity entity = response.getEntity();
                    final InputStream content = entity.getContent();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    // Concatenate all lines of the response body
                    String line;
                    while ((line = reader.readLine()) != null) { 
                        builder.append(line); 
                    }
                    reader.close();
                }
            } catch (ClientProtocolException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}

            client.getConnectionManager().shutdown();
            return builder.toString();
            }  

	    
	    public void writeJSON() {
	    	JSONObject obj = new JSONObject();
	    	try {
	    	obj.put("name", "Jack Hack");
	    	obj.put("score", new Integer(200));
	    	obj.put("current", new Double(152.32));
	    	obj.put("nickname", "Hacker");
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    		}
	    	System.out.println(obj);
	    }
	    
	    /**
	     * Both settings helpers use the private preferences file "any"; a missing key reads as "",
	     * which callers treat as not set.
	     */
	    public String readSetting(String name) {
	    	SharedPreferences prefs = getSharedPreferences("any", MODE_PRIVATE);
	    	return prefs.getString(name, "");
	    }
	    
	    public void writeSetting(String name, String value) {
	    	SharedPreferences prefs = getSharedPreferences("any", MODE_PRIVATE);
	    	SharedPreferences.Editor e= prefs.edit();
	    	e.putString(name,value);
	    	// commit writes synchronously, so the value can be read back at once, as
	    	// GetSpecifications does.
	    	e.commit ();
	    }
	    
	    public void reloadSetting() {

	    }
		

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	// The numeric item ids 1 to 5 are matched by the switch in onOptionsItemSelected.
	    	menu.add(Menu.NONE, 1, Menu.NONE, " " + getString(R.string.menuGetSpecifications) + " ").setIcon(R.drawable.ic_input_get);
	    	menu.add(Menu.NONE, 2, Menu.NONE, " " + getString(R.string.menuShareMyResult) + " ").setIcon(R.drawable.ic_menu_share);
	    	menu.add(Menu.NONE, 3, Menu.NONE, " " + getString(R.string.menuAbout) + " ").setIcon(R.drawable.ic_menu_info_details);
	    	menu.add(Menu.NONE, 4, Menu.NONE, " " + getString(R.string.menuPreferences) + " ").setIcon(R.drawable.ic_menu_preferences);
	        menu.add(Menu.NONE, 5, Menu.NONE, " " + getString(R.string.menuExit) + " ").setIcon(R.drawable.ic_menu_close_clear_cancel);
	        
	    	return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        
	        case 1:
	        	GetSpecifications();
	            break;

	        case 2:
	        	shareBenchmarkResult();
	            break;
	            
	        case 3:
	        	showAboutBox();
	            break;  

	        case 4:
	        	startActivity(new Intent(getBaseContext(), MyPreferences.class));
	            break;
	            
	        case 5:
	        	showExitBox();
	            break;        
	        }
	        return true;
	    }
	    
	    /**
	     * Exit tears down in order: unregister the receiver, release the wake lock, interrupt the
	     * load threads, log, finish and end the process; Minimise only sends the task to the back,
	     * leaving threads and timers running.
	     */
	    public void showExitBox() {

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(R.drawable.ic_launcher_trsh)
	        .setTitle(R.string.app_name)
	        .setMessage(getString(R.string.TextExitOrMinimize))
	        .setCancelable(false)
	        .setPositiveButton(getString(R.string.buttonExit), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	try 
	    		{
	    			unregisterReceiver(mBatInfoReceiver);
	    		}
	    			catch (Exception e) 
	    		{
	    			e.printStackTrace();
	    			myToast("unregisterReceiver onExit ERROR: " + e);
	    		}
	    			     reInitPower();
	    			     closeThreads();
	    			     if (preferencesUseLog)
	    			     {
	    			    	 writeStrToFile(reportFn, dateTimeFormat.format(new Date(System.currentTimeMillis())) + ": app stoped\n");
	    			     }
	    			     finish();
	    			     System.exit(0);
	    			     }
	    		})
	    		.setNeutralButton(getString(R.string.buttonMinimize), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	            	moveTaskToBack(true);
	        }
	        }).setNegativeButton(getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	        }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	    
	    /**
	     * Resets ma to 0 first, so a failed or unmatched lookup leaves no stale value; the
	     * download runs on a new thread and parsing is posted back through a Handler created on
	     * the calling UI thread.
	     */
	    public void GetSpecifications() {
	    	
	    	compatibleModel = false;
	    	ma = 0;
	    
		if (!anyNetworkActive()) { 
			showErrorBox(getString(R.string.TextDowndloadSpecificationsError));
		} else {
		    final Handler myHandler = new Handler();
			Thread starter = new Thread(new Runnable(){
			    public void run(){
			        final String jsonString=GetHttpJsonToString("http://specs.example/~novatester~/templates.php");
			        myHandler.post(new Runnable(){
			            public void run(){
			                try 
			                {
			    	        	   JSONArray jsonArray = new JSONArray(jsonString);
			    	               Log.i("ParseJSON", "Number of entries " + jsonArray.length());
			    	               String supportedModels = "";
			    	               for (int i = 0; i < jsonArray.length(); i++) 
			    	               {
			    	             	  JSONObject jsonObject = jsonArray.getJSONObject(i);
			    	             	  // Every entry is checked, so when a model appears twice the
			    	             	  // last match wins; all entries are still added to the list
			    	             	  // shown in the About box.
			    	             	  if (dModel.contentEquals(jsonObject.getString("model")))
			    	             	  {
			    	             		  compatibleModel=true;
			    	             		  ma=jsonObject.getInt("ma");
			    	             		  defaultBatteryCapacity=jsonObject.getInt("battery");	
			    	             	  }
			    	             	 supportedModels = supportedModels + jsonObject.getString("brand") + " - " + jsonObject.getString("model") + "\n";
			    	               }
			    	              writeSetting("supportedModels", supportedModels);
			    	        	} 
			                catch (Exception e) 
			                {
			    			  e.printStackTrace();
				      		  showErrorBox("Error!\n" + e);
			    	        }
			            	
			    	         // If parsing throws, compatibleModel is still false and this falls
			    	         // into the not-found branch, which stores zeros for both values.
			    	         if (compatibleModel) {
			    	        	 writeSetting("ma", Integer.toString(ma));
			    	        	 writeSetting("defaultBatteryCapacity", Integer.toString(defaultBatteryCapacity));
			    		    	 ma = Integer.parseInt(readSetting("ma"));
			    		         defaultBatteryCapacity = Integer.parseInt(readSetting("defaultBatteryCapacity"));
			    		         TextView tvDefaultMa = (TextView)findViewById(R.id.textDefaultMa);
			    		         tvDefaultMa.setText(readSetting("ma") + "mA");
			    	        	 showErrorBox(getString(R.string.TextYourModelFoundInListOfCompatible, dModel, ma, defaultBatteryCapacity));
			    	         } else {    
			    	        	showErrorBox(getString(R.string.TextYourModelNotFoundInListOfCompatible));
			    	        	writeSetting("ma", "0");
			    	        	writeSetting("defaultBatteryCapacity", "0");
			    	        	ma=0;
			    	        	defaultBatteryCapacity=0;
		    	             TextView tvDefaultMa = (TextView)findViewById(R.id.textDefaultMa);
		    		         tvDefaultMa.setText("0mA");
			    	         }
			                }
				});
	            }
	        });
			starter.start();
		}	         
		return;
	    }

	    /**
	     * Requires a stored result from a completed run and an active network; the stored text is
	     * parsed back into JSON before sending.
	     */
	    public void shareBenchmarkResult() {
	    	
	    	if (readSetting("LastJsonBenchmarkResult").contentEquals("")) {
	    		
	   		     showErrorBox(getString(R.string.TextFirstNeedRunTest));
	    	} else {
	    		if (!anyNetworkActive()) { 
	    			showErrorBox(getString(R.string.InternetNotAvailable));
	    		} else {
	    			
	    	        
	    	        try {
	    			if (!readSetting("LastJsonBenchmarkResult").contentEquals(""))
	    			{
	    				JSONObject jsonObject = new JSONObject(readSetting("LastJsonBenchmarkResult"));
	    				sendBenchmarkResult(jsonObject);
					}
					else
					{
						myToast("LastJsonBenchmarkResult: Null");
					}
	    		} catch (JSONException e1) {
	    			e1.printStackTrace();
					myToast("shareBenchmarkResult Error: " + e1);
	    		}
	    	}  
	    	}
	    }
	    
	    /**
	     * Shows a spinner, posts the result on a background thread and returns all UI work to the
	     * calling thread through the Handler; the spinner is hidden after every outcome.
	     */
	    public void sendBenchmarkResult(final JSONObject jsonObject) {
	      
	    	
	    	 final ProgressDialog mDialog = new ProgressDialog(this);
	         mDialog.setCancelable(true);
	         mDialog.setMessage("Sending...");
	         mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	         mDialog.setProgress(0);
	         mDialog.show();
	    	
	         final Handler myHandler = new Handler();
	 		Thread starter = new Thread(new Runnable(){
	 		    public void run(){
	 		        final JSONObject myHttpJsonPosterResult=myHttpJsonObjectPoster("http://specs.example/~novatester~/result.receiver.ajax.php", jsonObject);
	 		        
	 		        try {
	 				  	  // A null reply from the poster throws here, which the catch below turns
	 				  	  // into the not-sent message.
	 				  	  if (!myHttpJsonPosterResult.isNull("status"))
	 				  	  {
	 				  		  String status = myHttpJsonPosterResult.getString("status");
	 				  		  if (status.contentEquals("ok"))
	 						  	  {
	 				  			  myHandler.post(new Runnable(){
		 	 			            public void run(){
		 	 			        	showErrorBox(getString(R.string.resultSend));
		 	 			        	
 	 			                }
		 	 			});	
	 				  				// Clearing the stored result after an ok reply means the same
	 				  				// run cannot be shared twice.
	 				  				writeSetting("LastJsonBenchmarkResult", "");
	 				  		  }
	 				  		  else
	 						  	  if (status.contentEquals("error"))
	 						  	  {
	 				  			  myHandler.post(new Runnable(){
		 	 			            public void run(){
		 	 			        	showErrorBox(getString(R.string.resultNotSend));
		 	 		        }
		 	 			});	
	 						  	  }
	 					  }
	 			
	 		        } catch (Exception e)
	 		        {
	 		        	myHandler.post(new Runnable(){
		 	 			            public void run(){
		 	 			        	showErrorBox(getString(R.string.resultNotSend));
		 	 		        }
		 	 			});
	 		        }
				  
	 		        myHandler.post(new Runnable(){
	 		        	public void run(){
	 		        		mDialog.hide();
	 		        	}
	 		        });
	 		      
		        	
	 	     }
	 	 });
		 starter.start();
	    }

	    /**
	     * Adds the supported-models list saved by GetSpecifications when one exists; before the
	     * first successful lookup only the about text is shown.
	     */
	    public void showAboutBox() {
	    	

	    	String myText="";
	    	
	    	myText=myText+getString(R.string.textAbout)+"\n\n";
	    	
	    	if (!readSetting("supportedModels").contentEquals(""))
	    	{
	    		myText=myText+getString(R.string.SupportedModels)+":\n\n"+readSetting("supportedModels");
	    	}
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(R.drawable.ic_launcher_trsh)
	        .setTitle(R.string.app_name)
	        .setMessage(myText)
	 	    .setCancelable(false)
	 	    .setPositiveButton(getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
	 	    	public void onClick(DialogInterface dialog, int which) {
	 	    		 dialog.cancel();
	 	    	}
	 	    });
	        AlertDialog alert = builder.create();
	        alert.show();
	 	    }
	    
	    public void showRateBox() {
	    	

	    	String myText="Please rate and leave a comment on the Google Play.";
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(R.drawable.ic_launcher_trsh)
	        .setTitle("Please rate on play.google.com")
	        .setMessage(myText)
	 	    .setCancelable(false)
	 	    .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
	 	    	public void onClick(DialogInterface dialog, int which) {
	 	    		// The rated flag is stored before the store page is opened.
	 	    		writeSetting("rated", "1");
	 	    		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=ru.BririVan.NovaTester")));
	 	    	}
	 	    }).setNegativeButton(getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
	 	    	public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();}
	 	    	});
	        AlertDialog alert = builder.create();
	        alert.show();
	 	    }

	    	
	    /**
	     * Loads the spec current from settings; when nothing was ever stored, it is set to 0 and
	     * the user is asked to fetch the specs.
	     */
	    public void checkAmperage() {
			if (readSetting("ma").contentEquals("")) {
		    	ma=0;
		    	showErrorBox(getString(R.string.pressGetSpecifications));
		    } else {
		    	ma = Integer.parseInt(readSetting("ma"));
		    }
	    }
	    
	    
	    /**
	     * Maps the benchmark type to step counts: type 1 warms up 5 and measures 30 steps from 60
	     * percent, type 2 warms up 5 and measures 90 from 95, type 3 warms up 2 and measures 10
	     * from the current level.
	     */
	    public void readPreferences() {
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        preferencesTypeBenchmark = Integer.parseInt(preferences.getString("preferencesTypeBenchmark", "1"));
	        preferencesBatteryCapacity = Integer.parseInt(preferences.getString("preferencesBatteryCapacity", "0"));
	        preferencesCheckBrightnessLevel = preferences.getBoolean("preferencesCheckBrightnessLevel", true);
	        preferencesCheckAutomaticBrightnessMode = preferences.getBoolean("preferencesCheckAutomaticBrightnessMode", true);
	        preferencesCheckWiFi = preferences.getBoolean("preferencesCheckWiFi", true);
	        preferencesCheckGsm = preferences.getBoolean("preferencesCheckGsm", true);
	        preferencesUseLog = preferences.getBoolean("preferencesUseLog", true);         
	        
	        if (preferencesTypeBenchmark == 1) 
			{
		        warmupSteps = 5;
		        benchmarkSteps = 30;
				benchmarkStartStep = 60;
			}
	        else if (preferencesTypeBenchmark == 2) 
			{
		        warmupSteps = 5;
		        benchmarkSteps = 90;
				benchmarkStartStep = 95;
			}
	        else if (preferencesTypeBenchmark == 3) 
			{
		        warmupSteps = 2;
		        benchmarkSteps = 10;
				// Relative to the level at call time, e.g. at 47 percent the start step is 45, so
				// the run can start at any charge.
				benchmarkStartStep = level - warmupSteps;
			} else {
				myToast("Benchmark Type Error!");
			}
	    }
	    
	    class Starter implements Runnable
	    {
	 		@Override
	 		public void run() {
	 			
	 		}
	 	
	    }
	    
	    /**
	     * Posts the JSON as the raw request body with JSON content-type headers; the reply is
	     * decoded as windows-1251 and parsed as a JSON object, and any exception reaching the
	     * outer catch ends in a null return.
	     */
	    public JSONObject myHttpJsonObjectPoster(String url, JSONObject jsonObject) {
	    	// Create a new HttpClient and Post Header
	    	HttpClient httpclient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(url);
	    	BufferedReader reader;
	    	String strContentLine;
	    	int httpStatusCode;
	    	StringBuffer buffer;
	    	try {
	    			            		        
	    	    StringEntity se = new StringEntity(jsonObject.toString());
				
	    	    httppost.setHeader("Accept", "application/json");
	 		    httppost.setHeader("Content-type", "application/json");
	 		 
	 		    httppost.setEntity(se);
	 		        	  
	    	 
	    	    HttpResponse httpResponse = httpclient.execute(httppost);
	    	    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), Charset.forName("windows-1251")));
	    	    buffer = new StringBuffer();
	    	 
	    	    httpStatusCode = httpResponse.getStatusLine().getStatusCode();
	    	    // Only a 200 reply is read; any other status takes the branch below.
	    	    if(httpStatusCode == HttpStatus.SC_OK) {
	    	        while((strContentLine = reader.readLine()) != null) {
	    	            buffer.append(strContentLine);
	    	        }
	    	        reader.close();
	    	        Log.i("buffer", buffer.toString());

	    	 
	    	        try 
		            {
	    	            return new JSONObject(buffer.toString());
	    	            } 
		            catch (Exception e) 
		           {
	    	        	  Log.e("OOoo Sheet, where Json?", "" + e);
	    	            return (new JSONObject("{status:error, message:JsonNoFound}"));
	    	           }
	    	    }
	    	    else {
	    	        Log.e("SERVER ERROR", "code: " + httpStatusCode);
	    	         
	    	        // This text is not valid JSON, so constructing the object throws and the outer
	    	        // catch returns null.
	    	        return new JSONObject("SERVER ERROR, code:" + httpStatusCode);
	    	 
	    	    	}
	    	    } 
	    	catch (Exception e) 
	    		{
	    		Log.e("Exception", ""+ e);
	    		}
	    	return null;
   	}
    
	    /**
	     * Switches system brightness mode from automatic to manual first, then sets this window's
	     * brightness, which is 0 to 1; errors, e.g. lacking permission to write system settings,
	     * are only logged.
	     */
	    public void setBrightness(float brightness) {

	        try {
	        if(android.provider.Settings.System.getInt(
	        		getContentResolver(),
	        		android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == 
	        		android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){

	        		// Switch automatic brightness off before setting it manually
	        			android.provider.Settings.System.putInt(getContentResolver(), 
	        			android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 
	        			android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

	        		    }
	        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	        layoutParams.screenBrightness = brightness;
	        getWindow().setAttributes(layoutParams);
	        } 
	        catch (Exception e) {
	            Log.e("setBrightness Error", "setBrightness error");
	        }
	    }
	      
	    /**
	     * Formats seconds as HH:mm:ss with hours not wrapped at 24; e.g. 90061 gives 25 hours, 61
	     * s left, so "25:01:01".
	     */
	    public String SecToTime(long s) {
	        
	        int hours = (int) (s / 3600);
	        int minutes = (int) ((s % 3600) / 60);
	        int seconds = (int) (s % 60);
	        
	        String hoursStr = String.valueOf(hours);
	        if (hours < 10) hoursStr = "0"+hoursStr;
	        
	        String minutesStr = String.valueOf(minutes);
	        if (minutes < 10) minutesStr = "0"+minutesStr;
	        
	        String secondsStr = String.valueOf(seconds);
	        if (seconds < 10) secondsStr = "0"+secondsStr;

	        String timeStr = hoursStr+":"+minutesStr+":"+secondsStr;
	        
	        return timeStr;
	    }

	    }
