/*
 * Exercises the five search screens and the drug picker against the local server. A test opens a
 * screen and enters a query by tapping a suggestion, pressing the search key or clicking the
 * search button. It then waits for the screen's searchTask and compares the listed names and the
 * summary line with the data files. pick drives an AutoCompleteTextView's drop-down, and tap with
 * viewed reduces a result click to "shortClassName:medicine". Other tests stop the server or
 * remove the network to check the alerts each screen raises.
 */
package com.qualevan.qualevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends ServerTest
{
	private static <T extends Activity> T open(Class<T> screen) {return Robolectric.buildActivity(screen).setup().get();}

	private static String text(Activity screen, int view) {return ((TextView) screen.findViewById(view)).getText().toString();}

	/** Types text into a search box and taps the first suggestion of the drop-down. */
	private static void pick(AutoCompleteTextView box, String typed) throws InterruptedException
	{
		box.requestFocus();
		// Clearing first keeps an earlier pick's text from prefixing the new query; appending one
		// character at a time fires the text watchers once per keystroke, as typing would.
		box.setText("");
		for (char typedCharacter : typed.toCharArray()) box.append(String.valueOf(typedCharacter));
		// Waits until the first suggestion starts with the typed text, ignoring case, so a list
		// left over from the previous query is not tapped; for "i", the entry "Ibuzone" passes.
		waitFor(() -> box.getAdapter().getCount() > 0 && box.getAdapter().getItem(0).toString().regionMatches(true, 0, typed, 0, typed.length()));
		box.showDropDown();
		// Running the main looper's tasks lets the shown popup fill its list before an item is
		// clicked.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		// mPopup is AutoCompleteTextView's private ListPopupWindow field, read by reflection
		// because the widget gives no public way to click a suggestion.
		ListPopupWindow dropDown = ReflectionHelpers.getField(box, "mPopup");
		dropDown.performItemClick(0);
	}

	/** Taps a result and returns the medicine that the viewer is opened for. */
	private static String tap(Activity screen, int list, int position)
	{
		ListView results = screen.findViewById(list);
		// Passing a null view and id 0 calls the list's item-click listener directly, with only
		// the position mattering here.
		results.performItemClick(null, position, 0);
		return viewed(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void medicineSearchSuggestsListsAndOpensTheViewer() throws InterruptedException
	{
		medicine_search screen = open(medicine_search.class);
		AutoCompleteTextView box = screen.findViewById(R.id.search_box);
		pick(box, "I");
		assertEquals(".medicine_data_viewer:Ibuzone", viewed(shadowOf(screen).getNextStartedActivity()));
		pick(box, "K");
		assertEquals(".medicine_data_viewer:Klavomox", viewed(shadowOf(screen).getNextStartedActivity()));
		// Lower-case "i" still leads to Ibuzone, so suggestions match regardless of case.
		pick(box, "i");
		assertEquals(".medicine_data_viewer:Ibuzone", viewed(shadowOf(screen).getNextStartedActivity()));

		box.setText("m");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		finish(screen.searchTask);
		// "m" is submitted with the search key rather than picked, so the screen runs a search and
		// lists Moxiclav instead of opening the viewer.
		assertEquals(Arrays.asList("Moxiclav"), items(screen.findViewById(R.id.listbox)));
		assertEquals("1 medicines found, containing drug starting with \"m\"", text(screen, R.id.data_show));
		assertEquals(".medicine_data_viewer:Moxiclav", tap(screen, R.id.listbox, 0));
	}

	@Test
	public void drugSearchListsMedicinesHoldingTheDrug() throws InterruptedException
	{
		drug_search screen = open(drug_search.class);
		AutoCompleteTextView box = screen.findViewById(R.id.search_box);
		// Picking the "Caf" suggestion starts the search itself; the summary then quotes the
		// picked name, "Caffeine", not the typed text.
		pick(box, "Caf");
		finish(screen.searchTask);
		assertEquals(Arrays.asList("Duocaf", "Zeprin"), items(screen.findViewById(R.id.listbox)));
		assertEquals("2 medicines found, containing drug starting with \"Caffeine\"", text(screen, R.id.data_show));
		// Position 1 is Zeprin, the second of the two results.
		assertEquals(".medicine_data_viewer:Zeprin", tap(screen, R.id.listbox, 1));
	}

	/** Lets a search that the stopped server fails end, and checks that it alerts and closes its dialog. */
	private static void alertsFailure(Activity search) throws InterruptedException
	{
		// The fields are read by reflection because the parameter is only typed Activity.
		finish(ReflectionHelpers.getField(search, "searchTask"));
		assertEquals("Search failed. Please try again.", alertMessage());
		assertFalse(ReflectionHelpers.<ProgressDialog>getField(search, "progressDialog").isShowing());
		// Resetting keeps this alert from being read as the next screen's alert.
		ShadowAlertDialog.reset();
	}

	@Test
	public void failedSearchesAlertAndListNothing() throws InterruptedException
	{
		// With the server stopped before the screen opens, every request fails to connect.
		server.stop();
		drug_search screen = open(drug_search.class);
		((EditText) screen.findViewById(R.id.search_box)).setText("para");
		screen.findViewById(R.id.btn_search).performClick();
		finish(screen.searchTask);
		// drug_search reports the failure under its own title and still writes a zero count into
		// its summary.
		assertEquals("Error 888", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("0 medicines found, containing drug starting with \"para\"", text(screen, R.id.data_show));
		assertFalse(screen.progressDialog.isShowing());
		ShadowAlertDialog.reset();

		for (Class<?> other : new Class<?>[] {medicine_search.class, symptom_search.class})
		{
			Activity search = open(other.asSubclass(Activity.class));
			((EditText) search.findViewById(R.id.search_box)).setText("para");
			search.findViewById(R.id.btn_search).performClick();
			alertsFailure(search);
		}
		multiple_drug_search multi = open(multiple_drug_search.class);
		add(multi, "Aspirin");
		multi.findViewById(R.id.btn_search).performClick();
		alertsFailure(multi);
		substitute_search substitute = open(substitute_search.class);
		// The suggestions are available with the server stopped; only the search that the pick
		// starts fails.
		pick(substitute.findViewById(R.id.search_box), "Mox");
		alertsFailure(substitute);
	}

	@Test
	public void drugPickerFiltersAndReturnsTheTappedName() throws InterruptedException
	{
		drug_lister picker = open(drug_lister.class);
		((EditText) picker.findViewById(R.id.edit_text)).setText("c");
		ListView list = picker.findViewById(R.id.list_view);
		// Filtering runs asynchronously, so the test waits for the three drug names that start
		// with "c".
		waitFor(() -> list.getCount() == 3);
		assertEquals(Arrays.asList("Caffeine", "Cetirizine", "Clavulanate"), items(list));
		// Tapping position 1 returns RESULT_OK with the tapped name in "drug_name".
		list.performItemClick(null, 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("Cetirizine", shadowOf(picker).getResultIntent().getStringExtra("drug_name"));
	}

	/**
	 * Imitates the picker round trip: the add button must start drug_lister for a result, and
	 * receiveResult then hands back a chosen name without running drug_lister.
	 */
	private static void add(multiple_drug_search screen, String drug)
	{
		screen.findViewById(R.id.btn_add).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(drug_lister.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("drug_name", drug));
	}

	@Test
	public void multiDrugSearchListsMedicinesHoldingEveryDrug() throws InterruptedException
	{
		multiple_drug_search screen = open(multiple_drug_search.class);
		ListView drugs = screen.findViewById(R.id.list_view);
		add(screen, "Paracetamol");
		add(screen, "Aspirin");
		add(screen, "Caffeine");
		add(screen, "Paracetamol");
		// The repeated Paracetamol is refused, and the alert quotes it in upper case, so the
		// duplicate check does not depend on case.
		assertEquals("\"PARACETAMOL\" already exists in the list.", alertMessage());
		// Clicking a drug row removes it: row 1 is Aspirin, which leaves Paracetamol and Caffeine.
		drugs.performItemClick(null, 1, 0);
		assertEquals(Arrays.asList("Paracetamol", "Caffeine"), items(drugs));

		screen.findViewById(R.id.btn_search).performClick();
		finish(screen.searchTask);
		assertEquals(Arrays.asList("Duocaf"), items(screen.findViewById(R.id.meds_list)));
		// Only Duocaf holds both remaining drugs, and the summary joins them with a comma in list
		// order.
		assertEquals("1 medicines found, containing combination of drugs: \"Paracetamol,Caffeine\"", text(screen, R.id.data_show));
		assertEquals(".medicine_data_viewer:Duocaf", tap(screen, R.id.meds_list, 0));

		drugs.performItemClick(null, 0, 0);
		drugs.performItemClick(null, 0, 0);
		// Two clicks on row 0 empty the list; clearing searchTask first means the assertNull
		// proves that searching an empty list starts no task.
		screen.searchTask = null;
		screen.findViewById(R.id.btn_search).performClick();
		assertNull(screen.searchTask);
	}

	@Test
	public void substituteSearchListsTheSameComposition() throws InterruptedException
	{
		substitute_search screen = open(substitute_search.class);
		pick(screen.findViewById(R.id.search_box), "Mox");
		finish(screen.searchTask);
		assertEquals(Arrays.asList("Klavomox"), items(screen.findViewById(R.id.listbox)));
		// This screen writes its summary into R.id.textbox rather than data_show.
		assertEquals("1 medicines found, containing drug composition similar to \"Moxiclav\"", text(screen, R.id.textbox));
		assertEquals(".medicine_data_viewer:Klavomox", tap(screen, R.id.listbox, 0));
		pick(screen.findViewById(R.id.search_box), "ace");
		finish(screen.searchTask);
		// The picked medicine is left out of its own substitutes, so only the other medicine with
		// the same set of drugs is listed.
		assertEquals(Arrays.asList("Calpyrin"), items(screen.findViewById(R.id.listbox)));
	}

	@Test
	public void symptomSearchListsMedicinesForTheSymptom() throws InterruptedException
	{
		symptom_search screen = open(symptom_search.class);
		EditText box = screen.findViewById(R.id.search_box);
		box.setText("fever");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		finish(screen.searchTask);
		assertEquals(Arrays.asList("Acetamol 500", "Calpyrin"), items(screen.findViewById(R.id.listbox)));
		assertEquals("2 medicines found, for symptoms matching to \"fever\"", text(screen, R.id.data_show));
		assertEquals(".medicine_data_viewer:Calpyrin", tap(screen, R.id.listbox, 1));
	}

	@Test
	public void searchesWithoutNetworkAlertAndSendNothing() throws InterruptedException
	{
		noNetwork();
		Class<?>[] screens = {medicine_search.class, drug_search.class, symptom_search.class};
		for (Class<?> screen : screens)
		{
			Activity search = open(screen.asSubclass(Activity.class));
			((EditText) search.findViewById(R.id.search_box)).setText("a");
			search.findViewById(R.id.btn_search).performClick();
			assertEquals("Internet connection is not available!", alertMessage());
			ShadowAlertDialog.reset();
		}
		multiple_drug_search multi = open(multiple_drug_search.class);
		add(multi, "Aspirin");
		multi.findViewById(R.id.btn_search).performClick();
		assertEquals("Internet connection is not available!", alertMessage());
		ShadowAlertDialog.reset();
		substitute_search substitute = open(substitute_search.class);
		// Here the pick alone leads to the network check; searchTask stays null, so no request was
		// started.
		pick(substitute.findViewById(R.id.search_box), "Reliz");
		assertEquals("Internet connection is not available!", alertMessage());
		assertNull(substitute.searchTask);
	}
}
