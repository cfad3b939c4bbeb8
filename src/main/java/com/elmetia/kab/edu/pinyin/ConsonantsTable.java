/*
 * Serves the inherited consonants array directly, with no copy, mapping each index through the
 * inherited getCircularIndex first.
 */
package com.elmetia.kab.edu.pinyin;

public class ConsonantsTable extends AbstractPinyinTable{

	@Override
	public String getPinyinAt(int index) {
		int circularIndex = getCircularIndex(index);
		
		return consonants[circularIndex];
	}

	@Override
	public String[] getAllInOrder() {
		return consonants;
	}

	@Override
	public int getAllSize() {
		return consonants.length;
	}

}
