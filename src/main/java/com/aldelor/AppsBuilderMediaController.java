/*
 * Media controller whose hide() only calls the standard implementation.
 */
package com.aldelor;

import android.content.Context;
import android.widget.MediaController;

public class AppsBuilderMediaController extends MediaController {

	public AppsBuilderMediaController(Context context) {
		super(context);
	}
	
	@Override
    public void hide(){
		super.hide();
	}

}
