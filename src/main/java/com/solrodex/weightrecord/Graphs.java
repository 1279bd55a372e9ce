/*
 * Draws a weight-over-time chart onto an Android Canvas from static state. createGraph must run
 * first: it stores the titles, tick counts, weight records, goal start and target and the unit
 * factor, and sets Created, without which drawGraph paints only the gradient background. drawGraph
 * then draws axes, legend and tick labels, scales each record into a plot box and draws a goal
 * line from the start point to the target. It passes both polylines in screen coordinates to
 * CalcIntersection. The crossings that CalcIntersection leaves in mIntersectsx and mIntersectsy
 * split the area between the two lines into polygons filled red or blue.
 */
package com.solrodex.weightrecord;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.format.DateFormat;

public class Graphs
{
	private static String mTitle;
	private static int  mnXticks;
	private static int mnYticks;
	private static int mColor;
	private static int mColorPoints;
	private static int MarginX;
	private static WtDbAdapter mDbHelper;
	private static Cursor c;

	private static double[][] TempArrayX;
	private static String[] TempArrayY;

	private static long[] ArrayX;
	private static double[] ArrayY;

	private static String[] PointsX;
	private static String[] PointsY;

	
	
	private static float xOrigin;
	private static float yOrigin;
	private static float X;
	private static float Y;
	private static float X2;
	private static float Y2;
	private static float xSize;
	private static float ySize;
	
	
	private static int PrevPointX;
	private static int PrevPointY;
	
	private static int mIterator;
	private static int mLengthX;
	private static int mLengthX2;
	private static String xTitle;
	private static String yTitle;




	private static final int SCREEN_XMARGIN = 50;
	private static final int SCREEN_YMARGIN = 20;
	private static final int Margin = 10;
	private static int mMinVal;
	private static int mMaxVal;

	private static float MarginY;
	private static int mLengthY;
	private static int mPage;

	private static Canvas mCanvas;

	private static int[] ValuesDis;

	private static int[] IntTempArrayX;
	private static int[] IntTempArrayY;

	/**
	 * Filled by CalcIntersection with one entry per record: entry i holds the crossing of data
	 * segment i with the goal line, or 0 and 0 when there is none, so the last entry is always 0.
	 */
	private static float[] mIntersectsx;
	private static float[] mIntersectsy;
	
	private static int mNumOfLines;
	
	/**
	 * Indexed by the line number i in drawGraph, so mNumOfLines must stay at five or below.
	 */
	private static final int[] Colors = new int[]{Color.BLUE, Color.GREEN, Color.GRAY, Color.CYAN, Color.MAGENTA};
	/**
	 * Set only by createGraph; drawGraph draws nothing past the background until it is true.
	 */
	private static boolean Created = false;
	private static Weight[] mwtArray;
	private static long mtargetDate;
	/**
	 * m_weightunitsconv multiplies every record, start and target weight before scaling and
	 * labeling, so all values on the chart are in the units named by m_weightUnitsShort.
	 */
	private static double mtargetWeight, mstartWeight, m_weightunitsconv = 0;
	private static long mstartDate;
	private static String m_weightUnitsShort;
	/**
	 * Vertical padding inside the plot band, in pixels, used by every value-to-y mapping in
	 * drawGraph.
	 */
	private static float graphTopMargin = 20, graphBotMargin = 20;

	/**
	 * Lowest record weight, before unit conversion. It starts from 100000, so an empty array, or
	 * one whose weights are all at or above that, returns 100000.
	 */
	public static double getMinWt(Weight[] wtArray)
	{
		double MinVal = 100000;
		
		for (int i = 0; i < wtArray.length; i++)
		{
			double TempVal = wtArray[i].getWeight();
			if(TempVal < MinVal) MinVal = TempVal;
		}
		
		return MinVal;
	}

