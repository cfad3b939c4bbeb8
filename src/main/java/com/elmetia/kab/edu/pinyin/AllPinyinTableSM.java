/*
 * Copies the inherited consonants array into its own array at construction, then serves entries
 * from that copy after mapping each index through the inherited getCircularIndex.
 */
package com.elmetia.kab.edu.pinyin;

public class AllPinyinTableSM extends AbstractPinyinTable{

	private final String[] allPinyin;
	
	public AllPinyinTableSM() {
		allPinyin = new String[consonants.length];
		
		for(int i = 0; i < consonants.length; i++)
			allPinyin[i] = consonants[i];
	}

	@Override
	public String getPinyinAt(int index) {
		int circularIndex = getCircularIndex(index);
		
		return allPinyin[circularIndex];
	}

	@Override
	public String[] getAllInOrder() {
		// Returns the held array itself, so writes by a caller change this table.
		return allPinyin;
	}
	
	@Override
	public int getAllSize() {
		return allPinyin.length;
	}

}
