// Stand-in for the Kanzi engine's activity: it shows a KanziView.
package com.rightware.kanzi;

import android.app.Activity;
import android.os.Bundle;

public class KanziActivity extends Activity {

	private KanziView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new KanziView(this);
		setContentView(view);
	}

	public KanziView getView() {
		return view;
	}
}
