/*
 * Names the columns of a list as string constants, from "_id" and nickname to the sharing, loss,
 * percent, last weight and BMI fields, so code can use these keys instead of literals.
 */
package com.solrodex.weightrecord;

// list columns
public class Friend { 
	public static final String _ID = "_id";	
	public static final String WHEN = "when_to_share";
	public static final String TIME = "time";
	public static final String LOSS = "loss";
	public static final String WHAT = "what";
	public static final String HOW = "how";
	public static final String PIN = "pin";
	public static final String SYNC_DATE = "sync_date";
	public static final String NICKNAME = "nickname";
	public static final String DAY= "day";
	public static final String PERCENT= "percent";
	public static final String LAST_WEIGHT = "last_weight";
	public static final String BMI= "bmi";}
