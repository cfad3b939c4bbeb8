/*
 * Plain holder of an audio entry's name, id and size strings.
 */
package com.elmetia.kab.http.item;

public class Audio {
	public String name, id, fileSize;

	@Override
	public String toString() {
		return "name=" + name + " | id=" + id + " | fileSize=" + fileSize;
	}
}
