/*
 * Picker screen that lists the drug names from a string-array resource, filters them as the user
 * types, and returns the tapped name. The calling activity receives the name under the extra
 * "drug_name" with RESULT_OK, and the screen then closes.
 */
package com.qualevan.qualevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

public class drug_lister extends AppCompatActivity
{
	EditText searchBox; ArrayAdapter<String> adapter; ListView listView;
	public void loadDrugNames()
	{
		// Loads the full list each time this runs. The adapter keeps it as its unfiltered base for
		// filtering.
		String[] drugs = getResources().getStringArray(R.array.drugs_array);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,drugs);
		listView.setAdapter(adapter);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); setContentView(R.layout.activity_drug_lister);
		searchBox=(EditText)(findViewById(R.id.edit_text)); listView = (ListView)findViewById(R.id.list_view);
		loadDrugNames();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent result = new Intent();
				// getItemAtPosition goes through the adapter, so after filtering the position maps
				// to the visible, filtered item rather than the original array index.
				result.putExtra("drug_name",listView.getItemAtPosition(position).toString());
				setResult(Activity.RESULT_OK, result); finish(); 
			}
		});
		searchBox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The filter runs asynchronously and keeps names whose text starts with the typed
				// text, and clearing the box brings back the full list.
				adapter.getFilter().filter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		}); 
	}
}
