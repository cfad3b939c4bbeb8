/*
 * Wraps a single song name string, printed by toString as songname=value.
 */
package com.elmetia.kab.http.item;

public class SongItem {
	public String songname;
	
	@Override
	public String toString() {
		return "songname=" + songname;
	}
}
