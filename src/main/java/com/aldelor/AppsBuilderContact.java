/*
 * Lists the contact entries of the category at the intent's "category" path, read from the array
 * option.values, each with name, value and type. Tapping an entry turns its type and value into a
 * URI and hands it to whatever app handles ACTION_VIEW. The adapter and onItemClick share the
 * items array, so a list position indexes it directly.
 */
package com.aldelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderContact extends Activity implements AdapterView.OnItemClickListener
{
	
	/**
	 * The same array is given to the adapter, so onItemClick can index it by row position.
	 */
	private JSONArray items;

    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
   		setContentView(R.layout.listview);
   		
   		AppsBuilderApplication app=(AppsBuilderApplication)getApplication();
   		
   		JSONObject infos;

        // Get params from intent
    	ArrayList<Integer> category=new ArrayList<Integer>();
    	ArrayList<Integer> c=this.getIntent().getIntegerArrayListExtra("category");
    	
	    // Check category
    	if (c!=null) category.addAll(c);

    	// Get infos
    	infos=app.getCategory(category);
    	
	    try
	    {
	    	// If "option" or "values" is missing, the catch skips the whole block, the list gets
	    	// no adapter and stays empty.
	    	JSONObject option=infos.getJSONObject("option");
	    	items=option.getJSONArray("values");
	    	
	        ListView listView = (ListView) findViewById(R.id.list);
	        listView.setOnItemClickListener(getContext());
	        // Create new adapter
	        AppsBuilderAdapter feedAdapter=new AppsBuilderAdapter(getContext(), items, R.layout.listitem);
    		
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
	        
	    	// Row titles come from each entry's "name" and descriptions from its "value".
	    	feedAdapter.setTitleKeys("name", "feed_title");
    		feedAdapter.setDescriptionKeys("value", "feed_desc");
    		feedAdapter.setContactImg(true);
	        listView.setAdapter(feedAdapter);
	    }
	    catch(JSONException e)
	    {
	    	e.printStackTrace();
	    }
		
		// Set title
		String title=infos.optString("nome", "");
		if (title!=null)
	    {
	        TextView t=(TextView)findViewById(R.id.title);
	        t.setText(title);
	    }
	    
	    JSONObject layoutoption=infos.optJSONObject("layoutoption");
        
	    // Set main adv
		Utility.setAdv(getContext());
        // Set background
        Utility.setBackgrounds(getContext(), "header2", "bg2", layoutoption);
	}
    
    /**
     * Returns this activity itself.
     */
    private AppsBuilderContact getContext()
    {
    	return this;
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
	{
		try
		{
			// Get item
			JSONObject it=items.getJSONObject(position);

			String type=it.getString("type");
			String value=it.getString("value");
			
			// A type other than the four below passes the value unchanged as the URI. For example,
			// type "phone" with value "123" becomes "tel:123", and "map" appends the value as-is
			// to a maps query link.
			String url=value;
			if (type.equals("phone"))
			{
				url="tel:"+value;
			}
			else if (type.equals("sms"))
			{
				url="sms:"+value;
			}
			else if (type.equals("mail"))
			{
				url="mailto:"+value;
			}
			else if (type.equals("map"))
			{
				url="http://maps.google.com/?q="+value;
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
}
