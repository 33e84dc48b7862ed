/*
 * Runs a thread that answers client version checks on its own port and, when a client passes,
 * tells it which port the game listener is on. Each accepted connection carries one framed
 * request. readData reads it, the first two bytes become the action number and the rest becomes
 * UTF-16LE text, and analysisCommand replies through sendData before the connection is closed. A
 * frame is a 4-byte little-endian length, then a 2-byte little-endian action, then the text; the
 * length counts the action and text bytes. The game listener calls close once its room leaves the
 * Waiting state, and that ends the accept loop.
 */
package com.JaltaBex;

import com.DarkChess.RoomCDCProperty;
import com.Mahjong.RoomMJProperty;
import com.PacketAndStateObjectDLL.Packet;
import com.PacketAndStateObjectDLL.StateObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class DistributeSocket extends Thread {
	private static final String ServerVersion = "5.4.3"; 

	private int listenPort;
	/**
	 * Port of the game listener, sent to clients that pass the version check.
	 */
	private int distributeport;
	
	/**
	 * Kept as a field so close can shut it from another thread while run is blocked in accept.
	 */
	private ServerSocket serverSocket;

	DistributeSocket(int listenPort, int distributeport) {
		this.listenPort = listenPort;
		this.distributeport = distributeport;
	}

	@Override
	public void run() {
		try {

			serverSocket = new ServerSocket(listenPort);

			// ### ActionNum define
			// 7 檢查版本
			// 1 分配 port
			// ####
			while (true) {
				Socket socket = serverSocket.accept();
				try {
					MainProgram.display(socket.getRemoteSocketAddress().toString() + "進入DistributeSocket");

					// read actionNum & Context
					Packet packet = new Packet(4);
					StateObject stateObject = new StateObject(socket, packet, 0);
					byte[] buffer = readData(stateObject).packet.data;

					Short actionNum = byteArrayToShort(buffer, 0);
					String context = new String(buffer, 2, buffer.length - 2, StandardCharsets.UTF_16LE);

					analysisCommand(socket, actionNum, context);
					// The socket is closed after every handled request, so each connection carries
					// exactly one request and its reply.
					socket.close();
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
		} catch (SocketException e) {
			// Closing the server socket makes a blocked accept throw SocketException, so this is
			// the normal way the loop ends.
			MainProgram.display("DistributeSocket port:" + this.listenPort + " close.");
		} catch (Exception e) {
			e.printStackTrace();
			MainProgram.saveToErrorLog(e);
		}

	}

	protected void close() throws IOException {
		serverSocket.close();
	}

	private void analysisCommand(Socket socket, Short actionNum, String context) {
		MainProgram.display("\n------------------DistributeSocket.analysisCommand------------------");
		MainProgram.display(">>  actionNum = " + actionNum + ",   " + context);
		MainProgram.display("------------------DistributeSocket.analysisCommand------------------\n");
		try {
			// Expects "clientVersion,gameName,gameVersion". With fewer fields the index throws,
			// and the catch below answers "-1" under the same action.
			if (actionNum == 7) {
				// return 格式: 0,CG,1.2.3,此版本最新的完整安裝檔網址

				boolean isPass = true;
				String[] buffer = context.split(",");
				String checkPlayerVersion = "";
				String version = "";
				final String URL = "http://203.0.113.10/";
				if (!buffer[0].equals(ServerVersion)) {
					isPass = false;
					checkPlayerVersion = "CG," + ServerVersion;
				}

				// For any game name other than these two, version stays empty, so a non-empty
				// third field fails the next check and the reply names that game with an empty
				// version.
				if (isPass && buffer[1].equals("DarkChess")) {
					RoomCDCProperty roomCDCProperty = new RoomCDCProperty();
					version = roomCDCProperty.getRoomCDCVersion();
				} else if (isPass && buffer[1].equals("Mahjong")) {
					RoomMJProperty roomMJProperty = new RoomMJProperty();
					version = roomMJProperty.getRoomMJVersion();
				}

				if (isPass && !buffer[2].equals(version)) {
					isPass = false;
					checkPlayerVersion = buffer[1] + "," + version;
				}

				// A pass sends two frames on the same connection: action 7 with "1", then action 1
				// with a host and the game listener port.
				if (isPass) {
					sendData(socket, (short) 7, String.format("%d", 1));
					sendData(socket, (short) 1, String.format("%s,%d", "127.0.0.1", distributeport));
				} else {
					// The failure reply is "0,<name>,<expected version>,<url>". The name is "CG"
					// when the server version differed, otherwise the game name.
					sendData(socket, (short) 7, String.format("%d,%s,%s", 0, checkPlayerVersion, URL));
				}
			} else {
				MainProgram.display("Unknown actionNum");
				sendData(socket, actionNum, "-1");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainProgram.saveToErrorLog(e);
			try {
				sendData(socket, actionNum, "-1");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void sendData(Socket socket, Short actionNum, String data) throws IOException {
		MainProgram.display("\n------------------DistributeSocket.SendData------------------");
		MainProgram.display("<<  actionNum = " + actionNum + ",   " + data);
		MainProgram.display("------------------DistributeSocket.SendData------------------\n");
		// send data
		byte[] action = shortToByteArray(actionNum); // Little-Endian
		// Example: data "1" becomes bytes 31 00 and action 7 becomes 07 00, so the length prefix
		// is 4 and the frame sent is 04 00 00 00 07 00 31 00.
		byte[] context = data.getBytes(StandardCharsets.UTF_16LE); // UTF-16 Little-Endian(Windows系統使用)

		byte[] byteNum = intToByteArray(action.length + context.length); // 含 context長度 + action長度
		byte[] buffer = new byte[byteNum.length + action.length + context.length];
		System.arraycopy(byteNum, 0, buffer, 0, byteNum.length);
		System.arraycopy(action, 0, buffer, byteNum.length, action.length);
		System.arraycopy(context, 0, buffer, byteNum.length + action.length, context.length);

		BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
		output.write(buffer);
		output.flush();
	}

	/**
	 * Reads one frame: first the 4-byte header into the caller's packet, then exactly the declared
	 * number of body bytes. Returns a new StateObject whose packet holds only the action number
	 * and text.
	 */
	private StateObject readData(StateObject outerStateObject) throws IOException {
		BufferedInputStream in = new BufferedInputStream(outerStateObject.socket.getInputStream());

		int length = in.read(outerStateObject.packet.data, 0, 4);
		outerStateObject.doneLength += length;

		while (outerStateObject.doneLength < outerStateObject.packet.dataLength && length > 0) {
			length = in.read(outerStateObject.packet.data, outerStateObject.doneLength,
					outerStateObject.packet.dataLength - outerStateObject.doneLength);
			outerStateObject.doneLength += length;
		}

		int readLength = byteArrayToInt(outerStateObject.packet.data, 0);
		// Rejects a header that ended early and any length below 2, because the body must hold at
		// least the action number.
		if (outerStateObject.doneLength < outerStateObject.packet.dataLength || readLength < 2) {
			throw new IOException("Invalid packet length: " + readLength);
		}

		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// The chunk is never larger than the body and never larger than 8192 bytes, however large
		// the declared length is.
		byte[] chunk = new byte[Math.min(readLength, 8192)];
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
		// Shifting and then casting keeps only the low 8 bits of each part, so negative values
		// also round-trip.
		ret[1] = (byte) (s >> 8);
		return ret;
	}

	// 獲得 i 的 byte[] 形態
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
