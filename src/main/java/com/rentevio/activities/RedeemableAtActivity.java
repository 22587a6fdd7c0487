/*
 * Lists the locations of the group given by the GroupID intent extra under a header row with their
 * count, and opens LocationActivity for a tapped one. The adapter loads the group's locations
 * once, when it is built, and keeps them in its public locations list, which the click handler
 * also reads; position 0 is the header, so position p is locations[p-1]. Each row shows name,
 * address and, when the app knows the current position, the distance in miles.
 */
package com.rentevio.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.RenteVioApp;
import com.rentevio.models.DataManager;
import com.rentevio.models.Location;
import com.ralrimex.rentevio.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RedeemableAtActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private RedeemableListAdapter listAdapter;
	private ListView listLocations;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redeemable_at);
        
        listLocations = (ListView)findViewById(R.id.listLocations);
    	
        // A missing extra gives group 0, which is passed to DataManager unchanged.
        int groupId = getIntent().getIntExtra("GroupID", 0);
        listAdapter = new RedeemableListAdapter(this, groupId);
        listLocations.setAdapter(listAdapter);
        listLocations.setOnItemClickListener(this);
	}
	
	public void onButtonDone(View view)
	{
		exitActivity();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position != 0)
		{
			Intent intent = new Intent(this, LocationActivity.class);
			intent.putExtra("LocationID", listAdapter.locations.get(position-1).LocationID);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
		}
	}
	
	enum ViewType
	{
		Header,
		Location,
		Last
	}

	private class RedeemableListAdapter extends BaseAdapter 
	{
		public ArrayList<Location> locations;
		private LayoutInflater inflater;
		private Context context;
		private int groupId;
	
		public RedeemableListAdapter(Context ctx, int gid)
		{
			context = ctx;
			groupId = gid;
			locations = DataManager.locationsForGroup(groupId);
			inflater = LayoutInflater.from(context);
		}
	
		@Override
		public int getCount() 
		{
			return locations.size()+1;
		}
	
		@Override
		public long getItemId(int position) 
		{
			return position-1;
		}
	
		@Override
		public Object getItem(int position) 
		{
			if (position == 0)
				return null;
			else
				return locations.get(position-1);
		}
	
		@Override
		public int getViewTypeCount() 
		{
			// Header and Location are the two real types; the ordinal of Last, 2, is that count.
			return ViewType.Last.ordinal();
		}
	
		@Override
		public int getItemViewType(int position) 
		{
			return (position == 0) ? ViewType.Header.ordinal() : ViewType.Location.ordinal();
		}
		
		@Override 
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
	
			// Chosen by the same test as getItemViewType so a recycled row always has the matching
			// layout.
			ViewType viewType = (position == 0) ? ViewType.Header : ViewType.Location;
			
			switch (viewType)
			{
				case Header:
					if (view == null)
						view = inflater.inflate(R.layout.listitem_header, parent, false);
					{
						TextView title = (TextView)view.findViewById(R.id.txtTitle);
						title.setText(String.format(getString(R.string.redeemable_table_header), locations.size()));
					}
					break;
					
				case Location:
					if (view == null)
						view = inflater.inflate(R.layout.listitem_redeemable_at, parent, false);
					// Alternating by list position: position 1, the first location, is grey,
					// position 2 white.
					if (position % 2 == 0)
						view.setBackgroundColor(Color.WHITE);
					else
						view.setBackgroundColor(Color.rgb(238, 238, 238));
					
					Location loc = locations.get(position-1);
			
					{
						TextView name = (TextView)view.findViewById(R.id.txtLocationName);
						name.setText(loc.Name);
					}
			
					{
						TextView address = (TextView)view.findViewById(R.id.txtAddress);
						address.setText(loc.fullAddress());
					}
					
					{
						TextView distance = (TextView)view.findViewById(R.id.txtDistance);
						android.location.Location currentLocation = ((RenteVioApp)getApplication()).currentLocation;
						// With no current position the distance text is not set on this bind;
						// otherwise the result of distanceFrom is divided by 1000 and scaled by
						// miles per kilometre, so 5000 gives about 3.107.
						if (currentLocation != null)
						{
							// Kilometers to miles
							double miles = loc.distanceFrom(currentLocation) / 1000.0f * 0.62137119; 
     
							String text;
						    // Under 10 miles one decimal is kept, else the value is rounded to a
						    // whole number: 3.107 shows as 3.1 mi., 12.43 as 12 mi., and 3.0 as 3
						    // mi. since # drops a trailing zero.
						    if (miles < 10 ) 
						    	text = String.format("%s mi.", new DecimalFormat("#.#").format(miles));
						    else 
						    	text = String.format("%s mi.", new DecimalFormat("#").format(miles));	
						    
							distance.setText(text);
						}
					}
					break;
			}
			 
			return view;
		}
	}
}
