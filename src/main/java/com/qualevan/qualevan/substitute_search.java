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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
 * Provides a drug composition based medicine search.
 * Two lists are maintained of medicine names - one
 * for names starting up to the letter 'I' and the
 * other for the rest. Depending upon the name supplied one of the
 * two lists is loaded as autocomplete background for
 * selecting a drug name. Then upon confirming that
 * drug name determined by the user the query is
 * posted to the server and a substitute list is
 * prepared and displayed.
 * */

public class substitute_search extends AppCompatActivity {

    // text box from where name is entered by the user
    AutoCompleteTextView nameInput;

    // used for when submitting a query
    String selectedName;

    // shows current number of results
    TextView resultText;

    // database results are displayed here
    ListView resultList;

    // name lists for autocomplete, split by the first letter
    String[] firstHalfNames;
    String[] secondHalfNames;

    // Denotes which list is currently providing
    // autocomplete background for names
    Integer selectedListIndex;

    // Connection variables for fetch operation.
    HttpURLConnection connection;
    InputStream inputStream;
    URL url;
    AsyncTask searchTask;
    ProgressDialog progressDialog;

    //||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
    //||||||||||||||||||||||||||||||||||||  HELPER/INTERNAL FUNCTIONS   ||||||||||||||||||||||||||||||||||||||||||||||||
    //||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

    private List fetchSubstitutes(String urlString) throws IOException
    {
        // Called only from SubstituteSearchTask's background thread. Any connection failure is
        // handed on to fetchNames.
        inputStream = null;
        try
        {
            // Setting URL and Connection Address
            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            // Opening Connection, sending request to server and saving the data.
            connection.connect();
            // An error status makes getInputStream throw.
            connection.getResponseCode();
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
        // Acts only when the focused view is an AutoCompleteTextView such as nameInput; otherwise
        // the keyboard stays open.
        if(getCurrentFocus()!=null && getCurrentFocus() instanceof AutoCompleteTextView) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        }
    }

    // Used for encoding url strings meant for HTTP Request
    public String urlEncode(String string)
    {
        // Spaces become %20, so "folic acid" becomes "folic%20acid", and characters such as '&',
        // '+' or '#' are escaped too.
        return Uri.encode(string);
    }

    // reads the names of substitute medicines from Stream
    public List readNames(InputStream stream) throws IOException {
        // Only the text before the first comma of each line is kept as a name. An empty response
        // body gives an empty list; a read error is handed on, so a part is never shown as the whole.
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

    // checks which drug list should be loaded and does it accordingly
    public void switchList(int index) {
        // Rebuilds the adapter only when the wanted half differs from the loaded one, so typing
        // more letters never reloads the list. Any index other than 1 loads the second half.
        if(index != selectedListIndex)
        {
            if(index == 1) {
                ArrayAdapter<String> autoSuggestAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, firstHalfNames);
                nameInput.setAdapter(autoSuggestAdapter);
                selectedListIndex = 1;
            }
            else {
                ArrayAdapter<String> autoSuggestAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, secondHalfNames);
                nameInput.setAdapter(autoSuggestAdapter);
                selectedListIndex = 2;
            }
        }
    }

    //**********************************************************************************************
    //-------------------------------------  METHODS & HANDLERS -------------------------------------
    //**********************************************************************************************

    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  ASYNC TASK     >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private class SubstituteSearchTask extends AsyncTask
    {

        // Fetching names of medicines from the database in background without freezing the app
        protected List fetchNames(String... urlParams)
        {
            List resultList = null;
            try {
                resultList = fetchSubstitutes(urlParams[0]);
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
            ArrayAdapter<String> adapter = new ArrayAdapter<>(substitute_search.this, android.R.layout.simple_list_item_1, results);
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
            progressDialog.setTitle("Searching");
            progressDialog.setCanceledOnTouchOutside(false); // not cancelable when touched outside
            progressDialog.show();
        }

        protected void showResults(List resultsList) {

            // Here the dialog is dismissed before the list is filled. The count is still read
            // after fillAdapter, so it matches the new adapter.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            fillAdapter(resultsList);
            // selectedName is read now, after the fetch, so it is the name most recently picked.
            resultText.setText(resultList.getCount() + " medicines found, containing drug composition similar to " + "\"" + selectedName + "\"");
            if (resultsList == null)
                showAlert("Error!", "Search failed. Please try again.");
        }
    }

    //************************         MAIN METHOD         *******************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_substitute_search);

        resultList = (ListView)findViewById(R.id.listbox);
        nameInput = (AutoCompleteTextView)findViewById(R.id.search_box);
        resultText = (TextView)findViewById(R.id.textbox);

        firstHalfNames = getResources().getStringArray(R.array.med_list_1);
        secondHalfNames = getResources().getStringArray(R.array.med_list_2);
        // 0 matches neither half, so the first character typed always loads a list.
        selectedListIndex = 0;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Searching...");

        // opens a separate activity showing compositions of selected medicine
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                String medicineName = (resultList.getItemAtPosition(position).toString());
                Intent nextIntent = new Intent(substitute_search.this,medicine_data_viewer.class);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Keeps only one instance of this activity
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextIntent.putExtra("medicine_name",medicineName);
                startActivity(nextIntent);
            }
        });

        // dynamically load autocomplete background with names as per requirement
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only the first character decides the list and later keystrokes are skipped.
                // Deleting back to one character decides it again.
                if(s.length() == 1)
                {
                    // Compares char codes of the upper-case character. 'A' to 'I' in either case,
                    // digits and most punctuation choose list 1, and the rest list 2.
                    if(Character.toUpperCase(s.charAt(0)) <= 'I') {
                        switchList(1);
                    }
                    else
                        switchList(2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // search substitutes for the name the user selects in auto completion
        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // Stored before the task starts because showResults prints it in the result
                // message.
                selectedName = parent.getItemAtPosition(position).toString();
                try {
                    ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();
                    if( netInfo != null && netInfo.isConnected())
                    {
                        // The search starts only when a suggestion is picked; typing alone never
                        // sends a request.
                        searchTask = new SubstituteSearchTask().execute(new String[]{"http://medicine-content.example/app/get_substitute_list.php?name=" + urlEncode(selectedName)});
                    }
                    else
                        showAlert("Error!","Internet connection is not available!");
                }
                catch (Exception e) { }
            }
        });

    } // oncreate

    // Stops the search and closes its dialog when the screen goes, e.g. on rotation
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTask != null)
            searchTask.cancel(true);
        progressDialog.dismiss();
    }
}
