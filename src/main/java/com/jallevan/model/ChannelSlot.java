/*
 * Plain mutable holder for an enable flag, a mode, an interval and ten string entries.
 */
package com.jallevan.model;

public class ChannelSlot {
	public boolean enabled = false;
	public int mode = 0;
	public int interval = 1;
	public String[] entries = new String[10];
}
