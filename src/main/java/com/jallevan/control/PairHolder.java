/*
 * Holds two global ints that setValues overwrites together and clearValues resets to zero.
 */
package com.jallevan.control;

public class PairHolder {
	public static int first = 0;
	public static int second = 0;
	
	public static void setValues(int x,int y)
	{
		first = x;
		second = y;
	}
	
	public static void clearValues()
	{
		first = 0;
		second = 0;
	}
	
}
