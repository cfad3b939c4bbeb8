/*
 * Holds one download list entry as seven public strings; toString joins them all as name=value
 * pairs separated by vertical bars.
 */
package com.elmetia.kab.http.item;

public class DownloadListItem {
	public String topic;
	public String contentid;
	public String size;
	public String link;
	public String groupcode;
	public String filename;
	public String batch;

	@Override
	public String toString() {
		return "topic=" + topic + "|contentid=" + contentid + "|size=" + size
				+ "|link=" + link + "|groupcode=" + groupcode + "|filename="
				+ filename + "|batch=" + batch;
	}
}
