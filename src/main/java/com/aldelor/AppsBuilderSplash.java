/*
 * Startup screen that loads the app definition and then routes to the home screen. onCreate
 * prepares the image manager, starts MyService and runs DownloadTask. The task fetches the app
 * JSON for the id string resource, preloads every URL in its "images" array and stores the result
 * in the application, even when it is null. onPostExecute then either shows an error whose cancel
 * ends the process, or picks the home screen from the "layout" key. It records tab mode in the
 * application flag that other screens read with isTab().
 */
package com.aldelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderSplash extends Activity {
    private AppsBuilderApplication app;
   

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        
        app = (AppsBuilderApplication)getApplication();
        // Created before the task starts calling app.getImage.
        app.createImageManager(this);
        
        startService(new Intent(this, MyService.class));
        
        new DownloadTask().execute();

    }
    
    
    private class DownloadTask extends AsyncTask<String, Integer,Long> implements DialogInterface.OnCancelListener{
    	private ProgressDialog dialog;
    	@Override
    	protected void onPreExecute() {
    		dialog = ProgressDialog.show(getContext(), "", "Loading...", true);	
    	}
    	
    	@Override
    	protected Long doInBackground(String... args) {
    		// The app id comes from the string resources.
    		String appid=getString(R.string.id_app);
    		
    		//recupera le info dell'app
    		JSONObject entries =JSONManager.getAppJSON(getContext(), appid);
    		
    		//scarica e mette in cache tutte le immagini dell'app
    		
    		if(entries!=null){
    			try {
					JSONArray images = entries.getJSONArray("images");
					for(int i=0; i<images.length(); i++){ 
						String img = images.getString(i);
						Bitmap b = app.getImage(getContext(), img);
						// Only the preloading matters here, so each bitmap is recycled at once.
						if(b!=null)b.recycle();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		
    		// Stored even when null, so onPostExecute reads it back to decide between error and
    		// home.
    		app.setInfos(entries);
    		
    		return 0L;
		}
    	
    	protected void onProgressUpdate(Integer... progress) {
			
		}
    	
    	protected void onPostExecute(Long result) {
    		JSONObject infos = app.getInfos();
    		if(infos==null){
    			dialog.dismiss();
    			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage("Error Loading the App\r\nCheck your internet connection");
				// Cancelling the error dialog, for example with back, runs onCancel and exits the
				// process.
				builder.setOnCancelListener(this);
				AlertDialog alert = builder.create();
				alert.show();
    		}else{
    			dialog.dismiss();
    			String layout = infos.optString("layout", "");	        
    			// Only "lowpanel" selects the tabbed home, and any other or missing layout opens
    			// AppsBuilderCategory.
    			if(layout.equals("lowpanel")){
    				app.setTab(true);
    				Intent intent = new Intent(getBaseContext(), AppsBuilderTabView.class);
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    	    intent.putExtra("home", true);
    	    	    intent.putExtra("title", "");
    				startActivity(intent);
    				
    			}else{
    				app.setTab(false);
    				Intent intent = new Intent(getBaseContext(), AppsBuilderCategory.class);
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				// Both home screens are started with the home flag and an empty title.
    				intent.putExtra("home", true);
    				intent.putExtra("title", "");
    				startActivity(intent);
    			}
    			
    		}
    		
    		
    		
			
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			System.exit(-1);
		}
    }
    
    private AppsBuilderSplash getContext(){
    	return this;
    }
}
