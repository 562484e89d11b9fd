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
import android.widget.EditText;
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
 * Provides queries via search box for
 * finding medicines that treat particular symptoms.
 * */

public class symptom_search extends AppCompatActivity {

    // input text through this later
    EditText symptomInput;

    // used for initializing the search
    Button searchButton;

    // shows current number of results
    TextView resultText;

    // database results are displayed here
    ListView resultList;

    // shows user's symptom which is in the process of being searched
    String symptom;

    // Connection variables for fetch operation.
    HttpURLConnection connection;
    InputStream inputStream;
    URL url;
    AsyncTask searchTask;
    ProgressDialog progressDialog;

    //||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
    //||||||||||||||||||||||||||||||||||||  HELPER/INTERNAL FUNCTIONS   ||||||||||||||||||||||||||||||||||||||||||||||||
    //||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

    private List fetchSymptomMatches(String urlString) throws IOException
    {
        // Runs only from SymptomSearchTask's background thread. A failed connection is handed on,
        // and fetchNames turns it into a null list.
        inputStream = null;
        try
        {
            // Setting URL and Connection Address
            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Connecting and each read may wait up to 20000 ms (20 s) before failing.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            // Opening Connection, sending request to server and saving the data.
            connection.connect();
            // There is no separate getResponseCode call: getInputStream sends the request itself
            // and throws on an error status.
            inputStream = connection.getInputStream();
        }
        catch (Exception e) { throw e; }

        // Set the List "fetchedList" to whatever has been received
        List fetchedList = readNames(inputStream);

        // Closing connection
        connection.disconnect();

        return fetchedList;
    }

    //|||| HELPER FUNCTIONS ||||||
    private void hideKeyboard()
    {
        // Does nothing unless the focused view is an AutoCompleteTextView. The token used is
        // always symptomInput's.
        if(getCurrentFocus()!=null && getCurrentFocus() instanceof AutoCompleteTextView) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(symptomInput.getWindowToken(), 0);
        }
    }

    // Used for encoding url strings meant for HTTP Request
    public String urlEncode(String string)
    {
        // Spaces become %20, so "sore throat" becomes "sore%20throat", and other reserved
        // characters are escaped too.
        return Uri.encode(string);
    }

    // reads the names of matching medicines from Stream
    public List readNames(InputStream stream) throws IOException {
        // Keeps the part before the first comma of each line as the medicine name; a line without
        // a comma is kept whole. A read error is handed on, so a part is never shown as the whole.
        List<String> nameList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String stringLine;
        try {
            while ((stringLine = reader.readLine())!=null) {
                nameList.add(stringLine.split(",")[0]);
            }
        }
        catch (IOException e) {
            try { stream.close(); } catch (IOException o) { } throw e; }
        finally {
            try {
                stream.close();
            } catch (IOException e) { }}
        return nameList;
    }

    /**
     * Shows alert
     * */
    public void showAlert(String title, String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.show();
    }

    //**********************************************************************************************
    //-------------------------------------  METHODS & HANDLERS -------------------------------------
    //**********************************************************************************************

    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  ASYNC TASK     >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private class SymptomSearchTask extends AsyncTask
    {

        // Fetching names of medicines from the database in background without freezing the app
        protected List fetchNames(String... urlParams)
        {
            List resultList = null;
            try {
                resultList = fetchSymptomMatches(urlParams[0]);
            }
            catch (Exception e) { }
            return resultList;
        }

        // Adds the data to the adapter and refreshes the list
        public void fillAdapter(List resultsList)
        {
            ArrayList<String> results = new ArrayList<String>();
            // the fetch yields null when the request failed
            if (resultsList != null) {
                results.addAll(resultsList);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(symptom_search.this, android.R.layout.simple_list_item_1, results);
            resultList.setAdapter(adapter);
        }

        // Start searching and update the results
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchNames((String[]) params);
        }

        // Show results on UI
        @Override
        protected void onPostExecute(Object result) {
            showResults((List) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false); // not cancelable when touched outside
            progressDialog.show();
        }

        protected void showResults(List resultsList) {
            fillAdapter(resultsList);
            // getCount is read after fillAdapter so the number matches the list just set; a failed
            // fetch shows 0.
            resultText.setText(resultList.getCount() + " medicines found, for symptoms matching to " + "\"" + symptom + "\"");

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (resultsList == null)
                showAlert("Error!", "Search failed. Please try again.");
        }
    }

    //************************         MAIN METHOD         *******************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptom_search);

        symptomInput = (EditText)findViewById(R.id.search_box);
        searchButton = (Button)findViewById(R.id.btn_search);
        resultText = (TextView)findViewById(R.id.data_show);
        resultList = (ListView)findViewById(R.id.listbox);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Searching...");

        // take input when the use presses the "SEARCH" button on the keyboard
        symptomInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search runs synchronously through the button's listener before the keyboard
                // is hidden. Returning true stops the keyboard's default action; other actions
                // return false and keep it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    handled = true;
                    hideKeyboard();
                }
                return handled;
            }
        });

        // initiate the searching
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Captured at click time so the result message names the text that was searched,
                // even if the box is edited meanwhile. Empty text still sends a request.
                symptom = symptomInput.getText().toString();
                try {
                    ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();
                    if( netInfo != null && netInfo.isConnected())
                    {
                        // Every press starts a new task, and each one shows the same shared
                        // progress dialog.
                        searchTask = new SymptomSearchTask().execute(new String[]{"http://medicine-content.example/app/get_by_symptom_list.php?name=" + urlEncode(symptom)});
                    }
                    else
                        showAlert("Error!","Internet connection is not available!");

                }
                catch (Exception e) { }
            }
        });

        // display further details of a medicine upon clicking any of the list items
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                String selectedMedicine = resultList.getItemAtPosition(i).toString();
                Intent medicineIntent = new Intent(symptom_search.this,medicine_data_viewer.class);
                medicineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Keeps only one instance of this activity
                medicineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                medicineIntent.putExtra("medicine_name",selectedMedicine);
                startActivity(medicineIntent);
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
