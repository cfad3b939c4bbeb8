/*
 * Serves the inherited vowels array directly, with no copy, mapping each index through the
 * inherited getCircularIndex first.
 */
package com.elmetia.kab.edu.pinyin;

public class VowelsTable extends AbstractPinyinTable {

	
	@Override
	public String getPinyinAt(int index) {
		int circularIndex = getCircularIndex(index);
		return vowels[circularIndex];
	}

	@Override
	public String[] getAllInOrder() {
		return vowels;
	}

	@Override
	public int getAllSize() {
		return vowels.length;
	}
}
