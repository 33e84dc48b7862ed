package com.PacketAndStateObjectDLL;

import java.net.Socket;

/**
 * 讀取封包時的狀態: 來源 socket、存放資料的 packet 與已讀取的長度
 */
public class StateObject {
	public Socket socket;
	public Packet packet;
	public int doneLength;
	public int packetPart;

	/**
	 * @param packetPart: packet 存放的部份, 0 為 4 byte 的長度, 1 為封包內容
	 */
	public StateObject(Socket socket, Packet packet, int packetPart) {
		this.socket = socket;
		this.packet = packet;
		this.packetPart = packetPart;
		this.doneLength = 0;
	}
}
