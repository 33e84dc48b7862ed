/*
 * Holds the fixed DarkChess room version string and returns it when asked.
 */
package com.DarkChess;

public class RoomCDCProperty {
	private static final String RoomCDCVersion = "1.0.0";

	public String getRoomCDCVersion() {
		return RoomCDCVersion;
	}
}
