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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
 * This activity searches the medicine database according to drug names
 * that are provided by the user. This activity provides a list box from where
 * the user can select drug names one by one. Then whatever drugs that user
 * wants to search the medicine database for, are to be added to the list box
 * from where the names are picked up to pass through the query.
 **/
public class multiple_drug_search extends AppCompatActivity {

    // Drugs names that needs to be searched.
    // Used for searching the medicine database.
    List<String> drugNamesList;

    // List box which shows selected drug names to be searched from the medicine list.
    ListView drugListView;

    // All drug names are again clubbed in a special String format
    // to be passed through the query.
    String drugNames = "";

    // This stores medicine names that match the drug names supplied.
    // This list's data is showed in the "medicineListView".
    List results;

    // Internal list view which shows search results.
    ListView medicineListView;

    // Internal button which when pressed takes user to activity that let's him enter drug
    Button addButton;

    // Pressing this button initializes the search for medicines.
    // Recommended when user selects all the drugs that needs to be
    // searched and then presses the this button for searching.
    Button searchButton;

    // Dialog shown while searching.
    ProgressDialog progressDialog;

    // Internal TextView to show results to the user.
    TextView dataShow;

    // Intent that opens the "drug_lister" activity to pick a drug name.
    Intent drugListerIntent;

    // Connection variables for fetch operation.
    HttpURLConnection connection;
    InputStream inputStream;
    URL url;
    AsyncTask searchTask;

    // shows the selected drug names in the list box and resizes it
    public void refreshList()
    {
        // Rebuilt from drugNamesList on every add or remove, so the list box always shows that
        // list in insertion order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, drugNamesList);
        drugListView.setAdapter(adapter);
        // resize the list-view according to the list items
        int rowItems = (drugNamesList.size() > 3) ? 3 : drugNamesList.size();
        // Height is in raw pixels, 74 per row, capped at three rows: two names give 148, five give
        // 222 and the rest scroll. An empty list collapses to 0.
        int height = 74 * rowItems;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        drugListView.setLayoutParams(params);
    }

    //||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
    //||||||||||||||||||||||||||||||||||||  HELPER/INTERNAL FUNCTIONS   ||||||||||||||||||||||||||||||||||||||||||||||||
    //||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

    // reads the first comma-separated field of each line from the stream
    public List readNames(InputStream stream) throws IOException {
        List<String> nameList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String stringLine;
        try {
            while ((stringLine = reader.readLine())!=null) {
                nameList.add(stringLine.split(",")[0]);
            }
        }
        catch (IOException e) {
            // A read error stops the loop and is handed on, so a part of the list is never shown
            // as the whole; the stream is closed again in finally.
            try { stream.close(); } catch (IOException o) { } throw e; }
        finally {
            try {
                stream.close();
            } catch (IOException e) { }}
        return nameList;
    }
    /**
     * Blocking network call, used only from DrugSearchTask's background thread. It also stores its
     * answer in the field results.
     */
    private List fetchList(String urlString) throws IOException
    {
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
            // An error status makes getInputStream throw, and the failure is handed on to fetchNames.
            connection.getResponseCode();
            inputStream = connection.getInputStream();
        }
        catch (Exception e) { throw e; }

        // Set the List "results" to whatever has been received
        results = readNames(inputStream);

