package com.qualevan.qualevan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that sends a drug-name query to the server and lists the medicines it returns.
 * Suggestions come from R.array.drugs_array, and tapping a result opens medicine_data_viewer with
 * that name.
 */
public class drug_search extends AppCompatActivity {

    // String object to store search query submitted to server
    String query;

    // TextView to describe search results
    TextView dataShow;

    // EditText Field for user to type search query
    AutoCompleteTextView searchBox;

    // Button to submit search query to server
    Button searchButton;
    /**
     * Written by fetchDrugList on the background thread and overwritten by every search, so they
     * only ever hold the most recent request.
     */
    HttpURLConnection connection;
    URL url;
    InputStream inputStream;
    ListView listBox;

    // AsyncTask object to fetch data over network in background
    AsyncTask searchTask;

    // ProgressDialog to show while search results are being fetched
    ProgressDialog progressDialog;

    // AsyncTask to fetch search results in background
    private class DrugSearchTask extends AsyncTask {

        //Oveeriding onPreExecute so that it would be called before executing doInBackground method
        @Override
        protected void onPreExecute() {
            // to make progressDialog not cancelable by touching outside it
            progressDialog.setCanceledOnTouchOutside(false);

            // Showing progressDialog while search results are being fetched
            progressDialog.show();
        }


        //Wrapper called by doInBackground so that its output may be passed to onPostExecute method
        protected List fetchInBackground(String... urls) {
            // Stays null when fetchDrugList throws, and that null is handed on to onPostExecute.
            List result = null;

            try {
                // Fetching result from server
                result = fetchDrugList(urls[0]);

            } catch(final Exception e) {
                // Dialogs are made on the UI thread, so the alert is handed to it.
                runOnUiThread(new Runnable() {public void run() {showAlert("Error 888", e.getMessage() );}});
            }

            return result;
        }


        //Overriding doInBackground method with wrapper method so that its output may be passed to onPostExecute
        @Override
        protected Object  doInBackground(Object[] objects) {
            // The cast works because execute is always given a String[], which AsyncTask passes
            // through as the params array. Calling execute with separate Object arguments would
            // build an Object[], and this cast would throw ClassCastException.
            return fetchInBackground((String[]) objects);
        }

        //Overriding onPostExecute inorder to show fetched result
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, so the views may be touched from here on.
            showResults((List) result);
        }



        // fills list with fetched result
        protected void showResults(List result) {


            // Inserting result into listBox
            fillList(result);

            // Updating content of dataShow TextView to write about results
            dataShow.setText(listBox.getCount() + " medicines found, containing drug starting with \"" + query + "\"" );



            // Dismissed only after the list and summary text are updated, so the dialog covers the
            // screen until the results are in place.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }


        /**
         * Copies the input into a fresh ArrayList, so the adapter never shares a list with the
         * caller. A null input, from a failed fetch, gives an empty list.
         */
        public void fillList(List input) {

            // An ArrayList to store fetched result
            ArrayList arrayList = new ArrayList<>();
            if (input != null)
                arrayList.addAll(input);

            // An ArrayAdapter to insert arrayList data into listBox to disseminate data on UI
            ArrayAdapter adapter = new ArrayAdapter<>(drug_search.this, android.R.layout.simple_list_item_1, arrayList);

            // Performing data insertion into listBox
            listBox.setAdapter(adapter);

        }

    }


    // Method to fetch data over network
    private List fetchDrugList(String urlString) throws IOException {
        // Reset first so a stream left over from an earlier search is never read again.
        inputStream=null;
        List lineList = null;

        // Try block of code start over here
        try {
            // creating url object from String object passed as parameter to this method
            url = new URL(urlString);

            // creating an instance of HttpURLConnection to perform data fetching activity over network connection by creating instance of URL "url"
            connection = (HttpURLConnection) url.openConnection();

            // setting maximum time limit to establish a server connection
            // if this time limit is passed then an InterruptedIOException exception will be thrown
            // timeout set in milliseconds
            connection.setConnectTimeout(20000);

            // to set time limit while waiting to get data from server
            // timeout set in milliseconds
            connection.setReadTimeout(20000);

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


        } catch (Exception e)
        {
            // handed on to fetchInBackground, which shows it in an alert
            throw e;
        }

        // final result should be stored in List and then returned
        lineList = readLines(inputStream);

        // closing the connection
        connection.disconnect();

        // Holds the first comma-separated field of each response line, in the order the server
        // sent them.
        return lineList;
    }


