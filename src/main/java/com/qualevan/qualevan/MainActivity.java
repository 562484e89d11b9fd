/*
 * Home screen that sends each button tap to a search or info screen, or to an outside page, and
 * may show one message fetched from a server at startup. onCreate wires every button to onClick
 * and, only if a network is connected, starts MessageLoader. MessageLoader runs downloadLines and
 * readLines on a worker thread, then passes the lines to handleMessage on the UI thread.
 * handleMessage shows showLinkDialog only for a message id higher than msgCounter. msgCounter is
 * read from preferences in onCreate and written back in onStop, so a message already shown is not
 * shown again on later launches.
 */
package com.qualevan.qualevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener
{
	/**
	 * onClick matches a tap to its button by comparing these fields to the clicked view, so each
	 * one must be assigned in onCreate before any tap arrives.
	 */
	Button mediSearchButton,drugSearchButton,multiDrugSearchButton,substituteSearchButton,symptomSearchButton,messengerButton;
	ImageButton aboutButton, gplusButton, facebookButton, rateButton,shareButton;
	/**
	 * Set only when the network check in onCreate starts a download, and stays null otherwise.
	 */
	AsyncTask messageTask;
	/**
	 * stream, connection and url are overwritten by each downloadLines call. msgCounter holds the
	 * highest message id already shown.
	 */
	InputStream stream; HttpURLConnection connection; URL url; int msgCounter;
	
	/**
	 * Wraps a plain-text ACTION_SEND in a chooser so the user picks the target app. The View
	 * argument is not used.
	 */
	public void ShareApp(View v)
	{
		Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "Medicine Content");
		share.putExtra(Intent.EXTRA_TEXT, "Hi, I am using \"Medicine Content\" app for viewing medicine data, and getting substitutes for about 78000 medicines. Download this useful app from: \n https://play.google.com/store/apps/details?id=com.qualevan.qualevan");
		startActivity(Intent.createChooser(share, "Share via"));
	}
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute runs on the UI thread, which is why
	 * the dialog is built only from handleResult.
	 */
	private class MessageLoader extends AsyncTask<String, Void, List>
	{
		@Override
		protected void onPreExecute() {}
		@Override
		protected List doInBackground(String... urls) {return loadLines(urls);}
		@Override
		protected void onPostExecute(List result) {handleResult(result);}
	    protected List loadLines(String... urls)
	    {
	    	// Any IOException leaves lines null. handleMessage then fails on get(0) inside its own
	    	// catch, so no dialog appears.
	    	List lines = null; try {lines = downloadLines(urls[0]);} catch (IOException e){}
	    	return lines;
	    }
	    protected void handleResult(List lines)
	    {
	    	// Runs after the result has already been delivered. The try absorbs the exception when
	    	// messageTask is null.
	    	handleMessage(lines); try{messageTask.cancel(true);} catch(Exception e){}
	    }
	}
	/**
	 * The finally block closes the stream even if readLines throws. readLines also closes it, so a
	 * normal run closes it twice.
	 */
	private List downloadLines(String urladdress) throws IOException
	{
	    stream = null;

	    try
	    {
		       url = new URL(urladdress);
		       connection = (HttpURLConnection) url.openConnection();
		       // Waits up to 15 s to connect and up to 10 s for each read.
		       connection.setConnectTimeout(15000);	connection.setReadTimeout(10000);
		       connection.setRequestMethod("GET");
		       connection.setDoInput(true);
		       connection.setDoOutput(false);
		       connection.connect();
		       // The status is read but not compared. For an error status, getInputStream throws
		       // an IOException, which ends up in loadLines.
		       connection.getResponseCode();
		       stream = connection.getInputStream();
		       return readLines(stream);
	     }
	    finally
	    {
	       if (stream != null)	   stream.close();
	    }
	}
	/**
	 * Keeps only the text before the first comma on each line. For example, "message_is_set,x"
	 * gives "message_is_set", a line with no comma is kept whole, and an empty line gives "". A
	 * read error stops the loop and returns the lines gathered so far.
	 */
	public List readLines(InputStream stream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		List lines = new ArrayList(); String line;
		try
		{
			for(line = reader.readLine(); line != null; line = reader.readLine())
				lines.add(line.split(",")[0]);
		}
		catch(IOException e){}
		finally
		{
			try{stream.close();}catch (IOException e) {}
		}
		return lines;
	}
	public void showAlert(String title,String alertMessage)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(alertMessage);
		builder.show();
    }
	public void showLinkDialog(final String title,final String message, final String link, final String yes, final String no)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(message);
		final Uri uri = Uri.parse(link);
		final Intent viewIntent = new Intent(Intent.ACTION_VIEW,uri);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			   try
			   {if(link.length()>7 && String.valueOf(uri.getScheme()).matches("https?")) {startActivity(viewIntent);} else{dialog.cancel();}}
			   catch (Exception e){}
			}
		});
		builder.setNegativeButton(no,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){dialog.cancel();}
		});
		builder.show();
    }
	/**
	 * Expects at least seven entries in a fixed order: operation, title, body, link, yes, no and
	 * id. Fewer entries or a non-numeric id throw, and the catch swallows the error. For example,
	 * with msgCounter at 4, id 5 shows the dialog and raises the counter to 5, and a later fetch
	 * with id 5 shows nothing.
	 */
	public void handleMessage(List message)
	{
		try
		{
			String operation   = message.get(0).toString();
			String title       = message.get(1).toString();
			String body        = message.get(2).toString();
			String link        = message.get(3).toString();
			String      yes    = message.get(4).toString();
			String       no    = message.get(5).toString();
			int msg_id = Integer.parseInt(message.get(6).toString());
			if((msg_id > msgCounter) && operation.contentEquals("message_is_set"))
			{
				showLinkDialog(title, body, link, yes, no); msgCounter = msg_id;
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * These are independent ifs, but each view is held by only one field, so at most one branch
	 * runs.
	 */
	public void onClick(View src)
	{
		if(src == mediSearchButton)        startActivity(new Intent(this,medicine_search.class));
		if(src == drugSearchButton)        startActivity(new Intent(this,drug_search.class));
		if(src == multiDrugSearchButton)   startActivity(new Intent(this,multiple_drug_search.class));
		if(src == substituteSearchButton)  startActivity(new Intent(this,substitute_search.class));
		if(src == symptomSearchButton)     startActivity(new Intent(this,symptom_search.class));
		if(src == aboutButton)             startActivity(new Intent(this,about.class));
		
		if(src == facebookButton)
		{
			Uri uri = Uri.parse("https://www.facebook.com/example.page"); Intent facebookIntent = new Intent(Intent.ACTION_VIEW,uri);
			try{startActivity(facebookIntent);}catch(Exception e){showAlert("Error!","Couldn't launch FaceBook page");}
		}
		if(src == gplusButton)
		{
			Uri uri = Uri.parse("https://plus.google.com/u/0/000000000000000000000/");
			Intent gplusIntent = new Intent(Intent.ACTION_VIEW,uri);
			try{startActivity(gplusIntent);}catch(Exception e){showAlert("Error!","Couldn't launch Google Plus");}
		}
		if(src == rateButton)
		{
			// The market: scheme needs a store app. Without one, startActivity throws and the
			// alert appears instead.
			Uri uri = Uri.parse("market://details?id="+getPackageName()); Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);  
			try{startActivity(goToMarket);} 
			catch(Exception e){showAlert("Error!","Couldn't launch the market.");}
		}
		if(src == messengerButton)
		{
			startActivity(new Intent(this,Messenger.class));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// With the default of 1, a first message needs an id of 2 or more to be shown.
		msgCounter = getSharedPreferences("messenger", MODE_PRIVATE).getInt("msg_counter", 1);
		
		AdView adView = (AdView) this.findViewById(R.id.adView); adView.loadAd(new AdRequest.Builder().build());
		mediSearchButton=(Button)findViewById(R.id.medi_search);
		drugSearchButton=(Button)findViewById(R.id.drug_search);
		multiDrugSearchButton = (Button)findViewById(R.id.multi_drug_search);
		substituteSearchButton=(Button)findViewById(R.id.substitute_search);
		symptomSearchButton=(Button) findViewById(R.id.symptom_search);
		messengerButton=(Button) findViewById(R.id.btn_messenger);
		aboutButton=(ImageButton)findViewById(R.id.btn_about); gplusButton=(ImageButton)findViewById(R.id.btn_gplus);
		facebookButton=(ImageButton) findViewById(R.id.btn_fb); rateButton=(ImageButton)findViewById(R.id.btn_rate);
		shareButton=(ImageButton) findViewById(R.id.button_share);
		
		// shareButton is never registered here, so its taps never reach onClick.
		mediSearchButton.setOnClickListener(this);
		drugSearchButton.setOnClickListener(this);
		multiDrugSearchButton.setOnClickListener(this);
		substituteSearchButton.setOnClickListener(this);
		symptomSearchButton.setOnClickListener(this);
		messengerButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this); gplusButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this); rateButton.setOnClickListener(this);
		// Check connectivity & connect for message
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetworkInfo!=null) // Connectivity present
			{
				// The try also covers a missing connectivity service. Any failure simply skips the
				// download.
				if(activeNetworkInfo.isConnected()) // Connectivity is fine 
				{messageTask = new MessageLoader().execute("http://messages.example/app/message.php");}
			}
		}
		catch (Exception e){}
		
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// commit writes synchronously, so the counter is stored before onStop returns.
		SharedPreferences.Editor editor = getSharedPreferences("messenger", MODE_PRIVATE).edit();
		editor.putInt("msg_counter", msgCounter); editor.commit();
	}
	
}
