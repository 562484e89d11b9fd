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
 * Screen that searches medicines by name. Suggestions switch between two string arrays based on
 * the first typed character. Picking a suggestion opens medicine_data_viewer directly, while the
 * search button lists results from the server.
 */
public class medicine_search extends AppCompatActivity {

    // String object to store search query submitted to server
    String query;

    // TextView to describe search results
    TextView dataShow;

    // EditText Field for user to type search query
    AutoCompleteTextView searchBox;

    // Button to submit search query to server
    Button searchButton;
    /**
     * Written by fetchMedicineList on the background thread and replaced by each search.
     */
    HttpURLConnection connection;
    URL url;
    InputStream inputStream;
    ListView listBox;

    // AsyncTask object to fetch data over network in background
    AsyncTask searchTask;

    // ProgressDialog to show while search results are being fetched
    ProgressDialog progressDialog;

    // Integer object to store current suggestion list: 0 none, 1 first list, 2 second list
    Integer category;

    // string list holding medicine names suggested when the first character is 'I' or before
    String[] list1Names;

    // string list holding medicine names suggested when the first character is after 'I'
    String[] list2Names;

    // AsyncTask to fetch search results in background
    private class MedicineSearchTask extends AsyncTask {

        //Oveeriding onPreExecute so that it would be called before executing doInBackground method
        @Override
        protected void onPreExecute() {
            // setting title of progress dialog
            progressDialog.setTitle("Searching");

            // to make progressDialog not cancelable by touching outside it
            progressDialog.setCanceledOnTouchOutside(false);

            // Showing progressDialog while search results are being fetched
            progressDialog.show();
        }


        //Wrapper called by doInBackground so that its output may be passed to onPostExecute method
        protected List fetchInBackground(String... urls) {
            // Stays null if fetching throws. fillList turns null into an empty list, so the
            // summary then reads "0 medicines found", and showResults shows an error.
            List result = null;

            // Every exception ends here; the null result tells showResults that the search failed.
            try {
                // Fetching result from server
                result = fetchMedicineList(urls[0]);

            } catch(Exception e) {

            }

            return result;
        }


        //Overriding doInBackground method with wrapper method so that its output may be passed to onPostExecute
        @Override
        protected Object  doInBackground(Object[] objects) {
            // The cast works because execute is always given a String[]. Separate Object arguments
            // would build an Object[], and the cast would throw ClassCastException.
            return fetchInBackground((String[]) objects);
        }

        //Overriding onPostExecute inorder to show fetched result
        @Override
        protected void onPostExecute(Object result) {
            showResults((List) result);
        }



        // fills list with fetched result
        protected void showResults(List result) {


            // The dialog is dismissed before the list is filled, so it closes even if filling
            // throws.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Inserting result into listBox
            fillList(result);

            // Updating content of dataShow TextView to write about results
            dataShow.setText(listBox.getCount() + " medicines found, containing drug starting with \"" + query + "\"" );

            // result is null when fetching failed
            if (result == null)
                showAlert("Error!", "Search failed. Please try again.");

        }


        /**
         * A null input gives an empty adapter, so earlier results are cleared rather than kept.
         */
        public void fillList(List input) {

            // An ArrayList to store fetched result
            ArrayList arrayList = new ArrayList<>();

            // input is null when fetching failed
            if (input != null)
                arrayList.addAll(input);

            // An ArrayAdapter to insert arrayList data into listBox to disseminate data on UI
            ArrayAdapter adapter = new ArrayAdapter<>(medicine_search.this, android.R.layout.simple_list_item_1, arrayList);

            // Performing data insertion into listBox
            listBox.setAdapter(adapter);

        }

    }


    // Method to fetch data over network
    private List fetchMedicineList(String urlString) throws IOException {
        // Reset first so a stream from an earlier search is never read again.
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

            // attaching the input stream to connection
            inputStream = connection.getInputStream();


        } catch (Exception e) {
            // handed on to fetchInBackground, whose null result makes showResults show an error
            throw e;
        }

        // final result should be stored in List and then returned
        lineList = readLines(inputStream);

        // closing the connection
        connection.disconnect();

