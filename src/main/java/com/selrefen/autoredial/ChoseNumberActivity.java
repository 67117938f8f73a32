/*
 * Shows the phone numbers passed in by the caller as a list and returns the one tapped. The caller
 * sends two parallel string lists, numbers and labels. These are paired by index into
 * PhoneNumberWithLabel rows for ContactAdapter. A tap puts that row's number under "number" in an
 * OK result and finishes the activity.
 */
package com.selrefen.autoredial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class ChoseNumberActivity extends Activity {
	ListView contactsListView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chose_number);	
		setViews();	
		loadListView();
	}
	
	private void loadListView() {
		//PREPARE ARRAYS
		ArrayList<String> stringPhones = getIntent().getStringArrayListExtra("stringPhones");
		ArrayList<String> phoneLabels = getIntent().getStringArrayListExtra("phoneLabels");
		
		
		final ArrayList <PhoneNumberWithLabel> phoneNumberWithLabels = new ArrayList <PhoneNumberWithLabel>();
		// Both lists are read at the same index, so phoneLabels must be at least as long as
		// stringPhones.
		for(int i=0; i<stringPhones.size(); i++) {
			phoneNumberWithLabels.add(new PhoneNumberWithLabel(stringPhones.get(i), phoneLabels.get(i)));
		}
		
		//LOAD ADAPTER
		ContactAdapter contactAdapter = new ContactAdapter(getApplicationContext(), phoneNumberWithLabels, R.layout.contact_row);
		contactsListView.setAdapter(contactAdapter);
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					Intent result = new Intent();
	                // position indexes the same list the adapter was built from, so it maps
	                // straight to the tapped row's number.
	                result.putExtra("number", phoneNumberWithLabels.get(position).number);
	                setResult(RESULT_OK, result);
	                finish();                  
				}
		});
	}
	
	private void setViews() {
		// A fade-out animation plays on the shadow background when the screen opens.
		ImageView shadeView = (ImageView) findViewById(R.id.shadow_background);
        Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fade_out); 
        shadeView.startAnimation(fadeout);
        
		contactsListView = (ListView) findViewById(R.id.contactsListView);
	}

}
