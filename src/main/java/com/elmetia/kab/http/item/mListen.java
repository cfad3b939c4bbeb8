/*
 * Holds name, id, actor, creation date and file size strings, concatenated by toString.
 */
package com.elmetia.kab.http.item;

public class mListen {
	public String name, id, actor, createDate, fileSize;
	@Override
	public String toString() {
		return "name="+name+" | id="+id+"actor="+actor+" | createDate="+createDate+"fileSize="+fileSize;
	}
}
