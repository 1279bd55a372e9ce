/*
 * Computes page positions for a tabular report from the page size, margins, row spacing, and
 * per-column widths and justification, all given in page units. Every getter multiplies by a scale
 * chosen from the distance units and truncates to int. The resulting y grows upward from the page
 * bottom, so a box's top is larger than its bottom. The title, subtitle, heading row, units row
 * and divider sit at fixed offsets below the top margin, and data row n lies n row spacings below
 * the divider.
 */
package com.solrodex.weightrecord;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

public class ReportLayout {
	public static final int JUSTIFICATION_LEFT = 0;
	public static final int JUSTIFICATION_CENTER = 1;
	public static final int JUSTIFICATION_RIGHT = 2;
	
	private double mPageWidth;
	private double mPageHeight;
	private double mMarginLeft;
	private double mMarginRight;
	private double mMarginTop;
	private double mMarginBottom;
	private double mRowSpacing;
	private int mNumColumns;
	private int mDistanceUnits;
	private double[] mColumnWidth;
	private int[] mColumnJustification;
	private String[] mColumnHeadings;
	private final Context mCtx;
	
	/**
	 * Scale from page units to output coordinates: 72 per inch for imperial units, 2.8346 per
	 * millimetre for metric; any other unit code keeps 72.
	 */
	private double mDPI=72;
	
	//offsets on the page, in page units
	private double mTitleOffset=.250;
	private double mSubTitleOffset=.5;
	private double mHeadingOffset=.75;
	private double mUnitsOffset=.875;
	/**
	 * Also the top of the content box and the line from which data rows are counted downward.
	 */
	private double mDividerOffset=.89;
	private double mTotalsOffset=.2;
	
	
	
	public String getHeading(int column)
	{
		return mColumnHeadings[column];
	}
	
	public ReportLayout(Context ctx, double pageWidth, double pageHeight, double marginLeft, double marginRight, double marginTop, double marginBottom, double rowSpacing, 
			int numColumns, double[] columnWidth, int distanceUnits, int[] columnJustification, String[] columnHeadings) 
	{
		mCtx = ctx;
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
		mMarginLeft = marginLeft;
		mMarginRight = marginRight;
		mMarginTop = marginTop;
		mMarginBottom = marginBottom;
		mRowSpacing = rowSpacing;
		mNumColumns = numColumns;
		mDistanceUnits = distanceUnits;
		mColumnWidth = columnWidth;
		
		if(distanceUnits == 0) // Imperial
			mDPI = 72;
		else if(distanceUnits == 1) // metric
			mDPI = 2.8346;
		
		mColumnJustification = columnJustification;
		mColumnHeadings = columnHeadings;
	}
	
	public int getWidth(){
		// Truncates the product: an 8.5-inch imperial page gives 8.5 * 72 = 612.
		return (int) (mPageWidth * mDPI);
	}
	
	public int getHeight(){
		return (int) (mPageHeight * mDPI);
	}
	
	/**
	 * Frame inside the four margins; top is measured up from the page bottom, so it is the larger
	 * y.
	 */
	public Rect getBox()
	{
		Rect box = new Rect();
		box.bottom = (int) (mMarginBottom * mDPI);
		box.top = (int) ((mPageHeight-mMarginTop) * mDPI);
		box.left = (int) (mMarginLeft * mDPI);
		box.right = (int) ((mPageWidth-mMarginRight)*mDPI);
		
		return box;
	}
	
	public Rect getContentBox()
	{
		Rect box = new Rect();
		box.bottom = (int) (mMarginBottom * mDPI);
		box.top = (int) ((mPageHeight-mMarginTop - mDividerOffset) * mDPI);
		box.left = (int) (mMarginLeft * mDPI);
		box.right = (int) ((mPageWidth-mMarginRight)*mDPI);
		
		return box;
	}
	
