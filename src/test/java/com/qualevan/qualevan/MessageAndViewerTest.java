/*
 * Covers the start-up "What is new" message and the medicine viewer. The message tests drive
 * MainActivity and Messenger and read dialogs through ShadowAlertDialog. They check that the
 * "msg_counter" value in the "messenger" preferences decides whether MainActivity shows the
 * message again. The viewer tests start medicine_data_viewer with a "medicine_name" extra and wait
 * for its dataTask. They then compare its text fields with a record from the server's
 * medicines.txt. One test restarts the server on an edited copy of the data kept in a
 * TemporaryFolder.
 */
package com.qualevan.qualevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageAndViewerTest extends ServerTest
{
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the edited
	 * message file never touches the shared data folder.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private static MainActivity start(ActivityController<MainActivity> home) throws InterruptedException
	{
		// Resetting first means that afterwards getLatestAlertDialog returns only a dialog shown
		// during this start, or null when none appeared; that null is how a skipped message is
		// detected.
		ShadowAlertDialog.reset();
		finish(home.setup().get().messageTask);
		return home.get();
	}

	@Test
	public void startUpMessageShowsOncePerId() throws Exception
	{
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
		MainActivity home = start(first);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What is new", shadowOf(dialog).getTitle().toString());
		assertEquals("Medicine Content now finds substitutes for more medicines. Read more?", alertMessage());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click handler is posted to the main looper, so idle must run before the
		// started activity can be read.
		idle();
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals("http://www.appmaker.example/news", link.getDataString());
		first.pause().stop();
		// getInt is given a default of 1, so the assertion fails if no counter was stored; 2 is
		// what the first showing left behind.
		assertEquals(2, home.getSharedPreferences("messenger", 0).getInt("msg_counter", 1));

		start(Robolectric.buildActivity(MainActivity.class));
		// A second launch with an unchanged message shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Path data = folder.getRoot().toPath();
		// medicines.txt is copied unchanged so the other endpoints still answer; only message.txt
		// is edited.
		Files.copy(Paths.get("stubs/server/data/medicines.txt"), data.resolve("medicines.txt"));
		// Rewriting "\n2" as "\n3" changes the line holding the message's id, so the stored
		// counter of 2 no longer matches and the dialog must show again.
		Files.write(data.resolve("message.txt"), Files.readString(Paths.get("stubs/server/data/message.txt")).replace("\n2", "\n3").getBytes());
		serve(data);
		start(Robolectric.buildActivity(MainActivity.class));
		assertEquals("What is new", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void messengerShowsTheMessageWhateverItsId() throws InterruptedException
	{
		// commit() writes synchronously, so Messenger reads 99 when it starts; the dialog still
		// appears, so Messenger does not skip the message by counter.
		RuntimeEnvironment.getApplication().getSharedPreferences("messenger", 0).edit().putInt("msg_counter", 99).commit();
		finish(Robolectric.buildActivity(Messenger.class).setup().get().messageTask);
		assertEquals("What is new", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static medicine_data_viewer view(String medicine) throws InterruptedException
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, medicine_data_viewer.class).putExtra("medicine_name", medicine);
		medicine_data_viewer viewer = Robolectric.buildActivity(medicine_data_viewer.class, intent).setup().get();
		// dataTask is null when the viewer starts no fetch, as with no network, so the wait is
		// skipped rather than failing on null.
		if (viewer.dataTask != null) finish(viewer.dataTask);
		return viewer;
	}

	private static String text(medicine_data_viewer viewer, int field)
	{
		return ((TextView) viewer.findViewById(field)).getText().toString();
	}

	@Test
	public void viewerFillsTheFieldsAndSharesThem() throws Exception
	{
		medicine_data_viewer viewer = view("Acetamol 500");
		int[] fields = {R.id.med_name, R.id.packing, R.id.usage_during_pregnancy, R.id.use_during_lactation, R.id.for_diseases_type, R.id.side_effects,
				R.id.precautions, R.id.significance, R.id.manufacturer, R.id.mfd_details, R.id.composition, R.id.drugs};
		// get(1) is the second line of the file, which must be Acetamol 500's record; its twelve
		// '|'-separated values line up with fields by index.
		String[] values = Files.readAllLines(Paths.get("stubs/server/data/medicines.txt")).get(1).split("\\|");
		for (int i = 0; i < fields.length; i++) assertEquals(values[i], text(viewer, fields[i]));
		// Once loaded, the progress dialog is closed, the container is laid out with a height, and
		// med_name's top lies inside the window, so the data is on screen.
		assertFalse(viewer.progressDialog.isShowing());
		assertTrue(viewer.findViewById(R.id.container).getHeight() > 0);
		int[] at = new int[2];
		viewer.findViewById(R.id.med_name).getLocationInWindow(at);
		assertTrue(at[1] < viewer.getWindow().getDecorView().getHeight());

		viewer.findViewById(R.id.button_share_data).performClick();
		// The started activity is the chooser, and its EXTRA_INTENT is the send intent that
		// carries the text.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		// The spacing is exact: "Medicine Name:" has no space before its colon, while the other
		// labels do, and each value is followed by a blank line.
		assertTrue(shared.contains("Medicine Name: Acetamol 500\nPacking : Strip of 10 tablets\n\nFor Diseases Type : Fever and mild pain\n\n"));
		assertTrue(shared.contains("Composition : Paracetamol 500 mg\n\nManufacturer : Sample Pharma Ltd\n\n"));
		// The '+' in "Reliz+" reaches the server intact only if the app encodes it, because URL
		// decoding would turn a bare '+' into a space and then no record would match.
		assertEquals("Cetirizine 5 mg + Paracetamol 325 mg", text(view("Reliz+"), R.id.composition));
	}

	@Test
	public void viewerKeepsItsLayoutTextForAnUnknownMedicine() throws InterruptedException
	{
		medicine_data_viewer viewer = view("Nosuchmed");
		assertEquals("Nosuchmed", text(viewer, R.id.med_name));
		// For an unknown name the server's answer is empty, so med_name shows the requested name
		// while packing keeps the layout's own text.
		assertEquals("Packing", text(viewer, R.id.packing));
		// The share text then ends with the name line alone.
		assertTrue(viewer.shareText.endsWith("Medicine Name: Nosuchmed\n"));
	}

	@Test
	public void viewerWithoutNetworkAlertsAndOkClosesIt() throws InterruptedException
	{
		noNetwork();
		medicine_data_viewer viewer = view("Duocaf");
		assertEquals("Please check your internet connection and try again.", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the OK button's handler, which finishes the viewer.
		idle();
		assertTrue(viewer.isFinishing());
	}
}