	/**
	 * Highest weight; it starts from 0, so an empty array returns 0.
	 */
	public static double getMaxWt(Weight[] wtArray)
	{
		double MaxVal = 0;
		
		for (int i = 0; i < wtArray.length; i++)
		{
			double TempVal = wtArray[i].getWeight();
			if(TempVal>MaxVal) MaxVal = TempVal;
		}
		
		return MaxVal;
	}

	/**
	 * Earliest record date; an empty array returns 10000000000000000.
	 */
	public static long getMinTime(Weight[] wtArray)
	{
		long MinVal = 10000000000000000L;
		
		for (int i = 0; i < wtArray.length; i++)
		{
			long TempVal = wtArray[i].getDate();
			if(TempVal < MinVal) MinVal = TempVal;
		}
		
		return MinVal;
	}

	/**
	 * Latest record date; an empty array returns 0.
	 */
	public static long getMaxTime(Weight[] wtArray)
	{
		long MaxVal = 0;
		
		for (int i = 0; i < wtArray.length; i++)
		{
			long TempVal = wtArray[i].getDate();
			if(TempVal>MaxVal) MaxVal = TempVal;
		}
		
		return MaxVal;
	}
	
	
	/**
	 * True only when the point lies strictly inside the box spanned by the two ends. Equal ends on
	 * an axis leave that range empty, so a point on a horizontal or vertical segment fails, as
	 * does a point exactly at an end.
	 */
	private static boolean Between(float ptx, float pty, float startx, float starty, float endx, float endy) 
	{
	    float minx = Math.min(startx, endx);
	    float maxx = Math.max(startx, endx);
	    float miny = Math.min(starty, endy);
	    float maxy = Math.max(starty, endy);
	    return ptx > minx && ptx < maxx && pty > miny && pty < maxy;
	}

	/**
	 * Intersects each data segment (PathA) with the goal polyline (PathB). Each segment gets a
	 * slope and an intercept b = y - x*slope, and a crossing is x = (bB - bA)/(slopeA - slopeB).
	 * Example: data (0,0)-(10,10) has slope 1 and b 0; goal (0,10)-(10,0) has slope -1 and b 10; x
	 * = 10/2 = 5 and y = 5, which lies inside the data segment and is kept.
	 */
	private static void CalcIntersection(float[] PathAx, float[] PathAy, float[] PathBx, float[] PathBy)
	{
		int lenA = PathAx.length;
		int lenB = PathBx.length;
		
		
		float[] mPathAInter = new float[lenA];
		float[] mPathBInter = new float[lenB];
		float[] mBSlope = new float[lenB];
		// PathBy[2] is read here, so PathB needs at least three points; the loop below recomputes
		// both slopes.
		mBSlope[0] = (PathBy[1]-PathBy[0])/(PathBx[1]-PathBx[0]);
		mBSlope[1] = (PathBy[2]-PathBy[1])/(PathBx[2]-PathBx[1]);
		
		float[] mASlope = new float[lenA];
		mIntersectsx = new float[lenA];
		mIntersectsy = new float[lenA];

		for(int i=0; i<lenB; i++)
		{
			if(i!=0) 
			{
				mBSlope[i-1] = (PathBy[i]-PathBy[i-1])/(PathBx[i]-PathBx[i-1]);
				mPathBInter[i-1] = PathBy[i]-PathBx[i]*mBSlope[i-1];
			}
		}
		for(int i=0; i<lenA; i++)
		{
			if(i!=0) 
			{
				mASlope[i-1] = (PathAy[i]-PathAy[i-1])/(PathAx[i]-PathAx[i-1]);
				mPathAInter[i-1] = PathAy[i]-PathAx[i]*mASlope[i-1];
			}
		}

		
		// Each data segment is tested against one goal segment only, chosen by its starting x:
		// past the bend at PathBx[1] it uses the second, else the first. Parallel or degenerate
		// segments give an infinite or NaN float quotient; Between then returns false and the
		// entry is zeroed, as is any crossing outside the data segment.
		for(int i=0; i<lenA-1;i++)
		{
			if(PathAx[i]> PathBx[1]) mIntersectsx[i] = (mPathBInter[1]-mPathAInter[i])/(mASlope[i]-mBSlope[1]);
			else mIntersectsx[i] = (mPathBInter[0]-mPathAInter[i])/(mASlope[i]-mBSlope[0]);
			mIntersectsy[i] = mASlope[i]*mIntersectsx[i]+mPathAInter[i];
			if(!Between(mIntersectsx[i], mIntersectsy[i], PathAx[i], PathAy[i], PathAx[i+1], PathAy[i+1]))
			{
				mIntersectsx[i] = 0;
				mIntersectsy[i] = 0;
			}
		}
	}

