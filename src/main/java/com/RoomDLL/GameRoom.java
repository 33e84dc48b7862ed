/*
 * Room logic shared by every game: subclasses supply the name, seat count and board size, and this
 * class seats players, checks the host's board and runs the game. The constructor starts a room
 * thread that waits on the room's monitor until seating marks the room Playing. baseAddPlayer does
 * not wake that thread, so callers must call roomThreadNotify after seating a player. Once woken,
 * the thread sends each seated player one action-5 start packet, then gives each player a relay
 * thread that forwards their frames unchanged to the others.
 */
package com.RoomDLL;

import com.JaltaBex.MainProgram;
import com.PlayerInfoDLL.PlayerInfo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 各遊戲共用的房間: 座位、盤面與房間執行緒。座位數與盤面數量由各遊戲的房間決定
 */
public abstract class GameRoom {
	private int roomNum;
	private RoomState.roomState roomStatus;
	private String roomContext; // 開房時 (action 3) 的內容
	private PlayerInfo hostPlayerInfo;
	/**
	 * Empty until the host's board passes baseRoomSetBoard; the start packet appends it as is.
	 */
	private String board = "";

	// 依座位順序
	private List<PlayerInfo> players = new ArrayList<>();
	/**
	 * Kept parallel to players: index i holds the context brought in by the player at seat i.
	 */
	private List<String> playerContexts = new ArrayList<>();

	public GameRoom(int roomNum, RoomState.roomState roomStatus, String roomContext, PlayerInfo hostPlayerInfo) {
		this.roomNum = roomNum;
		this.roomStatus = roomStatus;
		this.roomContext = roomContext;
		this.hostPlayerInfo = hostPlayerInfo;

		new Thread(this::runRoom).start();
	}

	public abstract String getGameType();

	protected abstract int getSeatCount();

	protected abstract int getBoardSize();

	public synchronized RoomState.roomState getRoomState() {
		return roomStatus;
	}

	/**
	 * @return 房號,遊戲,狀態,房主名稱,已入座人數,座位數,依座位順序的玩家名稱
	 */
	public synchronized String getRoomInfo() {
		StringBuilder info = new StringBuilder();
		// Example: a DarkChess room with only the host seated gives
		// 999999,DarkChess,Waiting,host,1,2,host, followed by one name per seated player.
		info.append(String.format("%d,%s,%s,%s,%d,%d", roomNum, getGameType(), roomStatus,
				hostPlayerInfo.playerName, players.size(), getSeatCount()));
		for (PlayerInfo player : players) {
			info.append(",").append(player.playerName);
		}
		return info.toString();
	}

	/**
	 * 玩家入座
	 * 
	 * @param context: 玩家帶入的內容
	 * @param result:  失敗時寫入原因
	 * @return 是否入座
	 */
	public synchronized boolean baseAddPlayer(PlayerInfo playerInfo, String context, StringBuilder result) {
		if (players.size() >= getSeatCount()) {
			result.append(String.format("房間已滿 (%d/%d)", players.size(), getSeatCount()));
			return false;
		}
		players.add(playerInfo);
		playerContexts.add(context);
		// The state stays Waiting while seats remain. The add that fills the last seat (the second
		// of two, or the fourth of four) switches it to Playing, but the room thread only sees
		// this after roomThreadNotify.
		roomStatus = players.size() < getSeatCount() ? RoomState.roomState.Waiting : RoomState.roomState.Playing;
		return true;
	}

	/**
	 * 房主設定盤面, 以逗號分隔的代碼, 只檢查數量
	 * 
	 * @param log: 寫入設定結果
	 */
	public synchronized boolean baseRoomSetBoard(String board, StringBuilder log) {
		// Limit -1 keeps trailing empty fields, so "a,b," counts 3. "0,1,2,3" counts 4 and is
		// refused by a 32-code room.
		int count = board.split(",", -1).length;
		if (count != getBoardSize()) {
			log.append(String.format("盤面數量錯誤: %d, 應為 %d", count, getBoardSize()));
			return false;
		}
		this.board = board;
		log.append(String.format("盤面設定完成: %d", count));
		return true;
	}

	/**
	 * 喚醒房間執行緒, 房間為 Playing 時遊戲開始
	 */
	public synchronized void roomThreadNotify() {
		notifyAll();
	}

	private void runRoom() {
		List<PlayerInfo> seated;
		byte[] startPacket;
		try {
			synchronized (this) {
				// Rechecks the state after each wake, because notifyAll also fires while the room
				// is not yet full.
				while (roomStatus != RoomState.roomState.Playing) {
					wait();
				}
				// Copies the seating under the lock, so the relay threads share a fixed list even
				// if players changes later.
				seated = new ArrayList<>(players);
				// Built inside the lock, so the room info and board match the moment the game
				// started.
				startPacket = toPacket((short) 5, getRoomInfo() + "," + board);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			MainProgram.saveToErrorLog(e);
			return;
		}
		MainProgram.display("Room " + roomNum + " 遊戲開始");

		for (PlayerInfo player : seated) {
			sendTo(player, startPacket);
		}
		// 轉送每位玩家的封包給房間其他玩家
		for (PlayerInfo player : seated) {
			// One thread per player, so each player's socket is read on its own.
			new Thread(() -> relay(player, seated)).start();
		}
	}

	private void relay(PlayerInfo from, List<PlayerInfo> seated) {
		try {
			DataInputStream in = new DataInputStream(from.socket.getInputStream());
			while (true) {
				// Each frame is a 4-byte little-endian length followed by that many bytes. For
				// example, head 06 00 00 00 means 6 more bytes, which makes a 10-byte frame.
				byte[] head = new byte[4];
				in.readFully(head);
				int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
				// Copies the head into the front of the full frame, so the frame is forwarded byte
				// for byte instead of rebuilt.
				byte[] packet = Arrays.copyOf(head, 4 + length);
				in.readFully(packet, 4, length);

				for (PlayerInfo to : seated) {
					if (to != from) {
						sendTo(to, packet);
					}
				}
			}
		} catch (EOFException e) {
			// End of stream from this player ends only its own relay thread; the other players'
			// threads keep running.
			MainProgram.display(from.playerName + " 離開 Room " + roomNum);
		} catch (Exception e) {
			e.printStackTrace();
			MainProgram.saveToErrorLog(e);
		}
	}

	private void sendTo(PlayerInfo to, byte[] packet) {
		try {
			// Locks on the receiving socket, so frames sent to one player from different relay
			// threads never interleave.
			synchronized (to.socket) {
				OutputStream output = to.socket.getOutputStream();
				output.write(packet);
				output.flush();
			}
		} catch (IOException e) {
			// A failed write is logged and dropped, so the remaining players in the loop still get
			// the packet.
			e.printStackTrace();
			MainProgram.saveToErrorLog(e);
		}
	}

	// 4 byte 長度 + 2 byte actionNum + UTF-16LE 內容 (Little-Endian)
	private byte[] toPacket(short actionNum, String context) {
		// The length field counts the 2-byte actionNum plus the text. For example, "ab" is 4 bytes
		// in UTF-16LE, which gives length 6 and a 10-byte packet.
		byte[] message = context.getBytes(StandardCharsets.UTF_16LE);
		return ByteBuffer.allocate(6 + message.length).order(ByteOrder.LITTLE_ENDIAN).putInt(2 + message.length)
				.putShort(actionNum).put(message).array();
	}
}
