/*
 * Serializable settings holder backed by a 999-slot string array, of which only slot 1, the design
 * id, is used; it is stored as text and parsed on read.
 */
package ru.mellalix.daftchat;

import java.io.Serializable;

public class StorageData implements Serializable {
	private static final long serialVersionUID = 1000002L;

	private String[] storeData;

	// create empty array
	public void init() {
		if (null == storeData) {
			storeData = new String[999];
		}
	}

	// settings for view design
	// 0 - light
	// 1 - dark
	public void setDesignView(int desingId) {
		storeData[1] = Integer.toString(desingId);
	}
	
	public int getDesignView() {
		// A missing id defaults to "0", the light design.
		if (null == storeData[1]) {
			storeData[1] = "0";
		}
		return Integer.parseInt(storeData[1]);
	}
	
}
