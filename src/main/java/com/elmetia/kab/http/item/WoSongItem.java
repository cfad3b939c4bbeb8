/*
 * Holds six public strings about a song, from name and singer to price and file size, all printed
 * by toString.
 */
package com.elmetia.kab.http.item;

public class WoSongItem {
	public String name, singerName, url, sid, price, fileSize;
	@Override
	public String toString() {
		return "name=" + name + " | singerName=" + singerName + " | url=" + url
				+ " | sid=" + sid + " | price=" + price + " | fileSize="
				+ fileSize;
	}
}
