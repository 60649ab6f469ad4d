/*
 * Shows the children of one category as a bottom panel of tiles, a grid or a list, chosen by a
 * layout string taken from the category's info or else from the app-wide info. The category is
 * found by a path of integer indexes passed in the intent extra "category". onCreate builds the
 * whole screen once. Taps from grid or list rows arrive in onItemClick, and taps on panel tiles
 * arrive in onClick. Both pass a position to categoryClick, which appends it to the path and opens
 * the next screen, inside the tab group parent when the app runs in tab mode.
 */
package com.aldelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderCategory extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Read from the intent extra "home" (default false); it picks which JSON array is listed,
	 * which background keys are used and whether the options menu is inflated.
	 */
	private boolean isHome;
    private String title;
    /**
     * Index path of this screen's category; categoryClick clones it before extending, so this
     * field keeps describing the current screen.
     */
    private ArrayList<Integer> category;
    /**
     * Entries shown on screen; an entry's index in this array is the position later passed to
     * categoryClick.
     */
    private JSONArray categories;
    private JSONObject infos;
    private JSONObject layoutoption;
    /**
     * A prefix selects the view kind ("lowpanel", "grid", anything else is a list); the last
     * character selects the number of panel tiles or grid columns.
     */
    private String layout;
    
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
    	AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
    	
    	// Get params from intent
        isHome=this.getIntent().getBooleanExtra("home", false);
    	// Always starts as a fresh list, so a missing extra gives an empty path instead of null.
    	category=new ArrayList<Integer>();
    	ArrayList<Integer> c=this.getIntent().getIntegerArrayListExtra("category");
    	
    	// Check category
    	if (c!=null) category.addAll(c);

    	// Get category info
    	try
    	{
    		// Get categories
    		infos=app.getCategory(category);
    		// Only the home screen outside tab mode lists the top-level "categories" array; every
    		// other case lists the category's "child" array.
    		if (isHome && !app.isTab())
    		{
    			// Get all categories in case of home page and not tab
    			categories=infos.getJSONArray("categories");
    		}
    		else
    		{
    			categories=infos.getJSONArray("child");
    		}
    	}
    	catch(JSONException e)
    	{
    		// On a JSON failure the screen lists no categories.
    		e.printStackTrace();
    		// An empty array lets the panel loop and the adapters below run with zero items.
    		categories=new JSONArray();
    	}
    	
    	// Get title
    	title=infos.optString("nome", null);
        
        // Set layout
        layout=infos.optString("layout", null);
        layoutoption=infos.optJSONObject("layoutoption");
        
        // Set layout from general option, if not set
        JSONObject infos=app.getInfos();
        String glayout=infos.optString("layout", "list");
        // The app-wide layout is used only when the category sets none, and a global lowpanel
        // layout is replaced by a plain list.
        if (layout==null)
        {
        	// Exclude lowpanel
        	if (glayout.startsWith("lowpanel"))
        	{
        		layout="list";
        	}
        	else
        	{
        		layout=glayout;
        	}
        }
        
        // Check layout
        if (layout.startsWith("lowpanel"))
        {
        	// Display a lower panel menu
        	setContentView(R.layout.lowpanelview);
        	
        	HorizontalScrollView s=(HorizontalScrollView)findViewById(R.id.lowpanel);
        	
        	// Add all menus to horizontal list
        	LayoutInflater inflater=getLayoutInflater();
        	LinearLayout l=new LinearLayout(this);
        	
        	// Get width size
        	Display display = getWindowManager().getDefaultDisplay(); 
        	int width;
        	// Tile width is screen width divided by the tile count: a 480 px wide display gives 96
        	// px tiles for "lowpanel5" and 120 px tiles for any other lowpanel value.
        	if (layout.endsWith("5")) width=display.getWidth()/5;
        	else width=display.getWidth()/4;

        	try
    		{
        		// An exception from any entry jumps to the outer catch, so the tile row is never
        		// attached and the panel shows nothing.
        		for (int i=0; i<categories.length(); i++)
        		{
        			JSONObject cat=categories.getJSONObject(i);
        			JSONObject catlayoutoption=cat.optJSONObject("layoutoption");
        			
        			// Add menu from xml
        			View v=inflater.inflate(R.layout.lowpanelitem, l, false);
        			// Fixed width with full height, so the row of tiles scrolls horizontally when
        			// it is wider than the screen.
        			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.FILL_PARENT);
        			v.setLayoutParams(lp);

        			// Set title
        			TextView t=(TextView)v.findViewById(R.id.title);
        			
        			// Check if hide title
        			if (catlayoutoption!=null && catlayoutoption.has("hideTitle"))
        			{
        				// Set empty title
        				t.setText("");
        			}
        			else
        			{
        				// Set title
        				t.setText(cat.getString("nome"));
        			}
        			Utility.setFont(this, t, "cat_title");
        			
        			// Get image
        			ImageView img=(ImageView)v.findViewById(R.id.image);
        			// Check image size
        			int imagesize=cat.optInt("imgsize", 0);
        			// A positive "imgsize" makes the image a square of that size; the default 0
        			// keeps the size from the item XML.
        			if (imagesize>0)
        			{
        				// Set image size
        				ViewGroup.LayoutParams limg=img.getLayoutParams();
        				limg.height=imagesize;
        				limg.width=imagesize;
        				img.setLayoutParams(limg);
        			}
        			app.displayImage(cat.getString("img"), this, img);
        			
        			// Add onclick event
        			v.setOnClickListener(this);
        			// Add ontouch event
        			v.setOnTouchListener(this);

        			// Set clickable
        			v.setClickable(true);
        			
        			// Set tag
        			v.setTag(i);
        			
        			l.addView(v);
        		}
        		
        		// Add to layout
    			s.setBackgroundColor(Utility.getColor("000000", 0));

    			if (layoutoption!=null)
    			{
    				try
    				{
    					// Set bg color
    					String bgcolor=layoutoption.getString("bgcolor");
    					double opacity=layoutoption.optDouble("bgalpha", 1);
    					s.setBackgroundColor(Utility.getColor(bgcolor, opacity));
    				}
    				catch(Exception e)
    				{
    					e.printStackTrace();
    				}
    			}
    			
    			// The row is attached only after every tile has been built.
    			s.addView(l);
    		}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
        else if (layout.startsWith("grid"))
        {
        	// Display a grid view
        	setContentView(R.layout.gridview);
            GridView gridView = (GridView) findViewById(R.id.list);
            gridView.setOnItemClickListener(this);
            AppsBuilderAdapter adapter=new AppsBuilderAdapter(this, categories, R.layout.griditem);
            
    		// Set layout option
    		if (layoutoption!=null)
    		{
    			try
    			{
    				// Set bg color
    				String bgcolor=layoutoption.getString("bgcolor");
    				double opacity=layoutoption.optDouble("bgalpha", 1);
    				adapter.setBgColor(Utility.getColor(bgcolor, opacity));
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}

            
            
            // "grid3" gives 3 columns, "grid4" gives 4, and any other grid value gives 2; the
            // adapter gets the same count as the GridView.
            if (layout.endsWith("3"))
			{
				gridView.setNumColumns(3);
				adapter.setNumColumns(3);
			}
			else if (layout.endsWith("4"))
			{
				gridView.setNumColumns(4);
				adapter.setNumColumns(4);
			}
			else
			{
				gridView.setNumColumns(2);
				adapter.setNumColumns(2);
			}
            gridView.setAdapter(adapter);
        }
        else
        {
        	// Display a listview
        	setContentView(R.layout.listview);
            ListView listView = (ListView) findViewById(R.id.list);
            listView.setOnItemClickListener(this);
            AppsBuilderAdapter adapter=new AppsBuilderAdapter(this, categories, R.layout.listitem);
    		
            // Set layout option
    		if (layoutoption!=null)
    		{
    			try
    			{
    				// Set bg color
    				String bgcolor=layoutoption.getString("bgcolor");
    				double opacity=layoutoption.optDouble("bgalpha", 1);
    				adapter.setBgColor(Utility.getColor(bgcolor, opacity));
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}

            listView.setAdapter(adapter);
        }
        
        
        // Set background
        if (isHome)
        {
        	Utility.setBackgrounds(this, "header", "bg", layoutoption);
        }
        else
        {
        	Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
        }
    	
        // Set title
        if (title!=null)
        {
	        TextView t=(TextView)findViewById(R.id.title);
	        t.setText(title);
        }
        
        // Set main adv
        Utility.setAdv(this);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
    	// Only the home screen gets the refresh/info menu.
    	if (isHome)
    	{
	    	MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.homemenu, menu);
	        return true;
    	}
    	else
    	{
    		return super.onCreateOptionsMenu(menu);
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				// Restart app
				Intent i = new Intent(getBaseContext(), AppsBuilderSplash.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			break;
			case R.id.info:
				// Check if alert on info present
				AppsBuilderApplication mapp=(AppsBuilderApplication)getApplication();
				
		    	// When the app info has no "info" key, getString throws, the catch logs it and no
		    	// dialog appears.
		    	JSONObject infos=mapp.getInfos();
		    	try
		    	{
			    	String info=infos.getString("info");
	        		
	        		AlertDialog.Builder builder;
	        		// In tab mode the dialog is built on the parent activity rather than on this
	        		// one.
	        		if (mapp.isTab())
	        		{
	        			builder = new AlertDialog.Builder(getParent());
	        		}
	        		else
	        		{
	        			builder = new AlertDialog.Builder(this);
	        		}
	        		
					builder.setMessage(info);
					AlertDialog alert = builder.create();
					alert.show();
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
			break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		// Handled items report true; unknown ids already returned the superclass result.
		return true;
	}

	/**
	 * Opens the entry at position: for example, path [2] and position 1 give path [2, 1], and
	 * Utility.getIntent turns that path and the entry into an intent.
	 */
	public void categoryClick(int position)
    {
		AppsBuilderApplication app=(AppsBuilderApplication)getApplication();

		ArrayList<Integer> cat=(ArrayList<Integer>)category.clone();
    	cat.add(position);

    	try
    	{
			// Get item
			JSONObject elem=categories.getJSONObject(position);
			
			if (app.isTab()) // Tab
    		{
				Intent i=Utility.getIntent(this.getParent(), elem, cat);
    	    	// A null intent from Utility.getIntent means the tap does nothing.
    	    	if (i!=null)
    	    	{
    	    		// Get parent
    	    		TabGroupActivity parentActivity = (TabGroupActivity)getParent();
    	    		// Create random tag
    	    		int n=(int)(Math.random()*100);
    	    		parentActivity.startChildActivity("nextCategory"+n, i);
    	    	}
    		}
			else // Normal
			{
				Intent i=Utility.getIntent(this, elem, cat);
			 	if (i!=null)
				{
					startActivity(i);
	        	}
    		}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
	{
		categoryClick(position);
	}
	
	@Override
	public void onClick(View v)
	{
		// Only panel tiles have this listener, and each carries its Integer index as a tag.
		int position=(Integer)v.getTag();
		categoryClick(position);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Log.v("appsbuilder", "touch "+event.getAction());
		// If pressed or moving
		if ((event.getAction() & MotionEvent.ACTION_DOWN) <= 0 && (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0)
		{
			// Set white
			v.setBackgroundColor(Color.WHITE);
		}
		else
		{
			// Set transparent
			v.setBackgroundColor(Color.TRANSPARENT);
		}
		
		v.invalidate();
		
		return false;
	}
}
