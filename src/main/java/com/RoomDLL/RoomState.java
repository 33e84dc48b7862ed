package com.RoomDLL;

public class RoomState {
	/**
	 * Setting: 剛建立, Waiting: 尚有空位, Playing: 座位已滿, 遊戲開始
	 */
	public enum roomState {
		Setting, Waiting, Playing
	}
}
