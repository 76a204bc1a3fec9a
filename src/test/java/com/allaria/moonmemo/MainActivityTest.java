/*
 * Robolectric tests that drive MainActivity only through its spinners, buttons and dialogs, then
 * read back the visible rows, the two prediction texts and the "pref" shared preferences. Each
 * test starts from a freshly set-up activity, and every UI step is followed by draining the main
 * looper so its effects are in place before asserting. restart() rebuilds the activity over the
 * same preferences to check what persists. Most expected predictions equal the newest date plus
 * the selected cycle, with the second text 14 days earlier, e.g. 2024-03-29 + 28 gives 2024-04-26
 * and 2024-04-12.
 */
package com.allaria.moonmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	
	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}
	
	/**
	 * Runs every task queued on the main looper, so posted spinner selection callbacks and click
	 * effects have finished before the next step reads the UI.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private <T extends View> T view(int id)
	{
		return activity.findViewById(id);
	}
	
	private String text(int id)
	{
		return ((TextView)view(id)).getText().toString();
	}
	
	private void select(int spinnerId, int position)
	{
		((Spinner)view(spinnerId)).setSelection(position);
		idle();
	}
	
	/**
	 * Turns a date into spinner positions: year position is year minus 2005, month and day are
	 * zero-based. Day is selected last because the day list is rebuilt when year or month changes.
	 */
	private void register(int year, int month, int day)
	{
		select(R.id.year_spinner, year - 2005);
		select(R.id.month_spinner, month - 1);
		select(R.id.day_spinner, day - 1);
		view(R.id.save_button).performClick();
		idle();
	}
	
	/**
	 * Children that are not VISIBLE are skipped, so hidden rows left in the layout do not count as
	 * entries.
	 */
	private List<String> rows()
	{
		LinearLayout mainLayout = view(R.id.layout_main);
		List<String> rows = new ArrayList<String>();
		for(int i = 0; i < mainLayout.getChildCount(); i++)
		{
			View row = mainLayout.getChildAt(i);
			if(row.getVisibility() == View.VISIBLE)
				rows.add(((TextView)row.findViewById(R.id.include_textview)).getText().toString());
		}
		return rows;
	}
	
	/**
	 * The index is a raw child index in layout_main, not a position among visible rows.
	 */
	private void clickDelete(int row)
	{
		LinearLayout mainLayout = view(R.id.layout_main);
		mainLayout.getChildAt(row).findViewById(R.id.del_imageview).performClick();
		idle();
	}
	
	/**
	 * Acts on whichever AlertDialog was shown most recently and returns it so the caller can still
	 * inspect its message after the click.
	 */
	private AlertDialog clickDialog(int which)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
		return dialog;
	}
	
	/**
	 * Destroys the activity and builds a new one, so anything asserted afterwards must come from
	 * stored preferences rather than in-memory state.
	 */
	private void restart()
	{
		controller.pause().stop().destroy();
		start();
	}
	
	private SharedPreferences pref()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}
	
	private void assertYosoku(String seiri, String hairan)
	{
		assertEquals(seiri, text(R.id.seiri_yosoku_textview));
		assertEquals(hairan, text(R.id.hairan_yosoku_textview));
	}
	
	private void assertError(String message)
	{
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("エラー", dialog.getTitle().toString());
		assertEquals(R.drawable.error, dialog.getIconId());
		assertEquals(message, dialog.getMessage().toString());
	}
	
	@Test
	public void startShowsTodayDefaultCycleAndNoData()
	{
		Calendar today = Calendar.getInstance();
		int yearPosition = today.get(Calendar.YEAR) - 2005;
		Spinner daySpinner = view(R.id.day_spinner);
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		
		// The year spinner covers 2005 to 2025 (positions 0 to 20); when today falls outside that
		// range the test expects position 10.
		assertEquals(0 <= yearPosition && yearPosition <= 20 ? yearPosition : 10,
				((Spinner)view(R.id.year_spinner)).getSelectedItemPosition());
		assertEquals(today.get(Calendar.MONTH), ((Spinner)view(R.id.month_spinner)).getSelectedItemPosition());
		assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, daySpinner.getSelectedItemPosition());
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), daySpinner.getCount());
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes the seven-character weekday string
		// from Sunday.
		assertEquals("1日(" + "日月火水木金土".charAt(first.get(Calendar.DAY_OF_WEEK) - 1) + ")", daySpinner.getItemAtPosition(0));
		assertEquals("28日", ((Spinner)view(R.id.cycle_spinner)).getSelectedItem());
		assertYosoku("データがありません", "データがありません");
		assertTrue(rows().isEmpty());
	}
	
	@Test
	public void registerListsNewestFirstWithCycleSavesAndPredicts()
	{
		register(2024, 3, 1);
		register(2024, 3, 29);
		
		// The newer row carries the gap to the previous date: 2024-03-01 to 2024-03-29 is 28 days.
		assertEquals(List.of("2024年3月29日(金)　(周期:28日)", "2024年3月1日(金)"), rows());
		assertYosoku("2024年4月26日(金)", "2024年4月12日(金)");
		assertEquals(2, pref().getInt("data_count", 0));
		// The newest date is stored at index 0, so day0 holds 29.
		assertEquals(29, pref().getInt("day0", 0));
	}
	
	@Test
	public void registerPutsOlderBetweenAndNewerDatesInOrder()
	{
		register(2024, 3, 1);
		register(2024, 1, 1);
		register(2024, 2, 1);
		register(2024, 4, 1);
		
		assertEquals(List.of("2024年4月1日(月)　(周期:31日)", "2024年3月1日(金)　(周期:29日)",
				"2024年2月1日(木)　(周期:31日)", "2024年1月1日(月)"), rows());
		// The prediction is 2024-04-01 plus the selected 28 days, not the average of the 31, 29
		// and 31 day gaps.
		assertYosoku("2024年4月29日(月)", "2024年4月15日(月)");
	}
	
	@Test
	public void registeredDateIsRefused()
	{
		register(2024, 3, 1);
		register(2024, 3, 1);
		
		assertError("2024年3月1日(金)は\n登録済みです");
		assertEquals(List.of("2024年3月1日(金)"), rows());
	}
	
	@Test
	public void twoHundredDatesAreAcceptedAndMoreRefused()
	{
		SharedPreferences.Editor editor = pref().edit();
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.DECEMBER, 31);
		editor.putInt("data_count", 199);
		// Fills 199 consecutive days counting back from 2024-12-31, newest first, so one more
		// entry reaches the 200 limit.
		for(int i = 0; i < 199; i++, cal.add(Calendar.DAY_OF_MONTH, -1))
		{
			editor.putInt("year" + i, cal.get(Calendar.YEAR));
			editor.putInt("month" + i, cal.get(Calendar.MONTH) + 1);
			editor.putInt("day" + i, cal.get(Calendar.DAY_OF_MONTH));
		}
		editor.commit();
		restart();
		
		register(2025, 1, 5);
		assertEquals(200, rows().size());
		// The gap from 2024-12-31 to 2025-01-05 is 5 days.
		assertEquals("2025年1月5日(日)　(周期:5日)", rows().get(0));
		
		register(2025, 1, 6);
		assertError("データ登録は200件までです。\n不必要なデータを削除してください。");
		assertEquals(200, rows().size());
		assertEquals(200, pref().getInt("data_count", 0));
	}
	
	@Test
	public void deleteAsksThenCancelKeepsAndOkRemovesTheRow()
	{
		register(2024, 1, 1);
		register(2024, 2, 1);
		register(2024, 3, 1);
		
		clickDelete(1);
		AlertDialog dialog = clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("『2024年2月1日(木)』を削除してもいいですか？", shadowOf(dialog).getMessage().toString());
		assertEquals(3, rows().size());
		
		clickDelete(1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Removing 2024-02-01 makes 2024-03-01 measure from 2024-01-01: 31 + 29 = 60 days in the
		// leap year.
		assertEquals(List.of("2024年3月1日(金)　(周期:60日)", "2024年1月1日(月)"), rows());
		
		clickDelete(0);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("2024年1月1日(月)"), rows());
		assertYosoku("2024年1月29日(月)", "2024年1月15日(月)");
		
		restart();
		assertEquals(List.of("2024年1月1日(月)"), rows());
	}
	
	@Test
	public void cycleChangeIsSavedAndRedrawsPredictionsAndRestartRestoresIt()
	{
		register(2024, 3, 1);
		// Position 15 is expected to read "30日", so the displayed cycle appears to be the position
		// plus 15 days. This gives 2024-03-01 + 30 = 2024-03-31, and 2024-03-17 fourteen days
		// earlier.
		select(R.id.cycle_spinner, 15);
		
		assertYosoku("2024年3月31日(日)", "2024年3月17日(日)");
		assertEquals(15, pref().getInt("cycle_spinner_position", 0));
		
		restart();
		assertEquals("30日", ((Spinner)view(R.id.cycle_spinner)).getSelectedItem());
		assertEquals(List.of("2024年3月1日(金)"), rows());
		assertYosoku("2024年3月31日(日)", "2024年3月17日(日)");
	}
	
	@Test
	public void dayListFollowsYearAndMonth()
	{
		Spinner daySpinner = view(R.id.day_spinner);
		
		// February 2024 is a leap month with 29 days, February 2023 has 28, and January has 31.
		select(R.id.year_spinner, 2024 - 2005);
		select(R.id.month_spinner, 1);
		assertEquals(29, daySpinner.getCount());
		assertEquals("29日(木)", daySpinner.getItemAtPosition(28));
		
		select(R.id.year_spinner, 2023 - 2005);
		assertEquals(28, daySpinner.getCount());
		assertEquals("28日(火)", daySpinner.getItemAtPosition(27));
		
		select(R.id.month_spinner, 0);
		assertEquals(31, daySpinner.getCount());
		assertEquals("31日(火)", daySpinner.getItemAtPosition(30));
	}
	
	@Test
	public void homepageOpensPolicyWithoutInterstitialButBackStillShowsIt()
	{
		view(R.id.homepage_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://app-publisher.example/#policy", intent.getDataString());
		
		// After the homepage button, leaving the app is expected not to move the task back, while
		// a back key press still does.
		controller.userLeaving();
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
	
	@Test
	public void bannerIsLoadedAndLeavingShowsInterstitial()
	{
		// A non-null background shows that loadAd ran on the banner, since AdView.loadAd sets a
		// background colour.
		assertNotNull(view(R.id.adView).getBackground());
		
		controller.userLeaving();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
