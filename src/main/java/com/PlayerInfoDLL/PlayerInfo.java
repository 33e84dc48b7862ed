/*
 * Pairs a player's socket with the name and ID the client sent. Rooms read from and write to this
 * socket directly.
 */
package com.PlayerInfoDLL;

import java.net.Socket;

/**
 * 玩家的連線與 Client 傳來的玩家名稱、ID
 */
public class PlayerInfo {
	public Socket socket;
	public String playerName;
	public String playerID;

	public PlayerInfo(Socket socket, String playerName, String playerID) {
		this.socket = socket;
		this.playerName = playerName;
		this.playerID = playerID;
	}
}
