/*
 * Base activity that registers each instance with AllActivitiesHolder in onCreate and removes it
 * in onDestroy, so finishAllAct can close every live screen.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belvaren.zscj.constants.AllActivitiesHolder;

public class MyBaseActivity extends AppCompatActivity{
		
	@Override        
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AllActivitiesHolder.addAct(this); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AllActivitiesHolder.removeAct(this); 
	}
	
}
