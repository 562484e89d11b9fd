/*
 * Shows the about screen, with an HTML link in its text view.
 */
package com.qualevan.qualevan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class about extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView link = (TextView) findViewById(R.id.textView); link.setClickable(true);
		// Without LinkMovementMethod, the anchor would show as styled text but taps would not open
		// it.
		link.setMovementMethod(LinkMovementMethod.getInstance());
		String text = "Visit <a href='http://www.appmaker.example'>AppMaker.example</a> to get your own personalised App";
		link.setText(Html.fromHtml(text));
	}	
}
