package com.aldelor;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tabbed home screen used when the app layout is "lowpanel". Each entry of the app's "categories"
 * array becomes a tab hosting TabGroup1Activity, which is told the category's array position. Each
 * tab has the entry's "nome" as its label and its "img" shrunk to 30×30 as its icon. Every tab is
 * set to a fifth of the display width, and an optional "layoutoption" colours the tab host. The
 * menu can restart the splash screen, which reloads the app JSON, or show the app's "info" text.
 */
public class AppsBuilderTabView extends TabActivity {

	private JSONObject infos;
	private JSONArray categories;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tabview);
        
        AppsBuilderApplication app =(AppsBuilderApplication)getApplication();
        try{
        infos=app.getInfos();
        // If "categories" is missing, the home shows no tabs.
        categories=infos.getJSONArray("categories");
        }catch(JSONException e){
        	e.printStackTrace();
        	categories=new JSONArray();
        }
        // Optional: without it, the tab host keeps its default background.
        JSONObject layoutoption = infos.optJSONObject("layoutoption");
      
    // Resize the tabs to the same size
        final TabHost tabHost = getTabHost();
        
        if (layoutoption!=null) {
		try {
			
			// "bgcolor" is required inside layoutoption and "bgalpha" defaults to 1.0. A missing
			// "bgcolor" leaves the background unchanged.
			String bgcolor=layoutoption.getString("bgcolor"); 
			double opacity=layoutoption.optDouble("bgalpha",1.0);			
     
			tabHost.setBackgroundColor(Utility.getColor(bgcolor, opacity));
        } catch (Exception e) {
			e.printStackTrace();
		}
		} 
        
        Display display = getWindowManager(). getDefaultDisplay(); 
        // For example, a 480-pixel-wide display gives 96-pixel tabs.
        int w = display.getWidth()/5;
        for(int i=0;i<categories.length();i++){
        	try {
        		
				JSONObject cat = categories.getJSONObject(i);
				Intent intent = new Intent(this,TabGroup1Activity.class);
				// The category's position in the array, not its title, identifies it to the tab's
				// activity.
				intent.putExtra("cat", i);
				String title = cat.getString("nome");
				String img = cat.getString("img");
				Bitmap b = app.getImage(this, img);
				BitmapDrawable d=new BitmapDrawable(Utility.resizeBitmap(b, 30, 30));
				TabHost.TabSpec spec = tabHost.newTabSpec(title).setIndicator(title, d).setContent(intent);
				tabHost.addTab(spec);
				 // The new tab is the last child, also when a JSON error skipped an earlier category.
				 tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getChildCount()-1).getLayoutParams().width=w;
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        }

    }
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);

        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean result=true;
        AlertDialog alert;
    	String info;
        
        switch (item.getItemId()) {
        
        	case R.id.refresh:
        		// Goes back to the splash screen, which downloads the app JSON again and opens a
        		// new home.
        		Intent intent = new Intent(getBaseContext(), AppsBuilderSplash.class);
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
    			
        		break;
        		
            case R.id.info:
            	AppsBuilderApplication app =(AppsBuilderApplication)getApplication();
            	JSONObject infos=app.getInfos();
            	try {
					// A missing "info" key is caught, and no dialog appears.
					info=infos.getString("info");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			builder.setMessage(info);
	    	    	alert = builder.create();
	    	    	alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	break;
            	
           default:
                result = super.onOptionsItemSelected(item);
        }
       
        return result;
    }

}
