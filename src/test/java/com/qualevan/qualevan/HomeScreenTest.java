/*
 * Checks the home screen's buttons under Robolectric. Each test opens a fresh MainActivity and
 * waits for its start-up message task to end. It then clicks a view and inspects either the intent
 * the click started or the alert it raised. The local HTTP server and the helpers (finish,
 * alertMessage) come from ServerTest.
 */
package com.qualevan.qualevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeScreenTest extends ServerTest
{
	MainActivity home;

	@Before
	public void openHome() throws InterruptedException
	{
		// setup() runs create, start and resume so the views exist; waiting for messageTask here
		// means that task is done before any test clicks or asserts.
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		finish(home.messageTask);
	}

	/**
	 * getNextStartedActivity takes the oldest unread launch off the shadow's queue, or gives null
	 * when there is none, so each click should be read right after it is made.
	 */
	private Intent click(int button)
	{
		home.findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void buttonsOpenTheirScreens()
	{
		// buttons and screens are parallel arrays: buttons[i] must start screens[i].
		int[] buttons = {R.id.medi_search, R.id.drug_search, R.id.multi_drug_search, R.id.substitute_search, R.id.symptom_search, R.id.btn_about, R.id.btn_messenger};
		Class<?>[] screens = {medicine_search.class, drug_search.class, multiple_drug_search.class, substitute_search.class, symptom_search.class, about.class, Messenger.class};
		for (int i = 0; i < buttons.length; i++)
		{
			Intent started = click(buttons[i]);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Building the target activity from the intent it received shows that the screen can
			// be created from that intent without throwing.
			Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
		}
	}

	@Test
	public void shareOffersTheAppText()
	{
		Intent chooser = click(R.id.button_share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share button starts a chooser, and the actual send intent travels inside it as
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\"Medicine Content\" app"));
	}

	@Test
	public void outsidePagesOpenOrAlertWhenNothingCanShowThem()
	{
		// buttons, pages and alerts are parallel arrays indexed by i.
		int[] buttons = {R.id.btn_fb, R.id.btn_gplus, R.id.btn_rate};
		String[] pages = {"https://www.facebook.com/example.page", "https://plus.google.com/u/0/000000000000000000000/", "market://details?id=com.qualevan.qualevan"};
		String[] alerts = {"Couldn't launch FaceBook page", "Couldn't launch Google Plus", "Couldn't launch the market."};
		for (int i = 0; i < buttons.length; i++)
		{
			Intent view = click(buttons[i]);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(pages[i], view.getDataString());
		}
		// With checkActivities(true), Robolectric resolves each intent against installed
		// activities, and nothing here handles these VIEW data, so the launch fails; the second
		// loop checks the alert each button shows for that case.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int i = 0; i < buttons.length; i++)
		{
			home.findViewById(buttons[i]).performClick();
			assertEquals(alerts[i], alertMessage());
		}
	}

	@Test
	public void aboutShowsItsLink()
	{
		TextView link = Robolectric.buildActivity(about.class).setup().get().findViewById(R.id.textView);
		assertEquals("Visit AppMaker.example to get your own personalised App", link.getText().toString());
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		// spans[0] requires at least one URLSpan in the text; an empty array fails the test with
		// an index error.
		assertEquals("http://www.appmaker.example", spans[0].getURL());
	}
}