        // Closing connection
        try { connection.disconnect(); } catch (Exception e) { }
        return results;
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

    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<  ASYNC TASK     >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    private class DrugSearchTask extends AsyncTask
    {

        // Fetching names of medicines from the database in background without freezing the app
        protected List fetchNames(String... urlParams)
        {
            List list = null;
            try {
                // Any failure in fetchList becomes a null list here, which fillAdapter shows as
                // empty and showResults as an error.
                list = fetchList(urlParams[0]);
            }
            catch (Exception e) { }
            return list;
        }

        // Adds the data to the adapter and refreshes the list
        public void fillAdapter(List list)
        {
            ArrayList<String> results = new ArrayList<String>();
            // the fetch yields null when the request failed
            if (list != null) {
                results.addAll(list);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(multiple_drug_search.this, android.R.layout.simple_list_item_1, results);
            medicineListView.setAdapter(adapter);
            // Unlike the drug list this one is not capped. At 72 raw pixels per result, 10 results
            // give 720 and no results give 0.
            int height = 72 * medicineListView.getCount();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            medicineListView.setLayoutParams(params);

        }

        // Fills the list box and shows the number of results
        protected void showResults(List resultsList)
        {
            fillAdapter(resultsList);
            String drugsString = multiple_drug_search.this.drugNames.replace("@",",");
            // drugNames always ends with "@" when a search ran. For example "Aspirin@Caffeine@"
            // becomes "Aspirin,Caffeine," and then "Aspirin,Caffeine". replace keeps the length,
            // so the original length still marks the last character. This requires a non-empty
            // drugNames, which the search button guarantees.
            drugsString = drugsString.substring(0,multiple_drug_search.this.drugNames.length()-1); // the last "@" is removed.
            multiple_drug_search.this.dataShow.setText(multiple_drug_search.this.medicineListView.getCount() + " medicines found, containing combination of drugs: " + "\"" + drugsString + "\"" );

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (resultsList == null)
                showAlert("Error!", "Search failed. Please try again.");
        }

        // Start searching and update the results
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute receives a String[] as its varargs array. Passing
            // separate strings would produce an Object[], and this cast would throw.
            return fetchNames((String[]) params);
        }

        // Show results on UI
        @Override
        protected void onPostExecute(Object result) {
            showResults((List) result);
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up before the request
         * starts.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false); // not cancelable when touched outside
            progressDialog.show();
        }
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  Listen to Drug Search List UI   >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 pairs with startActivityForResult in the add button handler; other codes
        // and cancelled picks are ignored.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                String result = data.getStringExtra("drug_name");
                try {
                    // contains uses equals, so the duplicate check is case-sensitive: "aspirin"
                    // and "Aspirin" are both accepted.
                    if(drugNamesList.contains(result))
                        showAlert("Drug not added", "\"" + result.toUpperCase() + "\" already exists in the list.");
                    else
                    {
                        drugNamesList.add(result);
                        refreshList();
                    }
                }
                catch (Exception e) { }
            }
        }
    }//onActivityResult

    //************************         MAIN METHOD         *******************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_drug_search);

        drugListView = (ListView) findViewById(R.id.list_view);
        medicineListView = (ListView) findViewById(R.id.meds_list);
        addButton = (Button) findViewById(R.id.btn_add);
        searchButton = (Button) findViewById(R.id.btn_search);
        dataShow = (TextView) findViewById(R.id.data_show);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Searching...");
        drugNamesList = new ArrayList<>();

        // Move to the "Drug Search List" UI
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    drugListerIntent = new Intent(multiple_drug_search.this,drug_lister.class);
                    startActivityForResult(drugListerIntent,1);
                }
                catch (Exception e) { }
            }

        });

        // Search for medicines.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drugNames = ""; // reset now
                Integer totalRowsInListView = drugListView.getCount();
                for (Integer i = 0; i < totalRowsInListView; i++) {
                    // Every name, the last included, is followed by "@". showResults removes that
                    // final one when building its message.
                    drugNames += drugListView.getItemAtPosition(i).toString() + "@"; // "@" separates the drug names in the query
                }
                try
                {
                    // With no drugs in the list, nothing is sent and no message is shown.
                    if(totalRowsInListView > 0)
                    {
                        // Creating and starting a task that fetches the names from the database in background
                        ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                        // getActiveNetworkInfo is null when there is no active network, hence the
                        // null check.
                        NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();
                        if( netInfo != null && netInfo.isConnected())
                        {
                            searchTask = new DrugSearchTask().execute(new String[]{"http://medicine-content.example/app/get_multi_drug_list.php?name=" + Uri.encode(drugNames, "@")});
                        }
                        else
                            showAlert("Error!","Internet connection is not available!");
                    }
                }
                catch (Exception e) { }
            }
        });

        drugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // remove(Object) drops the first equal entry. Duplicates are refused when added,
                // so that entry is the tapped row.
                drugNamesList.remove(drugListView.getItemAtPosition(i));
                refreshList();
            }
        });

        medicineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String medicineName = (medicineListView.getItemAtPosition(position).toString());
                Intent nextIntent = new Intent(multiple_drug_search.this,medicine_data_viewer.class);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Keeps only one instance of this activity
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextIntent.putExtra("medicine_name",medicineName);
                startActivity(nextIntent);
            }
        });

    } // onCreate

    // Stops the search and closes its dialog when the screen goes, e.g. on rotation
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTask != null)
            searchTask.cancel(true);
        progressDialog.dismiss();
    }

}
