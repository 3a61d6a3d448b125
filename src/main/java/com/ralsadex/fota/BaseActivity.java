/*
 * Registers every activity that extends it with the shared FotaActivityManager on creation and
 * passes it to finishActivity on destroy.
 */
package com.ralsadex.fota;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FotaActivityManager.getFotaActivityManager().addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 FotaActivityManager.getFotaActivityManager().finishActivity(this);
	}
}
