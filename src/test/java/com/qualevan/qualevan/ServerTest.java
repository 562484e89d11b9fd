/*
 * Base class for these Robolectric tests. Before each test it starts MedicineApiServer on the
 * shared data folder, and after each test it stops the server. The proxy settings are JVM-wide
 * system properties, so the server that serve started last receives every plain-HTTP request the
 * app makes. The static helpers cut the network and pump the main looper while background tasks
 * run. They also read lists, alerts and started intents.
 */
package com.qualevan.qualevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import medicineapi.MedicineApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test with the stand-in web service up and the app's host names pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest
{
	MedicineApiServer server;

	@Before
	public void startServer() throws IOException {serve(Paths.get("stubs/server/data"));}

	@After
	public void stopServer() {server.stop();}

	void serve(Path data) throws IOException
	{
		// Stopping the previous server first keeps a test that calls serve twice from leaving it
		// listening.
		if (server != null) server.stop();
		server = new MedicineApiServer(data);
		// Only the http.* properties are set, so a request over https would not be redirected
		// here; the port is the free one the server bound.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	static void noNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info is what the app sees as having no connection.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	/** Runs the UI thread's queue until done holds, while background work goes on. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// At most 1000 rounds of 10 ms, about ten seconds; it then returns without failing, and
		// the caller's next assertion reports the timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			// The sleep lets background threads make progress, and idle then runs anything they
			// posted to the UI thread.
			Thread.sleep(10);
			idle();
		}
	}

	static void idle() {shadowOf(Looper.getMainLooper()).idle();}

	/** Lets a task fetch from the server and hand its result to the UI thread. */
	static void finish(AsyncTask task) throws InterruptedException
	{
		// AsyncTask sets FINISHED only after onPostExecute has run on the main thread, so once
		// this holds the task's UI updates are done; a null task throws here.
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	static List<String> items(ListView list)
	{
		List<String> items = new ArrayList<>();
		// Each item's toString is used, so adapters of strings and of other objects both work.
		for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
		return items;
	}

	static String alertMessage()
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown since the last reset.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** The medicine that an intent opens the viewer for. */
	static String viewed(Intent intent)
	{
		// getShortClassName drops the app's package and keeps its dot, which is why expected
		// values begin with ".medicine_data_viewer".
		return intent.getComponent().getShortClassName() + ":" + intent.getStringExtra("medicine_name");
	}
}
