package com.qualevan.qualevan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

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

/**
 * Screen that loads details for the medicine named in the "medicine_name" extra and fills the
 * TextViews from the response lines. The share button sends a plain-text summary.
 */
public class medicine_data_viewer extends AppCompatActivity {


    // String to keep medicine name revieved from previous activity
    String medicineName;

    // String to store medicine details for sharing
    String shareText;

    // Bundle to recieve medicine_name from intents recieved from previous activities
    Bundle extras;

    /**
     * Set by fetchData on the background thread; only the objects from the last request are kept.
     */
    HttpURLConnection connection;
    URL url;
    InputStream inputStream;
    ScrollView scrollContainer;

    // ProgressDialog to show while medicine data is being loaded from server
    ProgressDialog progressDialog;

    // AsyncTask to fetch medicine data in background
    AsyncTask dataTask;


    // TextViews to show medicine details
    TextView medName,packing, pregnancyUsage, lactationUsage, diseaseType, sideEffects, precautions, significance, manufacturer, mfdDetails, composition, drugs;

    // Button to share medicine details
    Button shareButton;


    // AsyncTask to fetch medicine details in background
    private class MedicineDataTask extends AsyncTask {

        //Wrapper called by doInBackground so that its output may be passed to onPostExecute method
        protected List fetchInBackground(String... urls) {
            // Stays null if fetchData throws an IOException. showResults then shows an error, and
            // showDetails raises a NullPointerException inside its own catch, so the TextViews keep
            // their layout text.
            List result = null;

            // Only IOException is caught here; other exceptions from fetchData are not.
            try {
                // Fetching result from server
                result = fetchData(urls[0]);

            } catch (IOException e) {
            }

            return result;
        }


        //Overriding doInBackground method with wrapper method so that its output may be passed to onPostExecute
        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because onCreate always passes a String[] to execute.
            return fetchInBackground((String[]) objects);
        }

        //Overriding onPostExecute inorder to show fetched result
        @Override
        protected void onPostExecute(Object result) {
            showResults((List) result);
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is showing before any network
         * work starts.
         */
        @Override
        protected void onPreExecute() {
            // to make progressDialog not cancelable by touching outside it
            progressDialog.setCanceledOnTouchOutside(false);

            // Showing progressDialog while medicine details are being fetched
            progressDialog.show();
        }



        // fills TextViews with fetched result
        protected void showResults(List result) {

            // Dismissing progress dialog because loading has finished
           if (progressDialog.isShowing())
                progressDialog.dismiss();

            // A null result means the fetch failed; Ok on this alert closes the screen
            if (result == null)
                showAlert("Error!", "Please check your internet connection and try again.");

            // Showing details in TextViews
            showDetails(result);

            // cancelling async task
            try
            {
                dataTask.cancel(true);
            } catch(Exception e) {}

        }

    }



    // Method to fetch data over network
    private List fetchData(String urlString) throws IOException {

        // setting inputStream to null so that it can be used in finally block of statement
        inputStream = null;

        // Try block of code start over here
        try {

            // creating url object from String object passed as parameter to this method
            url = new URL(urlString);

            // creating an instance of HttpURLConnection to perform data fetching activity over network connection by creating instance of URL "url"
            connection = (HttpURLConnection) url.openConnection();

            // setting maximum time limit to establish a server connection
            // if this time limit is passed then an InterruptedIOException exception will be thrown
            // timeout set in milliseconds
            connection.setConnectTimeout(15000);

            // to set time limit while waiting to get data from server
            // if we are unable to read data from server even after 10 secs and even no point to continue further
            // timeout set in milliseconds
            connection.setReadTimeout(10000);

            // setting request method as "GET"
            connection.setRequestMethod("GET");

            connection.setDoInput(true);

            connection.setDoOutput(false);

            // connecting to server after applying all the required options
            connection.connect();

            // requesting response code from server
            connection.getResponseCode();

            // attaching the input stream to connection
            inputStream = connection.getInputStream();

            // Trying to read lines from input stream. The finally block below still runs after this
            // return and closes inputStream if it was opened.
            return readLines(inputStream);

        }
        // run following statement finally after we are done fetching data from sever
        finally
        {
            // Checking if inputstream is not null which means some data has been recieved
            if (inputStream != null)
            {
                // Trying to close input stream
                inputStream.close();
            }
        }
    }


    // method to encode the query string for a url: white spaces become %20, as white space is not a valid url character
    public String urlEncode(String input) {

        // Every character outside letters, digits and -_.!~*'() is escaped as UTF-8: "a b+c" is
        // sent as "a%20b%2Bc".
        return Uri.encode(input);

    }


