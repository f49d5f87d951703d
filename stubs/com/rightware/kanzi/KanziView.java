// Stand-in for the Kanzi engine's GL view: it keeps the viewport's orientation.
package com.rightware.kanzi;

import android.content.Context;
import android.view.View;

public class KanziView extends View {

	private float[] orientation;

	public KanziView(Context context) {
		super(context);
	}

	public void queueEvent(Runnable event) {
		event.run();
	}

	public void setOrientation(float w, float x, float y, float z) {
		orientation = new float[] { w, x, y, z };
	}

	public float[] getOrientation() {
		return orientation;
	}
}
