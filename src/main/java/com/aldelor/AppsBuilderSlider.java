/*
 * Base for activities that page through the application's shared item list one item at a time. A
 * subclass supplies init(), which must set the content view, and show(int), which renders one
 * item. onCreate reads the title and start index, takes the items and wires the footer buttons.
 * onClick routes to next() and prev(), which move index within bounds and call show().
 */
package com.aldelor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppsBuilderSlider extends Activity implements View.OnClickListener{
       
   
    protected int index;
    /**
     * Taken from the application rather than from the intent.
     */
    protected JSONArray items;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        
        // Runs first, because the title view and footer buttons are looked up afterwards in the
        // layout it sets.
        init();
        
        AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
        
        String title = getIntent().getStringExtra("title");
		if(title!=null){
			TextView t = (TextView) findViewById(R.id.title);
			t.setText(title);
		}
        
		if(savedInstanceState==null){
        	index = getIntent().getIntExtra("index",0);
        }else{
        	// A saved index takes precedence over the intent's.
        	index = savedInstanceState.getInt("index", getIntent().getIntExtra("index",0));
        }  
	        
        items = app.getItems();
        
        
        setToolbar();        
        Utility.setAdv(this);
		Utility.setBackgrounds(this, "header2", "bg2", null);
		
		show(index);
		

    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("index", index);
    }

    protected abstract void init();
	protected abstract void show(int index);
	
	private void setToolbar() {
		AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
		JSONObject infos = app.getInfos();
		try {
			JSONObject style = infos.getJSONObject("style");
			
			ImageButton img = (ImageButton)findViewById(R.id.prev);
				// Both buttons are tagged so onClick can tell them apart; a missing style key
				// leaves that button without its image.
				Drawable dimg = app.getDrawable(this, style.optString("footer_prev_img"));
	        img.setBackgroundDrawable(dimg);
	        	img.setOnClickListener(this);
	        	img.setTag("prev");
	        
			img = (ImageButton)findViewById(R.id.next);
				dimg = app.getDrawable(this, style.optString("footer_next_img"));
	        img.setBackgroundDrawable(dimg);
	        	img.setOnClickListener(this);
	        	img.setTag("next");
	        	    
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public void onClick(View v) {
		// The tag strings set in setToolbar pick the direction.
		String tag=(String)v.getTag();
		if(tag.equals("next"))next();
		else if(tag.equals("prev"))prev();
	}

	protected void next() {
		// For example, with 3 items at index 2, nothing happens, so show() never gets an index
		// outside the list.
		if(index+1<items.length()){
			index++;
			show(index);
	    }
	}

	protected void prev() {
		if(index-1>=0){
			index--;
			show(index);
	    }
	}
		
}
