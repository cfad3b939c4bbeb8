/*
 * Copies the inherited vowels array into its own array at construction, then serves entries from
 * that copy after mapping each index through the inherited getCircularIndex.
 */
package com.elmetia.kab.edu.pinyin;

public class AllPinyinTableYM extends AbstractPinyinTable {
	
	private final String[] allPinyin;
	
	public AllPinyinTableYM() {
		allPinyin = new String[vowels.length];
		
		for(int i = 0; i < vowels.length; i++)
			allPinyin[i] = vowels[i];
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