        // Holds the first comma-separated field of each line, in the order the server sent them.
        return lineList;
    }


    // Method containing code to hide keyboard from UI
    private void hideKeyboard() {

        // Only acts while an AutoCompleteTextView has focus. The window token used is always
        // searchBox's.
        if (getCurrentFocus() != null && getCurrentFocus() instanceof AutoCompleteTextView) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }

    }


    // method to encode the query string for a url: white spaces become %20, as white space is not a valid url character
    public String urlEncode(String input) {

        // Every character outside letters, digits and -_.!~*'() is escaped as UTF-8: "a b+c"
        // becomes "a%20b%2Bc".
        return Uri.encode(input);

    }



    // method to read lines from the InputStream stream, keep the first comma-separated field of each line in a list lst and return it
    public List readLines(InputStream stream) throws IOException {

        // list to store lines
        List lst= new ArrayList<>();
        // Example: "x,y,z" adds "x" and an empty line adds "". A line made only of commas splits
        // to an empty array, so index 0 throws ArrayIndexOutOfBoundsException, which is not caught
        // here.
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));

        try {
            // An IOException part way through is handed on, so a part of the list is never shown
            // as the whole.
            String line; while ((line = r.readLine()) != null) {
                lst.add(line.split(",") [0]);
            }

        } catch(IOException e) {throw e;}

        // finally block of code is always executed at end
        finally
        {
            try
            {
                // The stream is closed here, so the caller cannot read from it afterwards.
                stream.close();
            } catch (IOException e) {}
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

        // displaying alert
        builder.show();

    }



    // Method to switch the suggestion list of searchBox
    public void switchCategory(int newCategory)
    {

        // returning if new and old category are same
        if (newCategory == category)
            return;

        // setting first list of medicine names as suggestions
        else if (newCategory == 1)
        {
            // An ArrayAdapter to insert list data into searchBox suggestions
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list1Names);

            // Performing data insertion into searchBox
            searchBox.setAdapter(adapter);


            // Updating category
            category = 1;

        }

        // setting second list of medicine names as suggestions
        else
        {

            // An ArrayAdapter to insert list data into searchBox suggestions
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list2Names);

            // Performing data insertion into searchBox
            searchBox.setAdapter(adapter);


            // Updating category
            category = 2;

        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout is set first, then the lookups. The text watcher below calls switchCategory,
        // which needs list1Names, list2Names and category to be set already.
        setContentView(R.layout.activity_medicine_search);



        // loading medicine names used as suggestions
        list1Names = getResources().getStringArray(R.array.med_list_1);
        // Both arrays are loaded once here and reused by every category switch.
        list2Names = getResources().getStringArray(R.array.med_list_2);


        // searchBox recieves AutoCompleteTextView containing search query submitted by user
        searchBox = (AutoCompleteTextView) findViewById(R.id.search_box);


        // Initializing Button searchButton to search which submits search query to server
        searchButton = (Button) findViewById(R.id.btn_search);

        // Initializing TextView dataShow to write description of result
        dataShow = (TextView) findViewById(R.id.data_show);

        // Initializing listBox ListView to display returned by search query
        listBox = (ListView) findViewById(R.id.listbox);


        // setting default category as 0, means no category at all
        category = 0;

        // creating progressDialog shown while searching
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Searching...");




        // adding an OnEditorActionListener so that performClick method will be performed when Search button is pressed on soft keyboard
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only the Search action is handled. Other actions return false and keep their
                // default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // hiding keyboard
                    hideKeyboard();

                    // performing click on searchButton
                    searchButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // adding OnItemClickListener to perform task when auto completed result is clicked
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Choosing a suggestion opens the viewer straight away, without a server search, using
            // the suggestion text as the name.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // first hiding keyboard
                hideKeyboard();

                // selecting clicked item and storing to selected String
                String selected = parent.getItemAtPosition(position).toString();

                // creating an explicit Intent to start data viewer for selected item
                Intent viewerIntent = new Intent(medicine_search.this, medicine_data_viewer.class);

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





        // implementing listener to switch suggestion list as per change in searchBox text
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The switch runs only when the text is exactly one character long: after typing the
            // first character, or after deleting back to one. Pasting several characters at once
            // skips it and keeps the current list.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // choosing suggestion list when the first character has been typed
                if (s.length() == 1)
                {
                    // The test compares char codes of the upper-case character: 'B', 'b' and '5'
                    // choose list 1, while 'J' and 'j' choose list 2. category starts at 0, so the
                    // first character always installs an adapter; until then searchBox offers no
                    // suggestions.
                    char first = Character.toUpperCase(s.charAt(0));

                    // If first character is 'I' or before then use category 1 otherwise category 2
                    if (first <= 'I')
                        switchCategory(1);
                    else
                        switchCategory(2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });




        // adding onClickListener to Search button to perform task when it is clicked
        searchButton.setOnClickListener(new View.OnClickListener() {
            // query is kept in a field because showResults reads it later, on the UI thread, for
            // the summary.
            @Override
            public void onClick(View view) {


                // Reading keyword entered by user in searchBox and storing it corresponding String object query
                query = searchBox.getText().toString();

                // creating an instance of MedicineSearchTask to perform certain activity in background
                try
                {
                    // Trying to check for an internet connection. If it is not active or not connected display an alert dialog with error

                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, so both checks
                    // are needed.
                    if (netInfo != null && netInfo.isConnected()) {

                        // The query is encoded before it is sent as the name parameter.
                        searchTask = new MedicineSearchTask().execute(new String[]{"http://medicine-api.example/app/get_med_list.php?name=" + urlEncode(query)});

                    } else {
                        // This showAlert has no button that closes the screen, so the user stays
                        // on the search page.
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
            // The tapped text is the first comma field of a response line, and it goes to the
            // viewer as the medicine name.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // selecting clicked item and storing to selected String
                String selected = listBox.getItemAtPosition(i).toString();

                // creating an explicit Intent to start data viewer for selected item
                Intent viewerIntent = new Intent(medicine_search.this, medicine_data_viewer.class);

                // clearing activities above the data viewer
                viewerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // starting data viewer in a new task
                viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Adding medicine name to intent
                viewerIntent.putExtra("medicine_name", selected);

                // Same flags as the suggestion path, so both routes open the viewer the same way.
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
