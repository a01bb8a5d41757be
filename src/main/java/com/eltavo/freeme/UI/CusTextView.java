package com.eltavo.freeme.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.eltavo.freeme.ResourceIds;

/**
 * TextView that also draws sampleText as stroked outlines, wrapped to the view width.
 */
public class CusTextView extends TextView {
	
	private float strokeWidth;
	private float strokeMiter;
	private float textSize;
	private int strokeColor;
	private String sampleText="德是滴是滴撒的撒分工会尽快阿德是滴是滴撒的撒的";
	private Paint paint;

	public CusTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint=new Paint();
		initAttributes(attrs, context);
	}

	public CusTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint=new Paint();
        initAttributes(attrs, context);
    }
 
    private void initAttributes(AttributeSet attrs, Context context) {
    	Log.i("CusTextView", "init===============");
         TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.AttrIds.attrIds);
         
         // Indexes refer to positions in ResourceIds.AttrIds.attrIds: 0 color, 1 size, 2 width, 3
         // miter.
         textSize=a.getDimension(1, 20f);
         strokeColor=a.getColor(0, 0x990000ff);
         strokeWidth=a.getDimension(2, 0.2f);
         strokeMiter=a.getDimension(3, 2f);
         a.recycle();
         paint.setAntiAlias(true);
         paint.setTextSize(textSize);
         paint.setColor(strokeColor);
         paint.setStrokeWidth(strokeWidth);
         paint.setStrokeMiter(strokeMiter);
         // STROKE draws glyph outlines rather than filled text.
         paint.setStyle(Paint.Style.STROKE);
         
     }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
 
    @Override
    public void setTextSize(float textSize) {
    	// Keeps the paint size in step with the TextView size. postInvalidate may be called from
    	// any thread.
    	super.setTextSize(textSize);
    	// TextView takes the size in sp; the paint is given the pixels it came to.
    	this.textSize=getTextSize();
    	paint.setTextSize(this.textSize);
    	postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	Log.i("CusTextView", "onDraw=================");
     	Paint.FontMetrics metrics=paint.getFontMetrics();
     	float textHeight=metrics.descent-metrics.ascent;
     	float currentHeight=textHeight;
     	
     	
     	//文本内容
     	String text=sampleText;
     	int count=text.length();
     	// A 15px margin is kept on the right.
     	float maxLineWidth=getWidth()-15;
     	float strWidth=paint.measureText(text);
     	String[] str=null;
     	if(strWidth<=maxLineWidth){
     		str=new String[]{text};
     	}else{
     		// A line holds at least one character, so there are at most count lines. The wrap can
     		// need more than the width ratio (strWidth 500 over maxLineWidth 185 gives 3), as a
     		// line seldom ends exactly at the edge.
     		int last=0;
     		str=new String[count];
     		int j=0;
     		int i=1;
     		// split the text into lines that fit the view width
     		while(last<count){
     			// The character that overflows starts the next line, unless it is alone on its line.
     			if(paint.measureText(text, last, i)>maxLineWidth && i-1>last){
     				str[j++]=(String) text.subSequence(last, i-1);
         			last=i-1;
         		}
     			if(i==count){
     				str[j]=(String) text.subSequence(last, i);
     				break;
     			}
     			i++;
     		}
     	}
 		
 		for(String str2:str){
 			if(str2==null){
 				break;
 			}
 			// The first baseline sits at textHeight. Each later one moves down by leading +
 			// textHeight.
 			canvas.drawText(str2, 0, currentHeight, paint);
 			currentHeight=currentHeight+metrics.leading+textHeight;
 		}
    }
    
}