	/**
	 * Stores every input in static fields for drawGraph and marks the graph as created; it draws
	 * nothing. Record dates later go to DateFormat.format, which reads them as epoch milliseconds.
	 */
	public static void createGraph(String title, int nXticks, int nYticks, int colorbase, int colorpoint, String xLabel, String yLabel, Weight[] wtArray, long targetDate, double targetWeight, long startDate, double startWeight, String units, double unitsconv) 
	{
        mTitle = title;
        mnXticks = nXticks;
        mnYticks = nYticks;
        mColor = colorbase;
        mColorPoints = colorpoint;
        mNumOfLines = 1;
        xTitle = xLabel;
        yTitle = yLabel;
        mwtArray = wtArray;
        mtargetDate = targetDate;
        mtargetWeight = targetWeight;
        mstartDate = startDate;
        mstartWeight = startWeight;
        m_weightUnitsShort = units;
        m_weightunitsconv = unitsconv;
        
		MarginX = 60;

		mPage = 1;
		
		Created = true;
	}
	
	

	/**
	 * The plot box spans x from 50 to xsize - 50 and y from 40 to ysize - 120.
	 */
	public static void drawGraph(float xsize, float ysize, int backcolor, Canvas canvas, int mPage) 
	{
		xSize = xsize;
		ySize = ysize;
		mCanvas = canvas;
		
		Paint paint = new Paint();
		Paint shaderpaint = new Paint();
		
		Path path = new Path();
		Path goalPath = new Path();
		
		
		int colorFrom = Color.WHITE;
		int colorTo = Color.parseColor("#B5BDFF");
		// A vertical gradient from white at the top to light blue at ysize covers the whole canvas
		// before anything else is drawn.
		Shader shader = new LinearGradient(0, 0, 0, ysize, colorFrom, colorTo, Shader.TileMode.CLAMP);
		shaderpaint.setShader(shader);
		canvas.drawPaint(shaderpaint);
		
        int redfillColor = Color.argb(100, 255, 0, 0);
        int bluefillColor = Color.argb(100, 0, 0, 255);
        

		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		
		
	if (Created)   
	{                                                                                         //Method : Axes                                                                                  
		xOrigin = 50;                //x origin                                                                  
		yOrigin = ySize - 120;                //y origin                                                                  
		X = 50;      //x end                                                                     
		Y = 40;   //y end                                                                         
		X2 = xSize - 50; //2nd x end                                                                 
		Y2 = ySize - 120;  
		
		
		
		paint.setStrokeWidth(1.5f);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.BLACK);

		// Both axes overshoot their ends, by 4 pixels upward and 8 pixels rightward.
		canvas.drawLine(xOrigin, yOrigin, X, Y-4, paint);
		canvas.drawLine(xOrigin, yOrigin, X2+8, Y2, paint);
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(18);
		paint.setStrokeWidth(1);
		canvas.drawText(xTitle, (xOrigin + X2)/2, yOrigin + 30, paint);
		canvas.drawText(yTitle, xOrigin - 40, Y - 12, paint);
		
		paint.setTextSize(14);
		canvas.drawText("("+m_weightUnitsShort+")", xOrigin - 40, Y, paint);
		
			
		// The legend sits at two thirds of the x axis height: with ysize 800, Y2 is 680 and the
		// legend title lands at y 453. Its swatches use the same translucent colors as the fills
		// below.
		float legendX = xOrigin + 40, legendY = Y2 * 2/3F, boxWidth = 40, boxHt = 20, rowSpace = 7, marginSpace = 4;

		paint.setColor(Color.BLACK);
		paint.setTextSize(18);
		canvas.drawText("Legend", legendX, legendY, paint);
		paint.setTextSize(16);
		canvas.drawText("Above Goal", legendX+boxWidth+marginSpace, legendY+rowSpace+boxHt, paint);
		canvas.drawText("Below Goal", legendX+boxWidth+marginSpace, legendY+2*rowSpace+2*boxHt, paint);

		paint.setColor(redfillColor);
		canvas.drawRect(legendX, legendY+rowSpace, legendX+boxWidth, legendY+rowSpace+boxHt, paint);

		paint.setColor(bluefillColor);
		canvas.drawRect(legendX, legendY+2*rowSpace+boxHt, legendX+boxWidth, legendY+2*rowSpace+2*boxHt, paint);

		

	    paint.setTextSize(12);
	    paint.setStrokeWidth(2);
	    
		
			
		// createGraph sets mNumOfLines to 1, so this runs once, and each pass reads the same
		// mwtArray.
		for (int i = 0; i < mNumOfLines; i++) 
		{
			//Calculate Max and Min of x and y                              
			double MaxVal = getMaxWt(mwtArray)*m_weightunitsconv;
			double MinVal = getMinWt(mwtArray)*m_weightunitsconv;
			
			long MaxDate = getMaxTime(mwtArray);
			long MinDate = getMinTime(mwtArray);

			double TargetwtAtMaxDate;
			
			// Goal weight at the last record date: the target itself if that date is past the
			// target date, else a linear interpolation from start to target. Example: start 100 at
			// time 0, target 90 at time 10 and last record at 4 give 100 - 10*4/10 = 96, then
			// times the unit factor.
			if(MaxDate > mtargetDate) TargetwtAtMaxDate = mtargetWeight*m_weightunitsconv; 
			else TargetwtAtMaxDate = (mstartWeight -(mstartWeight - mtargetWeight)*(MaxDate-mstartDate)/(mtargetDate-mstartDate))*m_weightunitsconv;
			if(TargetwtAtMaxDate < MinVal) MinVal = TargetwtAtMaxDate;
			if(TargetwtAtMaxDate > MaxVal) MaxVal = TargetwtAtMaxDate;
			// The goal line starts at the start weight, so the range holds it too.
			if(mstartWeight*m_weightunitsconv > MaxVal) MaxVal = mstartWeight*m_weightunitsconv;
			if(mstartWeight*m_weightunitsconv < MinVal) MinVal = mstartWeight*m_weightunitsconv;
		    
		    //Calculate length of ticks along x axis
		
			
			float tickAbove = 5;
			float tickBelow = 5;
						
			paint.setStrokeWidth(1);
			
			paint.setColor(Color.BLUE);
			long dateRange = MaxDate - MinDate;
			
			// Long division drops the remainder, so the last tick can fall short of the axis end:
			// a range of 10 with 3 ticks gives an increment of 3 and a last tick at 9/10 of the
			// width. mnXticks must not be 0, since long division by zero throws
			// ArithmeticException.
			long dateIncrement = dateRange / mnXticks;
			
			for(int k = 0; k <= mnXticks; k++)                                        
			{
			    float xTickPos = xOrigin + (float)(k*dateIncrement)/(MaxDate-MinDate) * Math.abs(X2-xOrigin);
			    canvas.drawLine(xTickPos,Y2 + tickBelow,xTickPos,Y2 - tickAbove,paint);
			    
			    
			    CharSequence inFormat = WeightGraph.m_datePref;
			    canvas.drawText((String) DateFormat.format(inFormat, k*dateIncrement + MinDate), xTickPos, yOrigin + 15, paint);
			    
			}
	    		
			
	
			double valRange = MaxVal - MinVal;	
			double valIncrement = valRange/mnYticks;
			
			// Values map linearly onto the band from yOrigin - 20 up to Y + 20. With ysize 800 it
			// runs from 660 to 60; for MinVal 70, MaxVal 80 and 5 ticks the labels go 70.0 to 80.0
			// in steps of 2, placed 120 pixels apart. A zero range puts every tick at the band's
			// bottom.
			for(int k=0; k <= mnYticks; k++)	    
			{
				float yTickPos = 0;
				if (valRange != 0) yTickPos = yOrigin - graphBotMargin - 
						((float)(k*valIncrement)/(float)(MaxVal - MinVal)) * 
						Math.abs(Y2 - graphBotMargin - (Y + graphTopMargin));
				else yTickPos = yOrigin - graphBotMargin;
				canvas.drawLine(xOrigin-tickBelow, yTickPos, xOrigin + tickAbove, yTickPos, paint);
				
				
				// Labels start at x 12; subtracting a third of the negative ascent moves each
				// label down to sit near its tick.
				canvas.drawText(String.format("%.1f", k*valIncrement + MinVal), xOrigin - 50 + 12, yTickPos - paint.ascent()/3, paint);
			}
			
			

			
			paint.setColor(Color.DKGRAY);
			
			float[] PathBx = new float[3];
			float[] PathBy = new float[3];
			
		
			// The goal ends use the same value and date mappings as the records, so both polylines
			// share coordinates for the crossing test.
			float startY = yOrigin - graphBotMargin - 
					(float)(mstartWeight*m_weightunitsconv -MinVal)/(float)(MaxVal - MinVal)* 
					Math.abs(Y2 - graphBotMargin - (Y + graphTopMargin));

			float startX = xOrigin + (float)(mstartDate-MinDate)/(MaxDate-MinDate) * Math.abs(X2-xOrigin);
			
			float stopY = yOrigin - graphBotMargin - 
					(float)(TargetwtAtMaxDate -MinVal)/(float)(MaxVal - MinVal)* 
					Math.abs(Y2 - graphBotMargin - (Y + graphTopMargin));

			float stopX;
			
			// The goal line ends at the target date when that falls before the last record, and is
			// then held level to X2; otherwise it ends at X2 at the interpolated weight.
			if (mtargetDate < MaxDate)
					stopX = xOrigin + (float)(mtargetDate-MinDate)/(MaxDate-MinDate) * Math.abs(X2-xOrigin);
			else stopX = xOrigin + (float)(MaxDate-MinDate)/(MaxDate-MinDate) * Math.abs(X2-xOrigin);
			
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			goalPath.moveTo(startX, startY);
			goalPath.lineTo(stopX, stopY);

			if(mtargetDate < MaxDate)
			{
				canvas.drawLine(stopX, stopY, X2, stopY, paint);
				goalPath.lineTo(X2, stopY);
			}

			// The label starts (xOrigin + X2)/2 pixels along goalPath and is offset 20 pixels from
			// it.
			canvas.drawTextOnPath("Goal Line", goalPath, (xOrigin + X2)/2, 20, paint);
			
			

			// Without a level part, PathB's last two points both sit at X2, so every data segment,
			// starting at or before X2, is tested against the first goal segment.
			PathBx[0] = startX;
			PathBy[0] = startY;
			PathBx[1] = stopX;
			PathBy[1] = stopY;
			PathBx[2] = X2;
			PathBy[2] = stopY;

			float[] PathAx = new float[mwtArray.length];
			float[] PathAy = new float[mwtArray.length];
			
			for (int v = 0; v<mwtArray.length; v++)   //change color for each line  
			{					
				// Colors[0] is blue for the single line.
				paint.setColor(Colors[i]);				
	
				float mValPos = yOrigin - graphBotMargin - (float)(mwtArray[v].getWeight()*m_weightunitsconv-MinVal)/(float)(MaxVal - MinVal)* Math.abs(Y2 - graphBotMargin - (Y + graphTopMargin));
				                    
				float mDatePos = xOrigin + (float)(mwtArray[v].getDate() - MinDate)/(MaxDate-MinDate)* Math.abs(X2-xOrigin);
				
				PathAx[v] = mDatePos;
				PathAy[v] = mValPos;
	
				if (v != 0)
				{
					paint.setStrokeWidth(1.5f);
					canvas.drawLine(PrevPointX, PrevPointY, mDatePos, mValPos, paint);   //draw line to previous point
					path.lineTo(mDatePos, mValPos);
				} 
		
				else
				{
					path.moveTo(mDatePos, mValPos);
				}
					
					canvas.drawCircle(mDatePos, mValPos, 3, paint);
					paint.setStrokeWidth(1);
					canvas.drawText(String.format("%.1f", mwtArray[v].getWeight()*m_weightunitsconv), 5+mDatePos, mValPos-5, paint);
				
					// The point is kept truncated to whole pixels as the start of the next
					// segment.
					PrevPointX = (int) mDatePos;
					PrevPointY = (int) mValPos;
			}
			
			CalcIntersection(PathAx, PathAy, PathBx, PathBy);
			
			
			Path temppath = new Path();
				

			int len = mIntersectsx.length;
			
			
			// len equals the record count, so the fill is skipped when there are none. A real
			// crossing lies strictly between two record x positions, all at or right of xOrigin =
			// 50, so a 0 entry cannot be a genuine crossing.
			if (len > 0)
			{
				temppath.moveTo(PathAx[0], PathAy[0]);
				// A fill polygon is built along the data points. At each recorded crossing it is
				// closed against the goal line, filled red when the data lies above the line on
				// screen and blue when below, and a new polygon is started at the crossing. A zero
				// entry means no crossing. A crossing on the first segment is handled like the others.
				for (int j=0; j<len; j++)
				{
					if (j != 0 || mIntersectsx[j] != 0)
					{
						if(mIntersectsx[j] == 0)
						{				
							temppath.lineTo(PathAx[j], PathAy[j]);
						}
						else
						{
							temppath.lineTo(PathAx[j], PathAy[j]);
							
							temppath.lineTo(mIntersectsx[j], mIntersectsy[j]);
							// The bend is added when the crossing lies past it, so the closing
							// edge follows the goal line through its bend.
							if(mIntersectsx[j] > PathBx[1])
								temppath.lineTo(PathBx[1], PathBy[1]);
							temppath.close();
							// Screen y grows downward, so a point j with a smaller y than the
							// crossing lies above it: y 100 against a crossing at 150 gives red,
							// which the legend calls Above Goal.
							if(PathAy[j]<mIntersectsy[j])
								paint.setColor(redfillColor);
							else paint.setColor(bluefillColor);
	
							canvas.drawPath(temppath, paint);
							// rewind clears the contour so the next piece starts at this crossing,
							// which lies on the goal line.
							temppath.rewind();
							temppath.moveTo(mIntersectsx[j], mIntersectsy[j]);
						}
					}
					
					else
					{
						temppath.moveTo(PathAx[j], PathAy[j]);
					}
				}
						
				// The last piece runs from the last crossing, or the first record, through the
				// last record and then back to the goal: with a level part it goes to the goal's
				// end at X2, adding the bend when the last record lies above the bend's height;
				// without one it goes to the bend, which then sits at X2.
				if(PathBx[2] > PathBx[1])
				{
					temppath.lineTo(PathBx[2], PathBy[2]);
					if(PathAy[len-1]<PathBy[1])
						temppath.lineTo(PathBx[1], PathBy[1]);
				}
				else
					temppath.lineTo(PathBx[1], PathBy[1]);
				
				temppath.close();
				// The last piece's color compares the last record with the bend's height, the
				// height of the level part.
				if(PathAy[len-1]<PathBy[1])
					paint.setColor(redfillColor);
				else paint.setColor(bluefillColor);
				canvas.drawPath(temppath, paint);

			}
			
		}
	

		
	    
		}
			
	}

}
