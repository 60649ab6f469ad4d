/*
 * Shows a downloaded feed for the category at the intent's path. onCreate reads the feed url, the
 * optional "add" url and the image flag, and creates the adapter before setLayout configures it.
 * It then calls init, whose DownloadTask shows a progress dialog, fetches the feed with
 * JSONManager.getFeed and the last known location, and passes the items to setData. The full feed
 * is kept so the search menu can filter it into items. The add menu opens the "add" url in a web
 * view, and row taps open a link externally or the news view.
 */
package com.aldelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFeed extends Activity implements AdapterView.OnItemClickListener {
	
	private JSONObject option;
    private JSONObject layoutoption;
    protected String title;
    private ArrayList<Integer> category;
    protected String url;
    protected String add;
    protected String layout;
    /**
     * Full downloaded response; search always filters from its "items", not from the currently
     * shown list.
     */
    protected JSONObject feed;
    /**
     * Currently shown items, either all of them or a search result; onItemClick indexes it by
     * position and hands it to the news view.
     */
    protected JSONArray items;
    protected JSONObject infos;
    protected boolean showImage;
    protected AppsBuilderAdapter feedAdapter;
	private boolean isHome;
	protected ProgressDialog dialog;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppsBuilderApplication app=(AppsBuilderApplication)getApplication();
		
		// Get params from intent
    	category=new ArrayList<Integer>();
    	ArrayList<Integer> c=this.getIntent().getIntegerArrayListExtra("category");
    	isHome=this.getIntent().getBooleanExtra("home", false);
    	// Check category
    	if (c!=null) category.addAll(c);
    	
    	// Get infos
    	infos=app.getCategory(category);
    	// These fields are filled only when category info was found.
    	if (infos!=null)
    	{
    		title=infos.optString("nome", "");
    		layout=infos.optString("layout", "list");
	    	option=infos.optJSONObject("option");
    		layoutoption=infos.optJSONObject("layoutoption");
	    	url=option.optString("url", null);
	    	add=option.optString("add", null);
	    	showImage=option.optBoolean("img", true);


    	}
    	
    	feed=null;
    	
        // Created with no items before setLayout, because setLayout sets the item layout and keys
        // on it; setData supplies the items after the download.
        feedAdapter=new AppsBuilderAdapter(this, null, R.layout.feedlistitem);
	    feedAdapter.setImageKey("thumb", false, 70);
	    
    	// Set layout
    	setLayout();

        // Set title
        if (title!=null)
        {
	        TextView t=(TextView)findViewById(R.id.title);
	        t.setText(title);
        }
    	
        if (isHome)
        {
        	Utility.setBackgrounds(this, "header", "bg", layoutoption);
        }
        else
        {
        	Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
        }
        
        // Set main adv
		Utility.setAdv(this);

		// Call init
		init();
	}
	
	/**
	 * Gives the adapter the new items and re-attaches it to the "list" view, grid or list to match
	 * the branch setLayout took. Both the download and the search end here.
	 */
	protected void setData(JSONArray items)
	{
		feedAdapter.setItems(items);
		
        if (layout.startsWith("grid"))
        {
        	GridView gridView = (GridView)findViewById(R.id.list);
        	gridView.setAdapter(feedAdapter);
        }
        else
    	{
            ListView listView = (ListView)findViewById(R.id.list);
            listView.setAdapter(feedAdapter);
    	}
	}
	
	protected void setLayout()
	{
        // Grid mode switches to the grid item layout and sets no background colour or showImage
        // flag; only the list branch sets those.
        if (layout.startsWith("grid"))
        {
        	// Set layout
        	setContentView(R.layout.gridview);
        	
        	feedAdapter.setLayout(R.layout.feedgriditem);
    	    feedAdapter.setTitleKeys("title", null);
    	    feedAdapter.setDescriptionKeys("description", null);
        	
    	    // Set event
    	    GridView gridView = (GridView) findViewById(R.id.list);
            gridView.setOnItemClickListener(this);
    		gridView.setHorizontalSpacing(10);
        }
        else
    	{
	        // Set layout
	        setContentView(R.layout.listview);

	        feedAdapter.setTitleKeys("title", "feed_title");
    		feedAdapter.setDescriptionKeys("description", "feed_desc");
    		
    		// Set layout option
    		JSONObject layoutoption=infos.optJSONObject("layoutoption");
    		
    		if (layoutoption!=null)
    		{
    			try
    			{
    				// Set bg color
    				String bgcolor=layoutoption.getString("bgcolor");
    				double opacity=layoutoption.optDouble("bgalpha", 1);
    				feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity));
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    		
	    	// Set event
	        ListView listView = (ListView) findViewById(R.id.list);
            listView.setOnItemClickListener(this);
    		feedAdapter.setShowImage(showImage);
    	}
	}
	
	public void init()
	{
		// Download feed
		DownloadTask dt=new DownloadTask();
		// Each call starts a new download, including refresh from the menu; url is whatever the
		// category's option gave, possibly null.
		dt.execute(url);
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray>
	{
		@Override
		protected void onPreExecute()
		{
			AppsBuilderApplication app=(AppsBuilderApplication)getApplication();
			// In tab mode the progress dialog is attached to the parent activity.
			if (app.isTab())
			{
				dialog = ProgressDialog.show(getParent(), "", "Loading. Please wait...", true);
			}
			else
			{
				dialog = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
			}
		}
		
		@Override
		protected JSONArray doInBackground(String... urls)
		{
			JSONArray array=new JSONArray();
			
			String url=urls[0];
    		
    		// Items are cleared first, so after a failed download they stay null while the screen
    		// gets an empty array.
    		items=null;
	
    		try
    		{
    			AppsBuilderApplication app=(AppsBuilderApplication)getContext().getApplication();
    			// A missing "style" object throws here, and the catch then returns the empty
    			// array.
    			String thumb=app.getInfos().getJSONObject("style").optString("defaultimg", "");

    			// Get feed
    			feed=JSONManager.getFeed(getContext(), url, thumb, getLocation());

    			// Get items
    			items=feed.getJSONArray("items");
	    		
	    		array=items;
    		}
    		catch(JSONException e)
    		{
    			e.printStackTrace();
    		}
	    	
			return array;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
		
		@Override
		protected void onPostExecute(JSONArray result)
		{
			// Runs even when the download failed, with an empty result then.
			dialog.dismiss();

			// Set data
			setData(result);
		}
	};
	
	private AppsBuilderFeed getContext()
	{
		return this;
	}
	
	/**
	 * Lets Utility.getLocation pick between the last network and GPS fixes and returns their
	 * coordinates as strings, such as latitude 45.5 giving "45.5". The map is empty when no fix is
	 * returned.
	 */
	protected HashMap<String,String> getLocation()
	{
		HashMap<String,String> result=new HashMap<String,String>();
		
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
		Location network=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location gps=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location loc=Utility.getLocation(network, gps);
		if (loc!=null)
		{
			result.put("latitude", String.valueOf(loc.getLatitude()));
			result.put("longitude", String.valueOf(loc.getLongitude()));
			result.put("altitude", String.valueOf(loc.getAltitude()));
		}
		
		return result;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the menu; this adds items to the action bar if it is present.
		
		MenuInflater inflater = getMenuInflater();

        // feedmenu1 is used when an "add" url exists, and feedmenu otherwise.
        if (add!=null)
        {
        	inflater.inflate(R.menu.feedmenu1, menu);
        }
        else
        {
        	inflater.inflate(R.menu.feedmenu, menu);
        }
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		AppsBuilderApplication app=(AppsBuilderApplication)getApplication();
		
	    switch (item.getItemId())
	    {
	        case R.id.refresh:
	        	init();
	        break;
	        case R.id.search:
	        	AlertDialog.Builder alert;
	        	if (app.isTab())
	        	{
	        		alert = new AlertDialog.Builder(this.getParent());
	        	}
	        	else
	        	{
	        		alert = new AlertDialog.Builder(this);
	        	}
	        	
				alert.setTitle("Search");
				final EditText input = new EditText(this);
				alert.setView(input);
				
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String value = input.getText().toString();
					    JSONObject feed=AppsBuilderFeed.this.feed;
					    
					    try
					    {
					    	// With no downloaded feed, confirming the search does nothing.
					    	if (feed!=null)
						    {
					    		// An empty query restores every item. Otherwise an item is kept
					    		// when its title, description, content or data contains the query,
					    		// ignoring case; for example "rain" matches the title "Rainfall".
					    		// The break adds an item only once even when several keys match.
					    		if (value.length()==0)
					    		{
					    			items=AppsBuilderFeed.this.feed.getJSONArray("items");
					    		}
					    		else
					    		{
						    		items=new JSONArray();
						    		JSONArray itemsorig=AppsBuilderFeed.this.feed.getJSONArray("items");
						    		for (int i=0; i<itemsorig.length(); i++)
						    		{
						    			JSONObject it=itemsorig.getJSONObject(i);
						    			String[] keys={"title", "description", "content", "data"};
						    			for (int j=0; j<keys.length; j++)
						    			{
						    				if (it.optString(keys[j], "").toLowerCase().contains(value.toLowerCase()))
							    			{
							    				items.put(it);
							    				break;
							    			}
						    			}
						    		}
					    		}
		
								// items now holds the filtered list, so tap positions match the
								// rows shown.
								AppsBuilderFeed.this.setData(items);
						    }
					    }
					    catch(Exception e)
					    {
					    	e.printStackTrace();
					    }
					  }
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Cancelled.
					}
				});

				alert.show();
			break;
	        case R.id.add:
		    	// Both branches open the "add" url in the web view with this screen's title; tab
		    	// mode starts it as a tab-group child tagged "addView" plus a random 0–99 number.
		    	if (app.isTab()) // Tab
		    	{
		    		Intent intent=new Intent(getParent(), AppsBuilderWebView.class);
		    		intent.putExtra("title", title);
		    		intent.putExtra("type", "url");
		    		intent.putExtra("url", add);
		    		
		    		// Get parent
		    		TabGroupActivity parentActivity = (TabGroupActivity)getParent();
		    		// Create random tag
		    		int n=(int)(Math.random()*100);
		    		parentActivity.startChildActivity("addView"+n, intent);
		    	}
		    	else // Normal
		    	{
		    		Intent intent=new Intent(this, AppsBuilderWebView.class);
		    		intent.putExtra("title", title);
		    		intent.putExtra("type", "url");
		    		intent.putExtra("url", add);
		    		startActivity(intent);
		    	}
	        break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
	{
		try
		{
			AppsBuilderApplication app=(AppsBuilderApplication)getApplication();

			// Get item
			JSONObject item=items.getJSONObject(position);
			
			// With no "show" key the item opens in the app: "none" ignores the tap, "link" opens
			// externally, and any other value opens the news view.
			String show=item.optString("show", "insidelink");
			
			// Check show
			if (show.equals("none"))
			{
				// Do nothing
			}
			else if (show.equals("link"))
			{
				// Open in external application
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String content=item.optString("content", "");
				// With a non-empty "content", the intent uses the activity's feed url field with
				// content as the MIME type; otherwise it uses the item's "link".
				if (content.length()>0)
				{
					intent.setDataAndType(Uri.parse(url), content);
				}
				else
				{
					intent.setData(Uri.parse(item.getString("link")));
				}
				startActivity(intent);
			}
			else
			{
				// Open in app
				Intent intent = new Intent(this, AppsBuilderNewsView.class);
			
				// The current, possibly filtered, list is stored on the application so the news
				// view can read the item at the passed index.
				app.setItems(items);
				
				// Set index
				intent.putExtra("index", position);
				// Passes on the "title" extra this activity itself was started with.
				intent.putExtra("title", getIntent().getStringExtra("title"));
				
				startActivity(intent);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
}
