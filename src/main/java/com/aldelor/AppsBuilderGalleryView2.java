/*
 * Full-screen image viewer for one feed, showing a thumbnail strip above a WebView. The item
 * array, start index and title arrive as intent extras. Each tap, or show(), sets index and runs
 * DownloadTask, which gets the item's "content" image and prefetches up to two neighbours on each
 * side. It then puts the cached file's path into an HTML template read from a raw resource. index
 * is kept across recreation through the saved state. The options menu shares, saves or describes
 * whichever item index points at.
 */
package com.aldelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderGalleryView2 extends Activity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
       
   
    /**
     * Position of the item on screen, and the item the menu actions use.
     */
    private int index;
    private Gallery gallery;
    private WebView image;
    /**
     * Template text holding the IMAGEBASE64 placeholder, filled in per image.
     */
    private String html;
    private JSONArray items;
    /**
     * Created once in onCreate, shown and hidden by each download, and dismissed in onDestroy.
     */
    private ProgressDialog dialog;
    
    private AppsBuilderApplication app;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galleryview);
        
        String title = getIntent().getStringExtra("title");
		if(title!=null){
			TextView t = (TextView) findViewById(R.id.title);
			t.setText(title);
		}
        
        app = (AppsBuilderApplication)getApplication();
        if(app.isTab()){
        // ProgressDialog.show creates the dialog already visible, and the first download's
        // onPostExecute hides it.
        dialog = ProgressDialog.show(getParent(), "", "Loading. Please wait...", true);
        }else{
        dialog = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
        }
        
        if(savedInstanceState==null){
        	index = getIntent().getIntExtra("index",0);
        }else{
        	// A saved index takes precedence over the one the intent was started with.
        	index = savedInstanceState.getInt("index", getIntent().getIntExtra("index",0));
        }
        
        try {
			items = new JSONArray(getIntent().getStringExtra("items"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        gallery = (Gallery) findViewById(R.id.slider);
        image = (WebView) findViewById(R.id.content);
        if(app.isTab()){
        	Utility.setWebViewOptions(getParent(), this, image);
        }else{
        	Utility.setWebViewOptions(this, this, image);
        }
		image.setBackgroundColor(Color.BLACK);
		
		AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(this, items, R.layout.slideritem);
    	// Strip thumbnails come from each item's "thumb" key.
    	feedAdapter.setImageKey("thumb", false, 60);
        
        gallery.setAdapter(feedAdapter);
        gallery.setOnItemClickListener(this);
        
        InputStream is=this.getResources().openRawResource(R.raw.image);
		BufferedReader bf=new BufferedReader(new InputStreamReader(is));
		html="";
		try{
			while(bf.ready()) html+=bf.readLine();
			bf.close();
		}
		catch(Exception e){}
		
		Utility.setAdv(this);
		Utility.setBackgrounds(this, "header2", "bg2", null);
		
		// Selects the start item in the strip and loads its image.
		show(index);

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The loading dialog is only hidden between images; its window goes with the viewer.
    	dialog.dismiss();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("index", index);
    }
    
    
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    	
    }
    
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// Also called from show() with null parent and view; only position is used.
    	index=position;
    	new DownloadTask().execute(index);
    }
     

    public void onNothingSelected(AdapterView<?> parent) {
    }

		
	private void show(int index){
		gallery.setSelection(index,false);
		// Programmatic moves and taps go through the same path, so both update index and start a
		// download.
		onItemClick(null, null, index, 0);
	}
	
	protected void next() {
		// Bounded at both ends. For example, with 5 items at index 4, next() does nothing, and
		// prev() at 0 does nothing.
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

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.imagemenu, menu);

        return true;
    }
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean result=true;
    	String info="";
        
        switch (item.getItemId()) {
        	case R.id.share:
        		try{
    	        String title = items.getJSONObject(index).getString("title");
    	        // The shared text is an HTML anchor from the item's link and title, turned into
    	        // styled text by Html.fromHtml.
    	        String link = items.getJSONObject(index).getString("link");
    		    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    		    sharingIntent.setType("*/*");
    		   // Add data to the intent, the receiving app will decide what to do with it.
    		    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Look this");
    		    sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\""+link+"\">"+title+"</a>"));
    		    startActivity(Intent.createChooser(sharingIntent, "Share using studio.example"));
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    			return true;
        	case R.id.save:
    			try{
	    	        String title = items.getJSONObject(index).getString("title");
	    	        String desc = items.getJSONObject(index).getString("description");
	    	        // The "data" string is parsed as a date, first with dashes and then with
	    	        // slashes. An empty or unparsable string falls back to the current time.
	    	        String data = items.getJSONObject(index).getString("data");
	    	        String link = items.getJSONObject(index).getString("content");
	    	        
	    	        Date d = null;
	    	        if(data.equals("")){
	    				d=new Date();
	    			}else{
	    				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    				try {
	    					d=f.parse(data);
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    				if(d==null){
	    					f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    					try {
		    					d=f.parse(data);
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
	    				}
	    				
	    				if(d==null){
	    					d=new Date();
	    				}
	    			}
	    	        
	    	        // The saved entry is the cached file for the item's "content" URL, with the
	    	        // date passed as milliseconds.
	    	        String path = app.getImagePath(this, link);
	    	        
	    	        Utility.saveMediaEntry(this, path, title, desc, d.getTime(), 0, null);
	    	        Toast.makeText(this, "saved", Toast.LENGTH_LONG).show();
    	        
    			}catch(Exception e){
        			e.printStackTrace();
        		}
    			return true;
        
            case R.id.info:
            	try{
            	info=items.getJSONObject(index).getString("title");
            	}catch(JSONException e){
            		e.printStackTrace();
            	}
            	AlertDialog.Builder builder;
    			if(app.isTab()){
    				builder =new AlertDialog.Builder(getParent());
    			}else{
    				builder=new AlertDialog.Builder(this);
    			}
    	    	builder.setMessage(info);
    	    	AlertDialog alert = builder.create();
    	    	alert.show();
            	// Unlike the other cases, this one breaks, so result stays true.
            	break;
            	
           default:
                result = super.onOptionsItemSelected(item);
        }
       
        return result;
    }
	
		
	private class DownloadTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			dialog.show();
		}
		
		@Override
		protected String doInBackground(Integer... args) {
			String path=null;
			int i=args[0];
			try {
				String url = items.getJSONObject(i).getString("content");
				Bitmap b = app.getImage(getContext(),url);
				// Only the file path is used afterwards, so the bitmap is recycled at once.
				b.recycle();
				String imagepath=app.getImagePath(getContext(),url);
				
				//preload the neighbouring images
				if(i+1<items.length()){
					url = items.getJSONObject(i+1).getString("content");
					app.fetchBigImage(url, getContext(),4);
				}
				
				if(i-1>=0){
					url = items.getJSONObject(i-1).getString("content");
					app.fetchBigImage(url, getContext(),4);
				}
				
				if(i+2<items.length()){
					url = items.getJSONObject(i+2).getString("content");
					app.fetchBigImage(url, getContext(),4);
				}
				
				if(i-2>=0){
					url = items.getJSONObject(i-2).getString("content");
					app.fetchBigImage(url, getContext(),4);
				}
				
				// The cached file's path; it stays null if any step above fails.
				path = imagepath;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return path;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(String path) {
			dialog.hide();
			// A failed download gives no path, and the page stays as it was.
			if (path == null) return;
			// The image is referenced by file path in the template, and the page is loaded with no
			// base URL.
			String gifhtml=html.replace("IMAGEBASE64", path);
			image.loadDataWithBaseURL(null, gifhtml, "text/html", "UTF-8", null);
			
		}
		

	}
	
	private AppsBuilderGalleryView2 getContext(){
		return this;
	}
	
}
