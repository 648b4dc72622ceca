/*
 * Hosts a single fragment declared in the activity_single layout, looks it up by the id frag1 and
 * begins a transaction that marks it shown.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belvaren.zscj.R;

public class SingleInformation extends MyBaseActivity {
	private FragmentManager mFragmentManager;
	private Fragment mFrag1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single);
		mFragmentManager = getSupportFragmentManager();
		// findFragmentById only finds it after setContentView has inflated the layout.
		mFrag1 = mFragmentManager.findFragmentById(R.id.frag1);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.show(mFrag1);
	}
}
