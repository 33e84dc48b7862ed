/*
 * Describes the four-seat Mahjong room. It gives GameRoom the game name, the seat count and the
 * board size, so a host's board must list 144 comma-separated codes before GameRoom accepts it.
 */
package com.Mahjong;

import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;

public class RoomMJ extends GameRoom {
	public RoomMJ(int roomNum, RoomState.roomState roomStatus, String roomContext, PlayerInfo hostPlayerInfo) {
		super(roomNum, roomStatus, roomContext, hostPlayerInfo);
	}

	@Override
	public String getGameType() {
		return "Mahjong";
	}

	@Override
	protected int getSeatCount() {
		return 4;
	}

	// 牌牆 144 張
	@Override
	protected int getBoardSize() {
		return 144;
	}
}
