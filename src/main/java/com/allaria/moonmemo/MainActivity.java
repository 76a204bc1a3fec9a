/*
 * Keeps a list of user-entered dates, newest first, and shows the day gap between each entry and
 * the one after it. From the newest date plus a cycle length picked in a spinner, it shows two
 * predicted dates. The dates are held in three parallel integer lists and a Calendar list, all
 * indexed alike. They are saved to SharedPreferences after every add or delete and rebuilt from
 * there in onCreate. Each entry is shown in one of a fixed pool of pre-inflated rows. Interstitial
 * ads are shown when the user leaves the screen or presses back, except after the homepage button.
 */
package com.allaria.moonmemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends Activity
{
	/**
	 * Caps the number of stored dates, because a row is inflated for each slot up front in
	 * onCreate and the save button refuses new entries once dataCount reaches this value.
	 */
	int MAX_DATA_COUNT = 200;
	
	Spinner cycleSpinner, yearSpinner, monthSpinner, daySpinner;
	Button saveButton;
	TextView seiriYosokuTextView, hairanYosokuTextView;
	
	/**
	 * Row i of these arrays always shows entry i of the data lists. Only the first dataCount rows
	 * are visible, so a delete icon's position tells which entry it belongs to.
	 */
	LinearLayout []includeLayout = new LinearLayout[MAX_DATA_COUNT];
	TextView []includeTextView = new TextView[MAX_DATA_COUNT];
	ImageView []delImageView = new ImageView[MAX_DATA_COUNT];
	
	/**
	 * Parallel lists with one element per entry, where month is 1-based. Inserts and removes must
	 * touch all four lists, including calDataArray, at the same index.
	 */
	ArrayList<Integer> yearArray = new ArrayList<Integer>();
	ArrayList<Integer> monthArray = new ArrayList<Integer>(); 
	ArrayList<Integer> dayArray = new ArrayList<Integer>(); 
	
	/**
	 * Number of valid entries, kept equal to the size of each data list and saved under
	 * "data_count".
	 */
	int dataCount = 0;
	
	/**
	 * Calendar forms of the same entries, kept in descending date order. Index 0 is the latest
	 * date, which showYosoku relies on.
	 */
	ArrayList<Calendar> calDataArray = new ArrayList<Calendar>();
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Re-arms the interstitial after returning from the browser, which the homepage button
		// disables.
		isShowInterstitialAd = true;
	}
	
	 //Called when the activity is first created.  
    @Override  
    protected void onCreate(Bundle savedInstanceState)   
    {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        cycleSpinner = findViewById(R.id.cycle_spinner);
        yearSpinner = findViewById(R.id.year_spinner);
        monthSpinner = findViewById(R.id.month_spinner);
        daySpinner = findViewById(R.id.day_spinner);
        
        saveButton = findViewById(R.id.save_button);
        seiriYosokuTextView = findViewById(R.id.seiri_yosoku_textview);
        hairanYosokuTextView = findViewById(R.id.hairan_yosoku_textview);
        
        LinearLayout mainLayout = findViewById(R.id.layout_main);
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        for(int i = 0; i < MAX_DATA_COUNT; i++)
        {
        	// Every row is created hidden, and showTextView reveals the first dataCount of them.
        	includeLayout[i] =  (LinearLayout)inflater.inflate(R.layout.include, null);
        	includeLayout[i].setVisibility(View.GONE);
        	includeTextView[i] = includeLayout[i].findViewById(R.id.include_textview);
        	delImageView[i] = includeLayout[i].findViewById(R.id.del_imageview);
        	
        	delImageView[i].setOnClickListener(
        		new View.OnClickListener()
        		{
        			public void onClick(final View v)
        			{
        				String delStr = "";
        				// Finds which entry this icon belongs to so the dialog can name its date.
        				for(int i = 0; i < dataCount; i++)
        				{
        					if(v == delImageView[i])
        						delStr = getString(calDataArray.get(i));
        				}
        				
        				new AlertDialog.Builder(MainActivity.this)
		    	        .setTitle("確認")
		    	        .setMessage("『" + delStr + "』を削除してもいいですか？")
		    	        .setPositiveButton("OK", new DialogInterface.OnClickListener()
	    	        	{
		    	            public void onClick(DialogInterface dialog, int which)
		    	            {
		    	            	// Searches again when OK is pressed, because dataCount may have
		    	            	// changed since the dialog opened.
		    	            	for(int i = 0; i < dataCount; i++)
		    	            	{
		    	            		if(v == delImageView[i])
		    	            		{
		    	            			// Hides the last visible row before the count drops. The
		    	            			// list shrinks by one, and showTextView only re-fills rows
		    	            			// 0 to dataCount-1, so the freed slot must be hidden here.
		    	            			includeLayout[dataCount-1].setVisibility(View.GONE);
		    	            			
		    	            			yearArray.remove(i);
		    	            			monthArray.remove(i);
		    	            			dayArray.remove(i);
		    	            			calDataArray.remove(i);
		    	            			dataCount--;
		    	            			
		    	            			showTextView();
		    	            			
		    	            	    	showYosoku();
		    	            	    	
		    	            			save();
		    	            			
		    	            			break;
		    	            		}
		    	            	}
		    	            }
		    	        })
		    	        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
	    	    		{
		    	            public void onClick(DialogInterface dialog, int which)
		    	            {
		    	                ;
		    	            }
		    	        })
		    	        .show();
        			}
        		}
        	);
        	
        	mainLayout.addView(includeLayout[i]);
        }
        
        // Spinners start non-focusable so that each listener's first onItemSelected, fired by the
        // initial selection, only sets focusable and skips its work. Later, real user choices
        // rebuild the day list or save the cycle.
        cycleSpinner.setFocusable(false);
        yearSpinner.setFocusable(false);
        monthSpinner.setFocusable(false);
        daySpinner.setFocusable(false);
        
        Calendar cal = Calendar.getInstance();
        
        int nowYear = cal.get(Calendar.YEAR);
        int nowMonth = cal.get(Calendar.MONTH) + 1;
        int nowDay = cal.get(Calendar.DAY_OF_MONTH);
        
        // Year positions count from 2005, so 2005 is position 0. A year outside positions 0 to 20
        // falls back to position 10.
        int nowYearPosition = nowYear - 2005;
        if((nowYearPosition < 0) || (20 < nowYearPosition))
        	nowYearPosition = 10;
        int nowMonthPosition = nowMonth - 1;
        if((nowMonthPosition < 0) || (11 < nowMonthPosition))
        	nowMonthPosition = 0;
        int nowDayPosition = nowDay - 1;
        if((nowDayPosition < 0) || (30 < nowDayPosition))
        	nowDayPosition = 0;
        
        yearSpinner.setSelection(nowYearPosition);
        monthSpinner.setSelection(nowMonthPosition);
        
        // The day list must exist before daySpinner.setSelection, otherwise the selected position
        // has no item.
        makeDaySpinner(cal, nowYear, nowMonth);
        
        daySpinner.setSelection(nowDayPosition);
        // Default position 13 gives a cycle of 28 days in showYosoku, because the cycle is
        // position + 15.
        cycleSpinner.setSelection(loadInt("cycle_spinner_position", 13));
        
        dataCount = loadInt("data_count", 0);
        for(int i = 0; i < dataCount; i++)
        {
        	yearArray.add(loadInt("year" + i, 0));
        	monthArray.add(loadInt("month" + i, 0));
        	dayArray.add(loadInt("day" + i, 0));
        }
        
        for(int i = 0; i < dataCount; i++)
        {
        	// Time is set to 00:00:00, but milliseconds keep the current value, which getDays
        	// clears before subtracting.
        	Calendar tmpCal = Calendar.getInstance(); 
        	tmpCal.set(yearArray.get(i), monthArray.get(i) - 1, dayArray.get(i), 0, 0, 0);
        	calDataArray.add(tmpCal);
        }
        
        showTextView();
        
        showYosoku();
        
        yearSpinner.setOnItemSelectedListener(
        	new AdapterView.OnItemSelectedListener()
        	{
        		@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    			{
        			if(!parent.isFocusable())
        				parent.setFocusable(true);
        			else
        			{
	    				int year = yearSpinner.getSelectedItemPosition() + 2005;
	        			int month = monthSpinner.getSelectedItemPosition() + 1;
	        			
	        			Calendar cal = Calendar.getInstance();
	        			// Day 1 only serves as a valid date for getActualMaximum in
	        			// makeDaySpinner, which then gives the length of the chosen month.
	        			cal.set(year, month - 1, 1, 0, 0, 0);
	        			
	        			makeDaySpinner(cal, year, month);
        			}
    			}
    			
    			@Override
    			public void onNothingSelected(AdapterView<?> parent)
    			{
    				;
    			}
    		}
    	);
        
        monthSpinner.setOnItemSelectedListener(
        	new AdapterView.OnItemSelectedListener()
        	{
        		@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    			{
        			if(!parent.isFocusable())
        				parent.setFocusable(true);
        			else
        			{
	    				int year = yearSpinner.getSelectedItemPosition() + 2005;
	        			int month = monthSpinner.getSelectedItemPosition() + 1;
	        			
	        			Calendar cal = Calendar.getInstance();
	        			cal.set(year, month - 1, 1, 0, 0, 0);
	        			
	        			makeDaySpinner(cal, year, month);
        			}
    			}
    			
    			@Override
    			public void onNothingSelected(AdapterView<?> parent)
    			{
    				;
    			}
    		}
		);
        
        cycleSpinner.setOnItemSelectedListener(
        	new AdapterView.OnItemSelectedListener()
        	{
        		@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    			{
        			if(!parent.isFocusable())
        				parent.setFocusable(true);
        			else
        			{
	    				// Stores the spinner position, not the cycle in days, so loading it back
	    				// restores the same item.
	    				saveInt("cycle_spinner_position", cycleSpinner.getSelectedItemPosition());
	    				showYosoku();
        			}
    			}
    			
    			@Override
    			public void onNothingSelected(AdapterView<?> parent)
    			{
    				;
    			}
    		}
		);
        
        saveButton.setOnClickListener(
        	new View.OnClickListener()
        	{
        		public void onClick(View v)
        		{
        			// No free row is left, so the entry is refused with an error dialog.
        			if(MAX_DATA_COUNT <= dataCount)
        			{
        				new AlertDialog.Builder(MainActivity.this)
		    	        .setTitle("エラー")
		    	        .setIcon(R.drawable.error)
		    	        .setMessage("データ登録は" + MAX_DATA_COUNT + "件までです。\n不必要なデータを削除してください。")
		    	        .setPositiveButton("OK", null)
		    	        .show();
        			}
        			else
        			{
		        		int year = yearSpinner.getSelectedItemPosition() + 2005;
		        		int month  = monthSpinner.getSelectedItemPosition() + 1;
		        		int day  = daySpinner.getSelectedItemPosition() + 1;
		        		boolean isEqual = false;
		        		
		        		for(int i = 0; i < dataCount; i++)
		        		{
		        			// An exact duplicate date is refused, and isEqual stops the insert
		        			// below.
		        			if((year == yearArray.get(i)) && (month == monthArray.get(i)) && (day == dayArray.get(i)))
		        			{
		        				new AlertDialog.Builder(MainActivity.this)
				    	        .setTitle("エラー")
				    	        .setIcon(R.drawable.error)
				    	        .setMessage(getString(calDataArray.get(i)) + "は\n登録済みです")
				    	        .setPositiveButton("OK", null)
				    	        .show();
		        				
		        				isEqual = true;
		        				
		        				break;
		        			}
		        		}
		        		
		        		if(!isEqual)
		        		{
		        			Calendar inputCal = Calendar.getInstance();
			        		inputCal.set(year, month - 1, day, 0, 0, 0);
			        		
		        			// Inserts before the first stored date that the new one is later than,
		        			// which keeps the list in descending order. If none is earlier, the
		        			// new date is appended at the end.
		        			for(int i = 0; i < dataCount; i++)
		        			{
		        				int diff = inputCal.compareTo(calDataArray.get(i));
		        				
		        				if(diff > 0)
		        				{
		        					setData(year, month, day, i);
		        					showYosoku();
		        					
		        					return;
		        				}
		        			}
		        			
	        				setData(year, month, day, dataCount);
	        				showYosoku();
		        		}
        			}
        		}
        		
        		// Inserts one entry at index i in all four lists, then saves everything and
        		// refreshes the rows. showYosoku is called by the caller.
        		public void setData(int year, int month, int day, int i)
        		{
        			yearArray.add(i, year);
    				monthArray.add(i, month);
    				dayArray.add(i, day);
    				
    				Calendar tmpCal = Calendar.getInstance();
    				tmpCal.set(year, month - 1, day, 0, 0, 0);
    				calDataArray.add(i, tmpCal);
    				
    				dataCount++;
        			
        			save();
                	showTextView();
        		}
       	});
        
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After the ad closes, the task moves to the background instead of returning to
                // this screen.
                MainActivity.this.moveTaskToBack(true);
            }
        });
        
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest_adView = new AdRequest.Builder().build();
        adView.loadAd(adRequest_adView);
        
        //ホームページボタン
        Button homepageButton = findViewById(R.id.homepage_button);
        homepageButton.setOnClickListener(
	    		new View.OnClickListener()
				{
					public void onClick(View v)
					{
						isShowInterstitialAd = false;
						
						Uri uri = Uri.parse( "https://app-publisher.example/#policy" );
						Intent i = new Intent( Intent.ACTION_VIEW, uri );
						startActivity( i );
					}
				}
		);
    }
    
    //インタースティシャル広告***************
    private InterstitialAd interstitial;
    /**
     * Cleared only by the homepage button, so opening the browser does not trigger an
     * interstitial, and set again in onStart.
     */
    boolean isShowInterstitialAd = true;
    @Override
    public void onUserLeaveHint(){
        super.onUserLeaveHint();
        // onUserLeaveHint runs when the user leaves on purpose, such as pressing home. The ad
        // shows only if it has finished loading.
        if (interstitial.isLoaded() && isShowInterstitialAd) {
            interstitial.show();
        }
    }
    //戻るキーで終了する場合
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key shows a loaded interstitial but is still passed to super, so the normal
        // back handling goes ahead either way.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
	//インタースティシャル広告ここまで***************
    
    //年月の変化で年月区切りの日を作成
    void makeDaySpinner(Calendar cal, int year, int month)
    {
		// Builds one label per day of the given month, each like "15日(月)", and replaces
		// daySpinner's adapter with them. cal only needs to fall in the target month, since
		// getActualMaximum gives that month's length.
		int maxDate = cal.getActualMaximum(Calendar.DATE);
		String []daysString = new String[maxDate];
		for(int i = 0; i < maxDate; i++)
		{
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.set(year, month - 1, i + 1, 0, 0, 0);
			
			daysString[i] = String.valueOf(i + 1) + "日" + getWeekString(tmpCal);
		}
		setSpinner(daySpinner, daysString);
    }
    
    //画面上にテキストを表示
    void showTextView()
    {
    	// Each row shows its date plus the gap in days to the next, older entry. The last row has
    	// no older entry, so it shows only the date. For entries on day 30 and day 2 of the same
    	// month, row 0 reads "...(周期:28日)".
    	for(int i = 0; i < dataCount; i++)
    	{
			if(i == (dataCount-1))
				includeTextView[i].setText(getString(calDataArray.get(i)));
			else
			{
				long cycle = getDays(calDataArray.get(i + 1), calDataArray.get(i));
				includeTextView[i].setText(getString(calDataArray.get(i)) + "　(周期:" + cycle + "日)");
			}
			
			includeLayout[i].setVisibility(View.VISIBLE);
    	}
    }
    
    void showYosoku()
    {
    	// Example: latest entry on day 2 of a month with the default 28-day cycle. The first
    	// prediction is 28 days later, on day 30. The second is 14 days before that, on day 16.
    	if(dataCount > 0)
    	{
	    	// Cycle spinner position 0 stands for 15 days.
	    	int cycle = cycleSpinner.getSelectedItemPosition() + 15;
	    	
	    	Calendar seiriYosokuCal = Calendar.getInstance();
	    	// Index 0 is the latest date, because the list is kept in descending order.
	    	seiriYosokuCal.set(yearArray.get(0), monthArray.get(0) - 1, dayArray.get(0), 0, 0, 0);
	    	seiriYosokuCal.add(Calendar.DAY_OF_MONTH, cycle);
	    	
	    	seiriYosokuTextView.setText(getString(seiriYosokuCal));
	    	
	    	Calendar hairanYosokuCal = (Calendar) seiriYosokuCal.clone();
	    	hairanYosokuCal.add(Calendar.DAY_OF_MONTH, -14);
	    	
	    	hairanYosokuTextView.setText(getString(hairanYosokuCal));
    	}
    	else
    	{
    		seiriYosokuTextView.setText("データがありません");
    		hairanYosokuTextView.setText("データがありません");
    	}
    }
    
    //セーブロード***************************
    int loadInt(String id, int ini)
    {
    	// Reads through a context made for this app's own package. If that package name is not
    	// found, the default passed in is returned.
    	try
    	{
    		Context ctx = createPackageContext(this.getPackageName(), Context.MODE_PRIVATE);
    		SharedPreferences pref = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
    		ini = pref.getInt(id, ini);
    	}
    	catch (PackageManager.NameNotFoundException e) {
    	}
    	
    	return ini;
    }
    
    void saveInt(String id, int data)
    {
    	SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
    	SharedPreferences.Editor e = pref.edit();
    	e.putInt(id, data);
    	// commit writes the value to storage before returning.
    	e.commit();
    }
    
    public void save()
    {
    	// Only indexes below data_count are written and read back, so keys left over from a larger
    	// earlier count are never read.
    	saveInt("data_count", dataCount);
    	
    	for(int i = 0; i < dataCount; i++)
        {
    		saveInt("year" + i, yearArray.get(i));
        	saveInt("month" + i, monthArray.get(i));
        	saveInt("day" + i, dayArray.get(i));
        }
	}
    //セーブロードここまで***************************
    
    String getString(Calendar cal)
    {
    	// Formats a date as year年month月day日 followed by the weekday, with the 0-based Calendar
    	// month shifted to 1-based.
    	return String.valueOf(cal.get(Calendar.YEAR)) + "年" + (cal.get(Calendar.MONTH) + 1) 
    			+ "月" + cal.get(Calendar.DAY_OF_MONTH) + "日" + getWeekString(cal);
    }
    
    String getWeekString(Calendar cal)
    {
    	String weekStr = "";
    	
    	// Maps the weekday to its one-character Japanese label in parentheses. Calendar's
    	// DAY_OF_WEEK is always one of the seven cases, so the default branch should not be
    	// reached.
    	switch(cal.get(Calendar.DAY_OF_WEEK))
    	{
        case Calendar.SUNDAY:
          weekStr = "(日)";
          break;
        case Calendar.MONDAY:
          weekStr = "(月)";
          break;
        case Calendar.TUESDAY:
          weekStr = "(火)";
          break;
        case Calendar.WEDNESDAY:
          weekStr = "(水)";
          break;
        case Calendar.THURSDAY:
          weekStr = "(木)";
          break;
        case Calendar.FRIDAY:
         weekStr = "(金)";
          break;
        case Calendar.SATURDAY:
          weekStr = "(土)";
          break;
        default:
          throw new IllegalStateException();
    	}
    	
    	return weekStr;
    }
    
    long getDays(Calendar startCal, Calendar endCal)
    {
    	// This clears the millisecond field on the caller's calendars, which changes them in
    	// place. Both values then differ only by whole days of midnight times.
    	startCal.set(Calendar.MILLISECOND, 0);
	    endCal.set(Calendar.MILLISECOND, 0);

	    long millis = endCal.getTimeInMillis() - startCal.getTimeInMillis();
	    
	    // Integer division truncates, so the result is a whole number of days. It is positive when
	    // endCal is later than startCal, for example 28 days for 2,419,200,000 ms.
	    return millis / ((60 * 60 * 24) * 1000L);
    }
    
    private void setSpinner(Spinner spinner, String[] arr)
    {
        // Uses the platform's simple spinner layouts for both the closed view and the dropdown
        // items.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                arr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
}
