/*
 * Screen that fetches the same server message as the home screen each time it opens and shows it
 * as a link dialog, with no check of message ids. onCreate starts MessageLoader only when a
 * network is connected. The loader downloads the lines on a worker thread, keeps the text before
 * each line's first comma, and hands the list to handleMessage on the UI thread.
 */
package com.qualevan.qualevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Messenger extends Activity
{
	/**
	 * These fields are shared by the download code and overwritten on each fetch. messageTask
	 * stays null when there is no connection.
	 */
	AsyncTask messageTask; InputStream stream; HttpURLConnection connection; URL url;
	
	private class MessageLoader extends AsyncTask<String, Void, List>
	{
		@Override protected void onPreExecute() {}
		@Override protected List doInBackground(String... urls) {return loadLines(urls);}
		/**
		 * Runs on the UI thread, so it can build dialogs.
		 */
		@Override protected void onPostExecute(List result) {handleResult(result);}
	    protected List loadLines(String... urls)
	    {
	    	// A failed connection or a failed status gives null here, which handleResult reports
	    	// as an error.
	    	List lines = null; try {lines = downloadLines(urls[0]);} catch (IOException e){}
	    	return lines;
	    }
	    protected void handleResult(List lines)
	    {
	    	// After this alert, handleMessage still runs on null, and its catch absorbs the
	    	// failure.
	    	if(lines == null) new AlertDialog.Builder(Messenger.this).setTitle("Error!").setMessage("Couldn't load the message. Please try again.").show();
	    	handleMessage(lines); try{messageTask.cancel(true);} catch(Exception e){}
	    }
	}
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
	 * Each line is cut at its first comma. "Title,rest" becomes "Title", and a line with no comma
	 * is kept whole.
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
			   {if(String.valueOf(uri.getScheme()).matches("https?")) startActivity(viewIntent);} catch (Exception e){}
			}
		});
		builder.setNegativeButton(no,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){dialog.cancel();}
		});
		builder.show();
    }
	/**
	 * Reads the first six entries as operation, title, body, link, yes and no. Fewer entries throw
	 * and nothing is shown.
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
			// The message is shown on every visit, because no id is read or stored here.
			if(operation.contentEquals("message_is_set"))
			showLinkDialog(title, body, link, yes, no);
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messenger);
		// Check connectivity & connect for message
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetworkInfo!=null) // Connectivity present
			{
				if(activeNetworkInfo.isConnected()) // Connectivity is fine 
				{messageTask = new MessageLoader().execute("http://messages.example/app/message.php");}
			}
		}
		catch (Exception e){}
	}
}
