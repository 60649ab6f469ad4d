/*
 * Loads bitmaps by URL on its own background thread, with a disk cache. displayImage runs on the
 * UI thread: it blanks the view, records the latest URL wanted for that view and queues an
 * ImageRef. run() takes requests in ascending priority order and reads the bitmap from a file
 * named by the URL's hash, or downloads it and saves it there as PNG. It then posts a
 * BitmapDisplayer to the view's activity, which sets the image only if the view still wants that
 * URL. The thread must be started for any queued request to be served.
 */
package com.aldelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class ImageManager extends Thread {
    private HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();

    /**
     * External storage when it is mounted, otherwise the app's private cache directory; set once
     * in the constructor.
     */
    private File cacheDir;
    private PriorityBlockingQueue<ImageRef> queue;
    // the last URL asked for each view (UI thread only), so an earlier request that ends later is
    // not shown
    private Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();
    
    public ImageManager(Context context){
    	 if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
             File sdDir = android.os.Environment.getExternalStorageDirectory();    
             cacheDir = new File(sdDir,"data/appsbuilder" + context.getString(R.string.id_app) + "/images");
    	 }
    	 else {
    		 cacheDir = context.getCacheDir();
    	 }

         if(!cacheDir.exists())
             cacheDir.mkdirs();
      ImgRefComparator comparator = new ImgRefComparator();

    	 queue = new PriorityBlockingQueue<ImageRef>( 10, comparator);
    }
    
    /**
     * Orders by ascending priority, so the queue hands out priority 0 before priority 2; equal
     * priorities come out in no fixed order.
     */
    public class ImgRefComparator implements Comparator<ImageRef> {
        public int compare(ImageRef x, ImageRef y)
        {
            if (x.getPriority() < y.getPriority())
            {
                return -1;
            }
            if (x.getPriority() > y.getPriority())
            {
                return 1;
            }
            return 0;
        }
    }
    
    public void displayImage(String url, Activity activity, ImageView imageView){
    	// Requests without an explicit priority get 2.
    	displayImage(url, activity, imageView, 2);
    }
    
    public void displayImage(String url, Activity activity, ImageView imageView, int priority) {
    	// Relative URLs are prefixed with no slash added, e.g. "img/a.png" becomes baseurl +
    	// "img/a.png".
    	if (!url.startsWith("http"))
    		url = activity.getString(R.string.baseurl) + url;

        //Queue the image to be loaded
    	ImageRef imgref = new ImageRef(imageView, url, true);
    	imgref.setPriority(priority);
    	
    	//First set blank (or loading) image in to image view. If not, recycled view may have old image 
    	if(imageView != null) {
    		imageView.setImageBitmap(null);
    		// The normalized URL is stored so that it matches the ImageRef URL that
    		// BitmapDisplayer compares against.
    		viewUrls.put(imageView, url);
    	}
    	
    	// A null view is allowed: the image is still fetched and cached, then recycled by run().
    	queue.add(imgref);

    }
   
    /**
     * Returns the path the cached file has or would have; it neither checks that the file exists
     * nor downloads it.
     */
    public String getImagePath(Activity activity, String url) {
    	if (!url.startsWith("http"))
    		url = activity.getString(R.string.baseurl) + url;
    	
        String filename = Utility.hash(url);
        File f = new File(cacheDir, filename);
    	return f.getAbsolutePath();
    }
    
    private class BitmapDisplayer implements Runnable{
        Bitmap bitmap;
        ImageView imageView;
        String url;
        public BitmapDisplayer(Bitmap bmp, ImageView view, String url){
        	bitmap=bmp;
        	imageView = view;
        	this.url = url;
        }
        public void run(){
           	// Runs on the UI thread, like every write to viewUrls, so the map needs no locking.
           	if(!url.equals(viewUrls.get(imageView))){
           		return;
           	}
           	// A failed load (null bitmap) leaves the view blank.
           	if(bitmap!=null){
           		imageView.setImageBitmap(bitmap);
           	}
            else
            	imageView.setImageBitmap(null);
        }
    }

    /**
     * Runs entirely on the caller's thread, including any network download.
     */
    public Bitmap getImage(Activity activity, String url) {
    	if (!url.startsWith("http"))
    		url = activity.getString(R.string.baseurl) + url;
    	
        return getBitmap(url);
    }
    
    /**
     * A cached file that fails to decode falls through to a fresh download, which overwrites it.
     */
    private Bitmap getBitmap(String url){
        String filename = Utility.hash(url);
        File f = new File(cacheDir, filename);
        Bitmap bitmap = null;

        // Is the bitmap in our cache?
        if(f.exists()){
            bitmap = BitmapFactory.decodeFile(f.getPath());
            if (bitmap != null)
            	return bitmap;
        }

        // Nope, have to download it
        try {
        	// Only spaces are escaped; other characters are passed to URL unchanged.
        	InputStream in = new URL(url.replace(" ", "%20")).openConnection().getInputStream();
        	try {
        		// decodeStream gives null for data that is not an image; writeFile then skips
        		// caching and null is returned.
        		bitmap = BitmapFactory.decodeStream(in);
        	} finally {
        		in.close();
        	}
            //save bitmap to cache
            writeFile(bitmap, f);
            return bitmap;
        } catch (Exception ex){
           ex.printStackTrace();
           return null;
        }
    }

    //Write the bitmap to the cache directory
    private void writeFile(Bitmap bmp, File f) {
        if (bmp == null)
            return;
        FileOutputStream out = null;

        try {
        	if ( !f.exists() ) {
        	    f.createNewFile();
        	}
        	out = new FileOutputStream(f);
            // Every image is cached as PNG whatever its source format; PNG ignores the quality
            // value.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally { 
            try { if (out != null ) out.close(); 
            }
            catch(Exception ex) {} 
        }
    }
    
  @Override
    public void run() {
	  // The loop never ends; an interrupt is only logged and the next request is taken.
	  while (true) {
		try {
			ImageRef imgref = queue.take();
	        Bitmap bmp = getBitmap(imgref.getUrl());
	        if(imgref.getImgView() != null){
	            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp,imgref.getImgView(),imgref.getUrl());
	            // The view must have been created with an Activity context for this cast to hold.
	            Activity a =(Activity)imgref.getImgView().getContext();
	            a.runOnUiThread(bmpDisplayer);
	        } else if (bmp != null) {
	        	bmp.recycle();
	        }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	  }
    }
 

}
