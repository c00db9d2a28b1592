/*
 * Extends the platform CalendarView to log where a touch falls relative to the selected-date bar
 * without consuming it, and paints a fixed red circle over the drawn calendar. Each constructor
 * runs inicializacion, which prepares two paints and the screen density.
 */
package com.draveto.adana;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.CalendarView;

public class MyCalendar extends CalendarView {


	public MyCalendar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inicializacion();
	}

	public MyCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inicializacion();
	}

	public MyCalendar(Context context) {
		super(context);
		inicializacion();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    // Width split into eighths; for example, an 800 px view gives daySize 100.
	    int daySize = this.getWidth() / 8;

	    Log.i("TOUCH EVENT:", ev.getX() + " " + ev.getY());

	    Drawable selectedDateBar = this.getSelectedDateVerticalBar();
	    if (selectedDateBar == null) {
	        return false; // the material calendar has no selected-date bar to compare with
	    }
	    Rect bounds = selectedDateBar.getBounds();
	    Log.i("DRAWABLE BOUNDS: ", bounds.flattenToString());

	    // A touch is "same column" when left < x < right; for example, bar bounds 300..310 with
	    // daySize 100 give the range 200..310.
	    int left = bounds.left - daySize;
	    int right = bounds.right;
	    if ((ev.getX() < right) && (ev.getX() > left)) {
	        Log.i("SAME COLUMN!", "SAME COLUMN!");
	    } else {
	        Log.i("DIFFERENT COLUMN!", "DIFFERENT COLUMN!");
	    }

	    // Always returns false, so touches still reach the child views and selection works as
	    // normal.
	    return false;
	}
	
	
	/**
	 * Set up in inicializacion; dispatchDraw uses its own paint instead.
	 */
	private Paint textPaint, fillPaint;
	private float escala;

	private void inicializacion() {

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20f);
        // Density factor from the display metrics, for example 2.0 on a 2x screen.
        escala = getResources().getDisplayMetrics().density;
       
    }


	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The circle is drawn after super.dispatchDraw, over the calendar's children, so it sits above the calendar.
		super.dispatchDraw(canvas);

		// The circle is centered at 80,80 with radius 40 in canvas pixels, so it covers x and y
		// 40..120 from the view's top-left corner.
		Paint paint = new Paint();
	    paint.setColor(Color.parseColor("#CD5C5C"));       
	    canvas.drawCircle(80             , //cx
	                      80            , //cy
	                      40              , //radius
	                      paint);
		

	}
}