	public Point getDividerLine()
	{
		Point pos = new Point();
		pos.x = (int) (mMarginLeft  * mDPI);
		pos.y = (int) ((mPageHeight - mMarginTop - mDividerOffset) * mDPI);
		return pos;
	}
	
	public Point getTitlePosition(){
		Point pos = new Point();
		pos.x = (int) (mMarginLeft  * mDPI);
		pos.y = (int) ((mPageHeight - mMarginTop - mTitleOffset) * mDPI);
		return pos;
	}
	
	public Point getSubTitlePosition(){		
		Point pos = new Point();
		pos.x = (int) (mMarginLeft  * mDPI);
		pos.y = (int) ((mPageHeight - mMarginTop - mSubTitleOffset) * mDPI);		
		return pos;
	}
	
	/**
	 * Same horizontal placement as getPosition, on the heading row mHeadingOffset below the top
	 * margin; wordWidth is in page units.
	 */
	public Point getHeadingPosition(int col, double wordWidth){
		Point pos = new Point();
		double x;
		
		x = 0; // starting point for column number col
		
		if(col > 1){
			for(int i=col-2; i>-1; i--)
			{
				x += mColumnWidth[i];
			}
		}
		
		
		double justification=0;
		if(mColumnJustification[col-1] == JUSTIFICATION_LEFT){
			justification = 0;
		} else if(mColumnJustification[col-1] == JUSTIFICATION_CENTER){
			justification = (mColumnWidth[col-1] / 2) - (wordWidth / 2);
		} else if(mColumnJustification[col-1] == JUSTIFICATION_RIGHT){
			justification = mColumnWidth[col-1] - wordWidth;
		}
		
		
		pos.x = (int) ((mMarginLeft + x + justification) * mDPI);
		pos.y = (int) ((mPageHeight-mMarginTop - mHeadingOffset) * mDPI );
		return pos;
	}
	
	/**
	 * Same horizontal placement as getPosition, on the units row just above the divider.
	 */
	public Point getUnitPosition(int col, double wordWidth){
		Point pos = new Point();
		double x;
		
		x = 0; // starting point for column number col
		
		if(col > 1){
			for(int i=col-2; i>-1; i--)
			{
				x += mColumnWidth[i];
			}
		}
		
		
		double justification=0;
		if(mColumnJustification[col-1] == JUSTIFICATION_LEFT){
			justification = 0;
		} else if(mColumnJustification[col-1] == JUSTIFICATION_CENTER){
			justification = (mColumnWidth[col-1] / 2) - (wordWidth / 2);
		} else if(mColumnJustification[col-1] == JUSTIFICATION_RIGHT){
			justification = mColumnWidth[col-1] - wordWidth;
		}
		
		
		pos.x = (int) ((mMarginLeft + x + justification) * mDPI);
		pos.y = (int) ((mPageHeight-mMarginTop - mUnitsOffset) * mDPI );
		return pos;
	}
	
	public int getCol()
	{
		return mNumColumns;
	}
	
	
	public Point getPosition(int col, int line, double wordWidth)
	{
		Point pos = new Point();
		double x;
						
		x = 0; // starting point for column number col
		
		if(col > 1){
			for(int i=col-2; i>-1; i--)
			{
				x += mColumnWidth[i];
			}
		}
		
		
		double justification=0;
		if(mColumnJustification[col-1] == JUSTIFICATION_LEFT){
			justification = 0;
		} else if(mColumnJustification[col-1] == JUSTIFICATION_CENTER){
			justification = (mColumnWidth[col-1] / 2) - (wordWidth / 2);
		} else if(mColumnJustification[col-1] == JUSTIFICATION_RIGHT){
			justification = mColumnWidth[col-1] - wordWidth;
		}
		
		
		pos.x = (int) ((mMarginLeft + x + justification ) * mDPI);
		pos.y = (int) ((mPageHeight-mMarginTop - mDividerOffset - (line*mRowSpacing)) * mDPI);
		
		return pos;
	}
}
