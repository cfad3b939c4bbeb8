/*
 * Holds pid, pdes and ptype strings, which toString concatenates as text.
 */
package com.elmetia.kab.http.item;

public class PolicyItem {
	public String pid, pdes, ptype;
	@Override
	public String toString() {
		return "pid=" + pid + "pdes=" + pdes + "ptype=" + ptype;
	}
}