    // method to read lines from the InputStream stream, keep the first comma-separated field of each line in a list lst and return it
    public List readLines(InputStream stream) throws IOException {
        // Each line contributes only the text before its first comma, so a detail value containing
        // a comma is cut at that comma: "x,y" yields "x".
        List lst = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));

        // An IOException mid-read is handed on, so a part of the details is never shown as the
        // whole.
        try {
            String line;
            while ((line = r.readLine()) != null) {
                lst.add(line.split(",")[0]);
            }
        } catch (IOException e) {
            throw e;
        }

        // finally block of code is always executed at end
        finally {
            try {
                // fetchData's finally block closes this same stream again afterwards.
                stream.close();
            } catch (IOException e) {
            }
        }

        return lst;
    }


    // Method to create an alert dialog
    public void showAlert(String title, String message) {
        // Instantiating an AlertDialog to show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // we are setting dialog cancelable
        builder.setCancelable(true);

        // setting provided title to alert dialog box
        builder.setTitle(title);

        // setting provided message to be displayed in alert dialog box
        builder.setMessage(message);

        // Pressing Ok finishes the activity. Because the dialog is cancelable, Back or an outside
        // tap only dismisses it and leaves the screen open.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // finishing activity
                finish();

            }
        });


        // displaying alert
        builder.show();

    }


    // Method to display medicine details in respective TextViews
    public void showDetails(List details) {

        // Using Try catch block to prevent app from crashing owing to errors from list

            try {

                // Setting retrieved medicine details into TextViews, skipping index 0
                packing.setText(details.get(1).toString());

                // Index 0 is skipped, and indexes 1 to 11 fill the fields in order, so the
                // response must keep that line order.
                pregnancyUsage.setText(details.get(2).toString());

                lactationUsage.setText(details.get(3).toString());

                diseaseType.setText(details.get(4).toString());

                sideEffects.setText(details.get(5).toString());

                precautions.setText(details.get(6).toString());

                significance.setText(details.get(7).toString());

                manufacturer.setText(details.get(8).toString());

                mfdDetails.setText(details.get(9).toString());

                composition.setText(details.get(10).toString());

                // Index 11 is read last, so at least 12 lines are needed. With fewer, get throws
                // and the catch ends the method: the earlier fields are already set, and shareText
                // is left unchanged.
                drugs.setText(details.get(11).toString());


                // Storing data into shareText to share it

                // Saving details of packing into shareText
                shareText+="Packing : " + details.get(1).toString() + "\n\n";

                // Saving details of disease type into shareText
                shareText+="For Diseases Type : " + details.get(4).toString() + "\n\n";

                // Saving details of side effects into shareText
                shareText+="Side Effects : " + details.get(5).toString() + "\n\n";

                // Saving details of precautions into shareText
                shareText+="Precautions : " + details.get(6).toString() + "\n\n";

                // Saving details of composition into shareText
                shareText+="Composition : " + details.get(10).toString() + "\n\n";

                // Saving details of manufactures into shareText
                shareText+="Manufacturer : " + details.get(8).toString() + "\n\n";

                // adding download info
                shareText+=" For complete details of medicine, download \"Medicine Content\" Android app from: https://play.google.com/store/apps/details?id=com.qualevan.qualevan";

        } catch (Exception e) {
            }
        }


    // Method to share medicine data in any of installed app supporting data interchange, e.g- Facebook, WhatsApp etc
    public void shareData(String subject, String text) {
        // Intent used to share details via Facebook, WhatsApp etc
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // set the MIME type
        shareIntent.setType("text/plain");

        // Adding subject of text to share
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Adding text which is to be shared
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Start the chooser for sharing
        startActivity(Intent.createChooser(shareIntent, "Share via"));

    }


    /**
     * The ad, views and share text are all set up before the network check, so the screen is
     * complete even when no task starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_medicine_data_viewer);


        // Making adView to fetch google ads
        AdView adView=(AdView)findViewById(R.id.adView);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Initializing extras bundle to recieve extras sent via Intent
        extras = getIntent().getExtras();

        // Getting name of selected medicine in previous activity by accessing its extra
        medicineName = extras.getString("medicine_name");

        // Initializing TextViews
        medName = (TextView) findViewById(R.id.med_name);
        packing = (TextView) findViewById(R.id.packing);
        pregnancyUsage = (TextView) findViewById(R.id.usage_during_pregnancy);
        lactationUsage = (TextView) findViewById(R.id.use_during_lactation);
        diseaseType = (TextView) findViewById(R.id.for_diseases_type);
        sideEffects = (TextView) findViewById(R.id.side_effects);
        precautions = (TextView) findViewById(R.id.precautions);
        significance = (TextView) findViewById(R.id.significance);
        manufacturer = (TextView) findViewById(R.id.manufacturer);
        mfdDetails = (TextView) findViewById(R.id.mfd_details);
        composition = (TextView) findViewById(R.id.composition);
        drugs = (TextView) findViewById(R.id.drugs);


        // Initializing scrollContainer
        scrollContainer = (ScrollView)findViewById(R.id.container);

        // creating progressDialog shown while loading
        progressDialog = new ProgressDialog(this);

        // Only the message is set here; MedicineDataTask.onPreExecute is what shows the dialog.
        progressDialog.setMessage("Loading Medicine Data...");


        // Initializing shareButton
        shareButton = (Button) findViewById(R.id.button_share_data);


        // Setting medicine name into medName TextView
        medName.setText(medicineName);


        // Setting appropriate share text to be shared by shareButton
        shareText = "Medicine data from Medicine Content. Download app from https://play.google.com/store/apps/details?id=com.qualevan.qualevan \n \n Medicine Name: " + medicineName + "\n";


        // Shares shareText as it stands at click time. Before loading ends that is just the header
        // with the name; afterwards it is the header plus the details.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starting Intent to share data
                shareData("Medicine Content", shareText);

            }
        });


        try
        {
            // Trying to check for an internet connection. If it is not active or not connected display an alert dialog with error
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so both checks are
            // needed.
            if (netInfo != null && netInfo.isConnected())
            {
                // Starting background task to fetch medicine details
                dataTask = new MedicineDataTask().execute(new String[]{"http://www.medicine-api.example/app/get_med_data.php?name=" + urlEncode(medicineName)});

            }
            else
            {

                // This showAlert finishes the activity on Ok, so with no connection the screen
                // closes once the user confirms.
                showAlert("Error!", "Please check your internet connection and try again.");

            }

        }
        catch (Exception e)
        {
        }

    }


    // Stops loading and closes its dialog when the screen goes, e.g. on rotation; onCreate loads again
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataTask != null)
            dataTask.cancel(true);
        progressDialog.dismiss();
    }

}
