/*
 * Holds one playlist entry as six public strings; toString prints groupcode first, then the rest
 * as bar-separated pairs.
 */
package com.elmetia.kab.http.item;

public class PlaylistItem {
	public String topic;
	public String contentid;
	public String size;
	public String link;
	public String groupcode;
	public String batch;

	@Override
	public String toString() {
		return "groupcode=" 
		+ groupcode
		 + "|topic=" + topic + "|contentid=" + contentid + "|size=" + size
				+ "|link=" + link + "|batch=" + batch;
	}
}
