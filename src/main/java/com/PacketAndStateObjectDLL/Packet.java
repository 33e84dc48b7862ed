package com.PacketAndStateObjectDLL;

/**
 * 封包的資料區塊
 */
public class Packet {
	public byte[] data;
	public int dataLength;

	/**
	 * @param dataLength: 要配置的 data 長度
	 */
	public Packet(int dataLength) {
		this.dataLength = dataLength;
		this.data = new byte[dataLength];
	}
}
