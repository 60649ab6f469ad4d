/*
 * Binds a JSON array of items to list or grid rows, applying a title, a description and an
 * optional image to each row. Which JSON keys and font styles to read, the layout, the background
 * colour and the image sizing are held in fields that the setters change. getView inflates a row
 * once, caches its child views in a ViewHolder tag, and then rebinds that holder for every
 * position it is reused for. Images go through AppsBuilderApplication, which displays the current
 * row's image and queues downloads of the images of the rows that follow.
 */
package com.aldelor;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No list is passed to ArrayAdapter because getCount and getView are overridden and read only the
 * datas array.
 */
public class AppsBuilderAdapter extends ArrayAdapter<String> {

	private JSONArray datas;
	private Activity context;
	private String titlekey;
	private String desckey;
	private String imagekey;
	private String imagesizekey;
	private String titlestyle;
	private String descstyle;
	private boolean showImage;
	private int layout;
	private boolean contactimg;
	private int bgcolor;
	/**
	 * Must match the column count of the grid that shows this adapter, because getCount pads to
	 * multiples of it.
	 */
	private int numCols;
	private int imgdefaultsize;
	private boolean imgresizable;
	private AppsBuilderApplication app;

	// Static class, this will be our UI item
	static class ViewHolder {
		/**
		 * Any of these may be null when the inflated layout lacks that id, and every use checks
		 * for that.
		 */
		public TextView title;
		public TextView description;
		public ImageView image;
	}

	public AppsBuilderAdapter(Activity context, JSONArray data, int layout) {
		// We need to call the parent constructor else have an error
		super(context, R.layout.listitem);
		// Assign the passed list&context
		this.context = context;
		this.datas = data;
		this.layout = layout;
		this.contactimg = false;
		this.titlekey = "nome";
		this.titlestyle = "cat_title";
		this.desckey = "descrizione";
		this.descstyle = "cat_desc";
		this.imagekey = "img";
		this.imagesizekey = "imgsize";
		this.showImage = true;
		this.bgcolor = 0;
		// Default column count, used only when padding the grid count.
		this.numCols = 2;
		this.imgdefaultsize = 60;
		this.imgresizable = true;
		this.app = (AppsBuilderApplication) context.getApplication();
	}

	public void setTitleKeys(String titlekey, String style) {
		this.titlekey = titlekey;
		this.titlestyle = style;
	}

	public void setDescriptionKeys(String desckey, String style) {
		this.desckey = desckey;
		this.descstyle = style;
	}

	public void setImageKey(String imgkey, boolean resizable, int defaultsize) {
		this.imgresizable = resizable;
		this.imgdefaultsize = defaultsize;
		this.imagekey = imgkey;
	}

	public void setLayout(int code) {
		layout = code;
	}

	public void setItems(JSONArray dts) {
		datas = dts;
	}

	public void setShowImage(boolean show) {
		this.showImage = show;
	}

	public void setBgColor(int color) {
		bgcolor = color;
	}

	public int getCount() {
		int l = datas.length();
		// the grid is padded to full rows
		if (layout == R.layout.griditem) {
			// With 5 items and 2 columns, ceil(2.5) gives 3 rows, so 6 cells are counted; the
			// extra cell has no item and shows only its background.
			double row = Math.ceil((double) l / numCols);
			l = (int) (numCols * row);
		}
		return l;
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Create a temporary view
		View rowView = convertView;
		
		// Inflation required if the view does not already exist
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			ViewHolder vh = new ViewHolder();  
			rowView = inflater.inflate(layout, parent, false);  
			
			vh.title = (TextView) rowView.findViewById(R.id.title);  
			// Fonts are applied only when a row is inflated, so a style set after rows exist does
			// not reach recycled rows.
			if (vh.title != null && titlestyle != null) {
				Utility.setFont(context, vh.title, titlestyle);
			}
			vh.description = (TextView) rowView.findViewById(R.id.description);
			if (vh.description != null && descstyle != null) {
				Utility.setFont(context, vh.description, descstyle);
			}
			vh.image = (ImageView) rowView.findViewById(R.id.image);
			  
			rowView.setTag(vh);  	
		} else {		
			rowView = convertView;
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// Assign the background color
		if (layout == R.layout.listitem) {
			// In list mode odd rows get bgcolor and even rows are transparent; in grid mode every
			// cell gets bgcolor; other layouts keep their own background.
			if (position % 2 == 1) {
				rowView.setBackgroundColor(bgcolor);
			} else {
				rowView.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (layout == R.layout.griditem) {
			rowView.setBackgroundColor(bgcolor);
		}
		
		// A padding cell has no item, so a reused view hides what its earlier item showed.
		if (position >= datas.length()) {
			if (holder.title != null) holder.title.setVisibility(View.INVISIBLE);
			if (holder.description != null) holder.description.setVisibility(View.INVISIBLE);
			if (holder.image != null) holder.image.setVisibility(View.INVISIBLE);
		}
		
		try {
			JSONObject elem = datas.getJSONObject(position);
			JSONObject layoutoption = elem.optJSONObject("layoutoption");
			JSONObject pageoption = elem.optJSONObject("pageoption");
			// a clickable row consumes the click, so disabled items don't react
			if (pageoption != null && pageoption.has("disabled")) {
				rowView.setClickable(true);
				rowView.setFocusable(true);
			} else {
				rowView.setClickable(false);
				rowView.setFocusable(false);
			}
			String s;
			if (holder.title != null) {
				// getString throws when the item lacks titlekey or desckey, which skips the rest
				// of this row's binding.
				s = elem.getString(titlekey);
				if (s.length() != 0 && (layoutoption == null || !layoutoption.has("hideTitle"))) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(s);
				} else {
					holder.title.setVisibility(View.GONE);
				}
			}
			if (holder.description != null) {
				s = elem.getString(desckey);
				if (s.length() != 0 && (layoutoption == null || !layoutoption.has("hideDescription"))) {
					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(s);
				} else {
					holder.description.setVisibility(View.GONE);
				}
			}
			
			String url;
			if (holder.image != null && showImage) {			
				// Clears a bitmap left by the row's previous position, so it does not show while
				// the new image loads.
				holder.image.setImageBitmap(null);
				if (imgresizable) {
					// optInt also parses numeric strings such as "60"; the value is set as a pixel
					// size for both width and height.
					int imagesize = elem.optInt(imagesizekey, imgdefaultsize);
					ViewGroup.LayoutParams l = holder.image.getLayoutParams();
					l.height = imagesize;
					l.width = imagesize;
					holder.image.setLayoutParams(l);
				}
				
				if (contactimg) {
					// In contact mode the image path is built from the item's "type" value, and
					// imagekey is ignored.
					url = "/images/default/category/"+elem.getString("type")+".png";
				} else {
					url = elem.optString(imagekey, "");
				}
				if (url.equals("")) {
					holder.image.setVisibility(View.GONE);
				} else {
					holder.image.setVisibility(View.VISIBLE);
					// Queues this item and up to 14 following ones on each bind.
					prefetch(position, 15);
					app.displayImage(url, context, holder.image);
				}
			} else if (holder.image != null) {
				holder.image.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rowView;
	}

	public void setContactImg(boolean b) {
		this.contactimg = b;
	}

	// queues the images of the next items for download
	public void prefetch(int index, int num) {
		int k = 0;
		// An item without imagekey throws inside the try, so that item is skipped and the loop
		// goes on with the next.
		for (int i = index; i < datas.length() && k < num; i++, k++) { 
			try {
				app.fetchImage(datas.getJSONObject(i).getString(imagekey), context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setNumColumns(int num) {
		numCols = num;
	}

}
