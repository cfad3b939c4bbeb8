package com.elmetia.kab.edu.pinyin;

/**
 * In every implementation, getAllSize equals the length of the array from getAllInOrder.
 */
public interface PinYinTable {
	public String getPinyinAt(int index);
	
	public String[] getAllInOrder();

	public int getAllSize();

}
