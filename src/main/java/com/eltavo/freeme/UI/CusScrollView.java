/*
 * A ScrollView that hands a touch on to normal scrolling only on a down event, or on a one-finger
 * move whose y differs from the y of the down.
 */
package com.eltavo.freeme.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CusScrollView extends ScrollView {

	private float lastTouchY=0;

	public CusScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
                
        switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY=ev.getY();
			return super.onTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			if(ev.getPointerCount()==1&&lastTouchY!=ev.getY()){
				return super.onTouchEvent(ev);
			}
		// A move with two fingers, or one back at the down y, falls through to here: ScrollView
		// still sees the event, but false is returned.
		default:
			super.onTouchEvent(ev);
			return false;
		}
        
    }

}
