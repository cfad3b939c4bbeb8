/*
 * Pairs a name with a url string; toString prints both, bar-separated.
 */
package com.elmetia.kab.http.item;

public class SubCategory {
	public String name, url;
	
	@Override
	public String toString() {
		return "name=" + name + " | url=" + url;
	}
}
