/*
 * Accepts game connections on a socket bound elsewhere and drives a single room through setup:
 * create it, let clients load it, add players, set the board. readData reads each framed command
 * (length, action, UTF-16LE text), analysisCommand dispatches it, and sendData answers. For
 * actions 2 and 3 the handler reads the next frame on the same socket and calls itself, so one
 * connection can chain commands on the accept thread. Action 5 hands its next read to a new
 * thread. gameRoom, hostPlayerInfo and hostAddContext are shared by every connection: action 3
 * sets them, and actions 5, 6 and 8 depend on them.
 */
package com.JaltaBex;

import com.DarkChess.RoomCDC;
import com.Mahjong.RoomMJ;
import com.PacketAndStateObjectDLL.Packet;
import com.PacketAndStateObjectDLL.StateObject;
import com.PlayerInfoDLL.PlayerInfo;
import com.RoomDLL.GameRoom;
import com.RoomDLL.RoomState;

import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class GameSocketListener {
	private int portNum;
	/**
	 * Null until a successful action 3. While it is null, actions 6 and 8 throw
	 * NullPointerException, and the catch in analysisCommand answers "-1".
	 */
	private GameRoom gameRoom;
	private DistributeSocket distributeSocket;
	private ServerSocket serverSocket;
	
	/**
	 * Host from the latest action 3. Only action 8 adds it to the room.
	 */
	PlayerInfo hostPlayerInfo;
	/**
	 * Extra add-player text for the host: empty for DarkChess, the sixteenth field of the action 3
	 * text for Mahjong.
	 */
	private String hostAddContext;

	/**
	 * 
	 * @param serverSocket: 已 bind 佔住 port 號碼的 ServerSocket
	 */
	GameSocketListener(DistributeSocket distributeSocket, ServerSocket serverSocket) {
		this.distributeSocket = distributeSocket;
		this.serverSocket = serverSocket;
		
		gameRoom = null;
	}

	void startListen() {

		try {
			MainProgram.display("開啟Port:" + serverSocket.getLocalPort());


			// ### ActionNum define
			// 2 回覆並讀取下一個指令
			// 3 開啟Room
			// 5 player load
			// 6 players add into room
			// 8 setBoard
			// ####
			while (true) {

				// A successful command does not close its socket here. The socket is passed into
				// PlayerInfo or kept for the next read, and only a read failure closes it.
				Socket socket = serverSocket.accept();

				try {
					MainProgram.display(socket.getRemoteSocketAddress().toString() + "進入GameSocketListener");
					
					// read actionNum & Context
					Packet packet = new Packet(4);
					StateObject stateObject = new StateObject(socket, packet, 0);
					byte[] buffer = readData(stateObject).packet.data;

					Short actionNum = byteArrayToShort(buffer, 0);
					String context = new String(buffer, 2, buffer.length - 2, StandardCharsets.UTF_16LE);

					analysisCommand(socket, actionNum, context);
				} catch (IOException e) {
					e.printStackTrace();
					MainProgram.saveToErrorLog(e);
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} // while

		} catch (Exception e) {
			e.printStackTrace();
			MainProgram.saveToErrorLog(e);
		}

	}

	private void analysisCommand(Socket socket, Short actionNum, String context) {
		MainProgram.display("\n------------------GameSocketListener.analysisCommand------------------");
		MainProgram.display(">>  actionNum = " + actionNum + ",   " + context);
		MainProgram.display("------------------GameSocketListener.analysisCommand------------------\n");

		try {

			// Replies "1" and waits for the next command on the same socket; the call nests one
			// level deeper for each chained command.
			if (actionNum == 2) {
				try {
					sendData(socket, (short) 2, "1");

					// ----- 讀取下一個指令 --------
					Packet packet = new Packet(4);
					StateObject stateObject = new StateObject(socket, packet, 0);

					byte[] buffer = readData(stateObject).packet.data;
					analysisCommand(socket, byteArrayToShort(buffer, 0),
							new String(buffer, 2, buffer.length - 2, StandardCharsets.UTF_16LE));

				} catch (IOException e) {
					e.printStackTrace();
					MainProgram.saveToErrorLog(e);
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} else if (actionNum == 3) {
				/*
				 * Client 開新遊戲
				 * 
				 * reply room num
				 */
				gameRoom = null;
				RoomState.roomState roomStatus = RoomState.roomState.Setting;
				// Every room created here gets this same fixed number, and the client receives
				// that number.
				int roomNum = 999999;

				String[] buffer = context.split(",");

				String gameName = buffer[0];
				// Text is "gameName,f1,f2,..."; fields 1 and 2 go to PlayerInfo, and the whole
				// text, game name included, goes to the room constructor.
				hostPlayerInfo = new PlayerInfo(socket, buffer[1], buffer[2]);
				if (gameName.equals("DarkChess")) {
					hostAddContext = "";
					gameRoom = new RoomCDC(roomNum, roomStatus, context, hostPlayerInfo);

					sendData(socket, (short) 3, String.format("%d", roomNum));

					// ----- 讀取下一個指令 --------
					Packet packet = new Packet(4);
					StateObject stateObject = new StateObject(socket, packet, 0);

					byte[] buffer2 = readData(stateObject).packet.data;
					analysisCommand(socket, byteArrayToShort(buffer2, 0),
							new String(buffer2, 2, buffer2.length - 2, StandardCharsets.UTF_16LE));

				} else if (gameName.equals("Mahjong")) {
					// Needs at least 16 comma-separated fields; with fewer, the index throws and
					// the client gets "-1".
					hostAddContext = buffer[15];
					gameRoom = new RoomMJ(roomNum, roomStatus, context, hostPlayerInfo); // Room-MJ

					sendData(socket, (short) 3, String.format("%d", roomNum));

					// ----- 讀取下一個指令 --------
					Packet packet = new Packet(4);
					StateObject stateObject = new StateObject(socket, packet, 0);

					byte[] buffer2 = readData(stateObject).packet.data;
					analysisCommand(socket, byteArrayToShort(buffer2, 0),
							new String(buffer2, 2, buffer2.length - 2, StandardCharsets.UTF_16LE));
				}

				// Reached for an unrecognised game name and also after a chained command returns.
				// The "0" reply goes out only while no room exists.
				if (gameRoom == null) {
					sendData(socket, (short) 3, String.format("%d", 0));
				}
			} else if (actionNum == 5) {
				// Client 載入房間資訊
				// 回傳 action 4: 1 成功, 0 失敗

				String gameName = context.split(",")[0];
				String loadRoomNum = context.split(",")[1];
				// Text is "gameName,roomNum", and only the game type is compared with the current
				// room. Success sends two frames: action 4 "1", then action 5 with the room info.
				if (gameRoom != null && gameName.equals(gameRoom.getGameType())) {
					sendData(socket, (short) 4, String.format("%d", 1));
					sendData(socket, (short) 5, gameRoom.getRoomInfo());
				} else {
					sendData(socket, (short) 4, String.format("%d", 0)); // 加入房號 失敗
				}

				// 另開執行緒讀取下一個指令
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Packet packet = new Packet(4);
						StateObject stateObject = new StateObject(socket, packet, 0);
						byte[] buffer = null;
						try {
							buffer = readData(stateObject).packet.data;
							analysisCommand(socket, byteArrayToShort(buffer, 0),
									new String(buffer, 2, buffer.length - 2, StandardCharsets.UTF_16LE));
						} catch (IOException e) {
							e.printStackTrace();
							MainProgram.saveToErrorLog(e);
							try {
								socket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				});

				thread.start();

			} else if (actionNum == 6) {
				// player add roomNum
				@SuppressWarnings("unused")
				int roomNum = Integer.parseInt(context.split(",")[1]);
				// Text is "f0,roomNum,f2,rest...", and a non-numeric room number throws and is
				// answered with "-1". Fields 0 and 2 build the player.
				PlayerInfo playerInfo = new PlayerInfo(socket, context.split(",")[0], context.split(",")[2]);
				StringBuilder playerInformation = new StringBuilder();

				String[] buffer = context.split(",");
				context = "";
				// Fields from index 3 on are joined with no separator; for example "p,1,q,x,y"
				// passes "xy" to baseAddPlayer.
				for (int a = 3; a < buffer.length; a++) {
					context += buffer[a];
				}
				boolean isSuccess = gameRoom.baseAddPlayer(playerInfo, context, playerInformation);
				if (isSuccess) {
					sendData(socket, (short) 6, String.format("%d", 1));
				} else {
					// baseAddPlayer fills playerInformation, which is sent back only on failure,
					// after the "0,".
					sendData(socket, (short) 6, String.format("%d,%s", 0, playerInformation.toString()));
				}

				// Once the room is no longer Waiting, its thread is woken and the distribution
				// listener stops accepting, so new clients can no longer reach the version check.
				if (gameRoom.getRoomState() != RoomState.roomState.Waiting) {
					gameRoom.roomThreadNotify();
					distributeSocket.close();
				}

			} else if (actionNum == 8) {

				// context: room 玩家順位,盤面設定

				int playerIndex = Integer.parseInt(context.split(",")[0]); // room 玩家順位
				
				boolean isSuccess;
				StringBuilder log = new StringBuilder();

				// Text is "playerIndex,board". The index must parse as an integer, but only the
				// text after the first comma reaches baseRoomSetBoard.
				isSuccess = gameRoom.baseRoomSetBoard(context.substring(context.indexOf(',') + 1), log);
				if (isSuccess) {
					sendData(socket, (short) 8, String.format("%d,%s", 1, log));
				} else {
					sendData(socket, (short) 8, String.format("%d,%s", 0, log));
				}
				
				
				// 將房主加入房間
				StringBuilder addPlayerResult = new StringBuilder();
				// The host is added after the board reply, whatever the board result was, and
				// addPlayerResult is not sent to anyone.
				isSuccess = gameRoom.baseAddPlayer(hostPlayerInfo, hostAddContext, addPlayerResult);

				if (gameRoom.getRoomState() != RoomState.roomState.Waiting) {
					gameRoom.roomThreadNotify();
					distributeSocket.close();
				}
				
			} else {
				// Unknown actions get only this log line and no reply, whereas the distribution
				// listener answers "-1".
				MainProgram.display("Unknown actionNum");
			}

		} catch (Exception e) {
			e.printStackTrace();
			MainProgram.saveToErrorLog(e);
			try {
				// Any failure inside a handler is answered with "-1" under the action number that
				// caused it.
				sendData(socket, actionNum, "-1");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void sendData(Socket socket, Short actionNum, String context) throws IOException {
		MainProgram.display("\n------------------GameSocketListener.SendData------------------");
		MainProgram.display("<<  actionNum = " + actionNum + ",   " + context);
		MainProgram.display("------------------GameSocketListener.SendData------------------\n");
		
		// send data
		byte[] action = shortToByteArray(actionNum); // Little-Endian
		// Each character becomes two bytes, so the reply "999999" gives 12 text bytes and a length
		// prefix of 14.
		byte[] message = context.getBytes(StandardCharsets.UTF_16LE); // UTF-16 Little-Endian(Windows系統使用)

		byte[] byteNum = intToByteArray(action.length + message.length); // 含 context長度 + action長度
		byte[] buffer = new byte[byteNum.length + action.length + message.length];

		System.arraycopy(byteNum, 0, buffer, 0, byteNum.length);
		System.arraycopy(action, 0, buffer, byteNum.length, action.length);
		System.arraycopy(message, 0, buffer, byteNum.length + action.length, message.length);

		BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
		output.write(buffer);
		output.flush();
	}

	/**
	 * Returns a new StateObject whose packet holds exactly the declared body, action first and
	 * then text; the 4-byte header stays in the caller's packet.
	 */
	private StateObject readData(StateObject outerStateObject) throws IOException {
		// 不可另加緩衝: 每次讀取後丟棄的緩衝會吃掉下一個封包
		InputStream in = outerStateObject.socket.getInputStream();

		int length = in.read(outerStateObject.packet.data, 0, 4);
		outerStateObject.doneLength += length;

		while (outerStateObject.doneLength < outerStateObject.packet.dataLength && length > 0) {
			length = in.read(outerStateObject.packet.data, outerStateObject.doneLength,
					outerStateObject.packet.dataLength - outerStateObject.doneLength);
			outerStateObject.doneLength += length;
		}

		int readLength = byteArrayToInt(outerStateObject.packet.data, 0);
		// A header that was cut short, or a length under 2, cannot hold an action number, so it is
		// rejected before any body is read.
		if (outerStateObject.doneLength < outerStateObject.packet.dataLength || readLength < 2) {
			throw new IOException("Invalid packet length: " + readLength);
		}

		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(readLength, 8192)];
		// Loops until the whole body has arrived, since one read may return fewer bytes than asked
		// for. End of stream in mid-body fails the frame.
		while (received.size() < readLength) {
			length = in.read(chunk, 0, Math.min(chunk.length, readLength - received.size()));
			if (length <= 0) {
				throw new IOException("Connection closed before packet was complete");
			}
			received.write(chunk, 0, length);
		}

		Packet packet = new Packet(readLength);
		StateObject stateObject = new StateObject(outerStateObject.socket, packet, 1);
		System.arraycopy(received.toByteArray(), 0, stateObject.packet.data, 0, readLength);
		stateObject.doneLength += readLength;

		return stateObject;
	}

	private byte[] shortToByteArray(short s) {

		byte[] ret = new byte[2];

		// Little-Endian
		ret[0] = (byte) s;
		// Shifting and then casting keeps the low byte of each part; for example, 7 becomes 07 00.
		ret[1] = (byte) (s >> 8);
		return ret;
	}

	/**
	 * 獲得 i 的 byte[] 形態 (Little-Endian)，用於封包前 4 個 byte 的資料長度
	 */
	private byte[] intToByteArray(int i) {

		byte[] ret = new byte[4];

		// Little-Endian
		ret[0] = (byte) i;
		ret[1] = (byte) (i >> 8);
		ret[2] = (byte) (i >> 16);
		ret[3] = (byte) (i >> 24);

		return ret;
	}

	// 將 byte[] 轉換為 short, byte[] 的位置起點 index
	private short byteArrayToShort(byte[] b, int index) {

		// Little-Endian
		return (short) ((b[index + 1] << 8) & 0xFF00 | b[index] & 0xFF);
	}

	// 將 byte[] 轉換為 int start, byte[] 的位置起點 index
	private int byteArrayToInt(byte[] b, int index) {

		// Little-Endian
		return (b[index + 3] << 24) & 0xFF000000 | (b[index + 2] << 16) & 0xFF0000 | (b[index + 1] << 8) & 0xFF00
				| b[index] & 0xFF;
	}
}
