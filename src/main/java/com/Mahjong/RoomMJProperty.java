/*
 * Holds the fixed Mahjong room version string and returns it when asked.
 */
package com.Mahjong;

public class RoomMJProperty {
	private static final String RoomMJVersion = "1.0.0";

	public String getRoomMJVersion() {
		return RoomMJVersion;
	}
}
