package com.jallevan.model;

public class ChannelSlot {
	public boolean ready = false;
	public int index = 0;
	public int capacity = 1;
	public String[] slots = new String[10];
}
