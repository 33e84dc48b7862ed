/*
 * Describes the two-seat DarkChess room. It gives GameRoom the game name, the seat count and the
 * board size, and GameRoom does all the seating, board checks and relaying.
 */
package com.DarkChess;

import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;

public class RoomCDC extends GameRoom {
	public RoomCDC(int roomNum, RoomState.roomState roomStatus, String roomContext, PlayerInfo hostPlayerInfo) {
		super(roomNum, roomStatus, roomContext, hostPlayerInfo);
	}

	@Override
	public String getGameType() {
		return "DarkChess";
	}

	@Override
	protected int getSeatCount() {
		return 2;
	}

	// 4x8 棋盤, 32 個棋子
	@Override
	protected int getBoardSize() {
		return 32;
	}
}
