/*
 * Shows the gifts held in DataManager as a list headed by a count row, and opens GiftActivity for
 * a tapped gift. List position 0 is the header, so each gift sits one position below its
 * DataManager index: position p maps to giftAtIndex(p-1) in the adapter and the click handler
 * alike. The adapter reads DataManager on every call rather than keeping its own list, and
 * onResume asks it to rebind so gift changes made while another screen was in front appear.
 */
package com.rentevio.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.models.DataManager;
import com.rentevio.models.Gift;
import com.rentevio.models.WrappingPaper;
import com.ralrimex.rentevio.R;

public class GiftListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private GiftListAdapter listAdapter;
	private ListView listGifts;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_list);
        
        listGifts = (ListView)findViewById(R.id.listGifts);
        listAdapter = new GiftListAdapter(this);
        listGifts.setAdapter(listAdapter);
        listGifts.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() 
	{
	    super.onResume();
	    listAdapter.notifyDataSetChanged();
	}
	
	public void onButtonDone(View view)
	{
		exitActivity();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Position 0 is the header row and opens nothing; position 3, for example, opens the gift
		// at index 2.
		if (position > 0)
		{
			Intent intent = new Intent(this, GiftActivity.class);
			intent.putExtra("VisitID", DataManager.giftAtIndex(position-1).VisitID);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
		}
	}
	
	/**
	 * Ordinals serve as the adapter's view type ids; Last is not a row type, but its ordinal, 2,
	 * is the count of real types.
	 */
	enum ViewType
	{
		Header,
		Gift,
		Last
	}

	private class GiftListAdapter extends BaseAdapter  
	{
		private LayoutInflater inflater;
		private Context context;
	
		public GiftListAdapter(Context ctx)
		{
			context = ctx;
			inflater = LayoutInflater.from(context);
		}
	
		@Override
		public int getCount() 
		{
			// One extra row for the header, so with no gifts the list still holds the header
			// alone.
			return DataManager.giftCount()+1;
		}
	
		@Override
		public long getItemId(int position) 
		{
			// The header gets -1 and each gift its DataManager index.
			return position-1;
		}
	
		@Override
		public Object getItem(int position) 
		{
			if (position == 0)
				return null;
			else
				return DataManager.giftAtIndex(position-1);
		}
	
		@Override
		public int getViewTypeCount() 
		{
			return ViewType.Last.ordinal();
		}
	
		@Override
		public int getItemViewType(int position) 
		{
			return (position == 0) ? ViewType.Header.ordinal() : ViewType.Gift.ordinal();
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
			
			// Same test as getItemViewType, so a recycled convertView always comes from a row with
			// the matching layout.
			ViewType viewType = (position == 0) ? ViewType.Header : ViewType.Gift;
			
			switch (viewType)
			{
				case Header:
					if (view == null)
						view = inflater.inflate(R.layout.listitem_header, parent, false);
				{
					TextView title = (TextView)view.findViewById(R.id.txtTitle);
					// The header text is rebuilt on each bind so the count follows DataManager.
					title.setText(String.format(getString(R.string.gift_table_header), DataManager.giftCount()));
				}
					break;
					
				case Gift:
				{
					if (view == null)
						view = inflater.inflate(R.layout.listitem_gift, parent, false);
					// Rows alternate by list position, so the first gift (position 1) is grey and
					// the second white.
					if (position % 2 == 0)
						view.setBackgroundColor(Color.WHITE);
					else
						view.setBackgroundColor(Color.rgb(238, 238, 238));
					
					Gift gift = DataManager.giftAtIndex(position - 1);
					if (gift == null)
						return null;
					
					// Wrapping Paper
					WrappingPaper paper = DataManager.getWrappingPaper(gift.GiftWrappingPaperID);
					Bitmap img = null;
					if (paper != null)
					{
						img = BitmapFactory.decodeFile(getFilesDir() + "/" + paper.fileName());
					}
					// Falls back to the bundled default when the gift has no known paper or its
					// saved file in the app's files directory cannot be decoded, since decodeFile
					// returns null then.
					if (img == null)
					{
						img = BitmapFactory.decodeResource(getResources(), R.drawable.default_wrapping_paper);
					}
					ImageView imgPaper = (ImageView)view.findViewById(R.id.imgWrappingPaper);
					imgPaper.setImageBitmap(img);
						
					// Location Name, Gift, Conditions
					{
						TextView locationName = (TextView)view.findViewById(R.id.txtLocationName);
						TextView giftName = (TextView)view.findViewById(R.id.txtGift);
						TextView conditions = (TextView)view.findViewById(R.id.txtConditions);
						
						// Unopened gifts show the unwrap prompt in green in place of the gift name
						// and blank the conditions; the sender shows either way. Text and color
						// are set in both branches because the row may be a recycled one.
						if (gift.getOpened())
						{
							locationName.setText(gift.SentFrom);
							giftName.setText(gift.Gift);
							giftName.setTextColor(Color.BLACK);
							conditions.setText(gift.Conditions);
						}
						else
						{
							locationName.setText(gift.SentFrom);
							giftName.setText(getString(R.string.unwrap_now));
							giftName.setTextColor(Color.GREEN);
							conditions.setText("");
						}
					}
					
					// Time Remaining
					{
						TextView timeRemaining = (TextView)view.findViewById(R.id.txtTimeRemaining);
						TextView timeUnits = (TextView)view.findViewById(R.id.txtUnits);
						int daysRemaining = gift.daysRemaining();
						// Up to 30 days shows the number, with the singular unit only at exactly
						// 1; beyond that the row reads the over string followed by 1 and the month
						// unit, so 45 days and 300 days look the same.
						if (daysRemaining <= 30)
						{
							timeRemaining.setText(String.format("%d", daysRemaining));
							timeUnits.setText((daysRemaining == 1) ? getString(R.string.day) : getString(R.string.days));
						}
						else
						{
							timeRemaining.setText(String.format("%s 1", getString(R.string.over)));
							timeUnits.setText(getString(R.string.month));
						}
					}
				}
					break;
			}
			return view;
		}
	}
}