    // Method containing code to hide keyboard from UI
    private void hideKeyboard()
    {

        // Only hides the keyboard while an AutoCompleteTextView has focus. The window token used
        // is always searchBox's.
        if (getCurrentFocus() != null && getCurrentFocus() instanceof AutoCompleteTextView) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }

    }


    // method to encode the query string for a url: white spaces become %20, as white space is not a valid url character
    public String urlEncode(String input) {

        // Every character outside letters, digits and -_.!~*'() is escaped as UTF-8: "a b&c"
        // becomes "a%20b%26c".
        return Uri.encode(input);

    }



    // method to read lines from the InputStream stream, keep the first comma-separated field of each line in a list lst and return it
    public List readLines(InputStream stream) throws IOException
    {
        // Example: the line "x,y,z" adds "x" and an empty line adds "". A line made only of commas
        // splits to an empty array, so index 0 throws ArrayIndexOutOfBoundsException, which the
        // IOException catch does not take.
        List lst= new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));

        // An IOException part way through is handed on, so a part of the list is never shown as
        // the whole.
        try {
            String line; while ((line = r.readLine()) != null) {
                lst.add(line.split(",") [0]);
            }

        } catch(IOException e) {throw e;}

        // finally block of code is always executed at end
        finally
        {
            // The stream is closed here, so the caller cannot read from it afterwards.
            try
            {
                stream.close();
            } catch (IOException e) {}
        }

        return lst;
    }


    // Method to create an alert dialog
    public void showAlert(String title, String message)
    {
        // Instantiating an AlertDialog to show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // we are setting dialog cancelable
        builder.setCancelable(true);

        // setting provided title to alert dialog box
        builder.setTitle(title);

        // setting provided message to be displayed in alert dialog box
        builder.setMessage(message);

        // displaying alert
        builder.show();

    }



    // loading drug names from drug list as soon as this page is displayed
    public void loadDrugNames() {

        // ArrayAdapter's filter matches entries whose text, or a word in it, starts with the typed
        // text, ignoring case.
        String[] drugNames= getResources().getStringArray(R.array.drugs_array);

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,drugNames);
        searchBox.setAdapter(adapter);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the lookups below, because loadDrugNames and every
        // listener use searchBox.
        setContentView(R.layout.activity_drug_search);


        // searchBox recieves AutoCompleteTextView containing search query submitted by user
        searchBox = (AutoCompleteTextView) findViewById(R.id.search_box);

        // Initializing Button searchButton which submits search query to server
        searchButton = (Button) findViewById(R.id.btn_search);

        // Initializing TextView dataShow to write description of result
        dataShow = (TextView) findViewById(R.id.data_show);

        // Initializing listBox ListView to display returned by search query
        listBox = (ListView) findViewById(R.id.listbox);

        // creating progressDialog shown while searching
        progressDialog = new ProgressDialog(this);

        // Only a message is set; no title is given.
        progressDialog.setMessage("Searching...");


        // loading drug names into searchBox
        loadDrugNames();



        // adding an OnEditorActionListener so that performClick method will be performed when Search button is pressed on soft keyboard
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only the keyboard's Search action is handled. Returning false for any other
                // action leaves the default behaviour in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // first we are dismissing the Dropdown list
                    searchBox.dismissDropDown();

                    // then we are hiding keyboard
                    hideKeyboard();
                    // The dropdown is dismissed and the keyboard hidden first, so neither covers
                    // the dialog or the results.
                    searchButton.performClick();

                    handled = true;
                }
                return handled;
            }
        });

        // adding OnItemClickListener to perform task when auto completed result is clicked
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // By the time this runs, AutoCompleteTextView has already put the chosen suggestion
            // into searchBox, so the click searches for it.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // first hiding keyboard
                hideKeyboard();

                // starting search for medicine
                searchButton.performClick();

            }
        });



        // adding onClickListener to Search button to perform task when it is clicked
        searchButton.setOnClickListener(new View.OnClickListener() {
            // query is kept in a field because showResults reads it later, on the UI thread, to
            // build the summary text.
            @Override
            public void onClick(View view) {


                // Reading keyword entered by user in searchBox and storing it corresponding String object query
                query = searchBox.getText().toString();

                // creating an instance of DrugSearchTask to perform certain activity in background
                try
                {
                    // Trying to check for an internet connection. If it is not active or not connected display an alert dialog with error

                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, so both checks
                    // are needed before the task starts.
                    if (netInfo != null && netInfo.isConnected()) {

                        // The query is encoded before it is appended as the name parameter.
                        searchTask = new DrugSearchTask().execute(new String[]{"http://medicine-api.example/app/get_drug_list.php?name=" + urlEncode(query)});

                    } else {
                        showAlert("Error!", "Internet connection is not available!");
                    }
                }
                catch (Exception e)
                {
                }

            }
        });



        // adding onItemClick listener to list items when clicked will redirect to data viewer
        listBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The tapped text is the first comma field of a response line. It is passed on
            // unchanged as the medicine name.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // selecting clicked item and storing to selected String
                String selected = listBox.getItemAtPosition(i).toString();

                // creating an explicit Intent to start data viewer for selected item
                Intent viewerIntent = new Intent(drug_search.this, medicine_data_viewer.class);

                // clearing activities above the data viewer
                viewerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // starting data viewer in a new task
                viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Adding medicine name to intent
                viewerIntent.putExtra("medicine_name", selected);

                // With CLEAR_TOP, an existing viewer in the target task has the activities above
                // it removed, instead of a second copy stacking on top.
                startActivity(viewerIntent);

            }
        });

    }

    // Stops the search and closes its dialog when the screen goes, e.g. on rotation
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTask != null)
            searchTask.cancel(true);
        progressDialog.dismiss();
    }

}
