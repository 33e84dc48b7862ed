/*
 * Runs the real server on local ports and tests it through raw sockets, using the same
 * length-prefixed frames the server uses. Before each test a free listen port is handed to
 * DistributeSocket, which binds it on its own thread, while the game port socket is opened here
 * and served by GameSocketListener. The helpers chain in order: connect retries until the port
 * answers, send writes one frame, and receive reads one frame and renders it as actionNum:text.
 * Room tests open a DarkChess room, set its 32-code board, then seat a guest so both players get
 * the start packet.
 */
package com.JaltaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 以真正的 socket 測試 DistributeSocket 與 GameSocketListener, 啟動方式與 MainProgram 相同
 */
class GameServerTest {
	/**
	 * 32 codes, the DarkChess board size, so the host's board is accepted.
	 */
	private static final String DARKCHESS_BOARD = String.join(",", Collections.nCopies(32, "1"));
	private int listenPort;
	private int gamePort;
	private DistributeSocket distributeSocket;

	@BeforeEach
	void startServer() throws Exception {
		// Opens and closes a socket on port 0 only to learn a free port, since DistributeSocket
		// binds the listen port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			listenPort = free.getLocalPort();
		}
		// Kept open and passed to the listener, so the game port is already bound when a test
		// connects.
		ServerSocket gameServerSocket = new ServerSocket(0);
		gamePort = gameServerSocket.getLocalPort();
		distributeSocket = new DistributeSocket(listenPort, gamePort);
		distributeSocket.start();
		GameSocketListener gameSocketListener = new GameSocketListener(distributeSocket, gameServerSocket);
		new Thread(gameSocketListener::startListen).start();
	}

	@Test
	void withoutArgumentPrintsUsageAndWaitsForEnter() {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			// A single newline answers main's wait for Enter, so the call returns.
			System.setIn(new ByteArrayInputStream("\n".getBytes()));
			MainProgram.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		// 伺服器執行緒 (如 開啟Port:) 可能同時輸出, 只比對 main 的兩行
		assertEquals(List.of("   -- program.jar <listenPort>", "End"),
				printed.toString().lines().filter(line -> line.startsWith("   --") || line.equals("End")).toList());
	}

	@Test
	void rightVersionsGetGamePort() throws Exception {
		for (String game : new String[] { "DarkChess,1.0.0", "Mahjong,1.0.0" }) {
			Socket client = connect(listenPort);
			// Each game, sent with the version its room class reports, is accepted with 7:1 and
			// then gets the game port.
			send(client, 7, "5.4.3," + game);
			assertEquals("7:1", receive(client));
			assertEquals("1:127.0.0.1," + gamePort, receive(client));
		}
	}

	@Test
	void versionMismatchAndUnknownActionAreRefused() throws Exception {
		String url = ",http://203.0.113.10/";
		// Each mismatch is refused with 7:0 and names the part and the version that the accepted
		// requests in rightVersionsGetGamePort send.
		assertEquals("7:0,CG,5.4.3" + url, request(listenPort, 7, "5.4.2,DarkChess,1.0.0"));
		assertEquals("7:0,DarkChess,1.0.0" + url, request(listenPort, 7, "5.4.3,DarkChess,0.9"));
		assertEquals("7:0,Mahjong,1.0.0" + url, request(listenPort, 7, "5.4.3,Mahjong,0.9"));
		// An unrecognized action number gets its own number back with -1.
		assertEquals("9:-1", request(listenPort, 9, "5.4.3,DarkChess,1.0.0"));
	}

	@Test
	void action2RepliesAndHandlesNextPacket() throws Exception {
		Socket client = connect(gamePort);
		// 兩個指令一次送出, 第二個不可遺失
		byte[] action2 = packet(2, "");
		byte[] action3 = packet(3, "Chess,name,id");
		// One write carries both frames, so the server must split them by the length field.
		client.getOutputStream().write(ByteBuffer.allocate(action2.length + action3.length).put(action2).put(action3).array());
		assertEquals("2:1", receive(client));
		assertEquals("3:0", receive(client));
	}

	@Test
	void action3OpensRoomOrRefuses() throws Exception {
		File errorLog = new File("ErrorLog", new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_ErrorLog.txt");
		long logged = errorLog.length();
		assertEquals("3:0", request(gamePort, 3, "Chess,name,id"));
		// A Mahjong context with too few fields is refused with -1 and must leave an
		// ArrayIndexOutOfBoundsException entry in today's log.
		assertEquals("3:-1", request(gamePort, 3, "Mahjong,name,id,4"));
		assertTrue(errorLog.length() > logged);
		assertTrue(Files.readString(errorLog.toPath()).contains("ArrayIndexOutOfBoundsException"));

		// 16 fields in all: game, host, ID, 12 rule fields and host text. The server accepts it
		// and replies with room number 999999.
		String mahjong = "Mahjong,host,id" + ",rule".repeat(12) + ",hostText";
		assertEquals("3:999999", request(gamePort, 3, mahjong));
	}

	@Test
	void boardOfWrongCountIsRefused() throws Exception {
		Socket host = openDarkChessRoom();
		// Four codes against the 32 the DarkChess room needs, so the board is refused with 8:0.
		send(host, 8, "0,1,2,3");
		assertTrue(receive(host).startsWith("8:0,"));
	}

	@Test
	void action8SeatsHostAndAction5LoadsRoomOfItsGame() throws Exception {
		hostDarkChessRoom();
		Socket client = connect(gamePort);
		// Asking for room 999999 as Mahjong gets 4:0 because the room is DarkChess. Loading it as
		// DarkChess returns the room info, with the host holding one of two seats.
		send(client, 5, "Mahjong,999999");
		assertEquals("4:0", receive(client));
		assertEquals("5:999999,DarkChess,Waiting,host,1,2,host", loadRoom(client));
	}

	@Test
	void lastSeatStartsGameAndClosesListenPort() throws Exception {
		Socket host = hostDarkChessRoom();
		assertEquals("7:1", request(listenPort, 7, "5.4.3,DarkChess,1.0.0"));

		Socket guest = join("guest");
		assertEquals("6:1", receive(guest));
		String start = "5:999999,DarkChess,Playing,host,2,2,host,guest," + DARKCHESS_BOARD;
		assertEquals(start, receive(host));
		assertEquals(start, receive(guest));
		// Waits up to 5 s for the distribute thread to end after the last seat is taken; after
		// that the listen port must refuse connections.
		distributeSocket.join(5000);
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", listenPort));
	}

	@Test
	void fullRoomRefusesPlayer() throws Exception {
		startDarkChessGame();
		Socket third = join("third");
		// A third player in a two-seat room gets 6:0 with the reason text from baseAddPlayer.
		assertEquals("6:0,房間已滿 (2/2)", receive(third));
	}

	@Test
	void packetsPassUnchangedBetweenPlayers() throws Exception {
		Socket[] players = startDarkChessGame();
		// Length 6, then actionNum 42, then "ab" in UTF-16LE: a 10-byte frame that must arrive
		// byte for byte in each direction.
		byte[] packet = { 6, 0, 0, 0, 42, 0, 'a', 0, 'b', 0 };
		players[0].getOutputStream().write(packet);
		assertArrayEquals(packet, new DataInputStream(players[1].getInputStream()).readNBytes(packet.length));
		players[1].getOutputStream().write(packet);
		assertArrayEquals(packet, new DataInputStream(players[0].getInputStream()).readNBytes(packet.length));
	}

	private Socket openDarkChessRoom() throws Exception {
		Socket host = connect(gamePort);
		send(host, 3, "DarkChess,host,id1");
		assertEquals("3:999999", receive(host));
		return host;
	}

	// 房主開房並設定盤面, 房主入座
	private Socket hostDarkChessRoom() throws Exception {
		Socket host = openDarkChessRoom();
		// A leading 0, then the 32 codes; the reply starts with 8:1 when the board is accepted.
		send(host, 8, "0," + DARKCHESS_BOARD);
		assertTrue(receive(host).startsWith("8:1,"));
		return host;
	}

	// 房主設定盤面後, 第二位玩家加入, 兩人都收到開始的封包
	private Socket[] startDarkChessGame() throws Exception {
		Socket host = hostDarkChessRoom();
		Socket guest = join("guest");
		// Reads in this order: the guest's 6:1 seat reply, then the start packet for the host and
		// for the guest.
		receive(guest);
		receive(host);
		receive(guest);
		return new Socket[] { host, guest };
	}

	private Socket join(String name) throws Exception {
		Socket player = connect(gamePort);
		loadRoom(player);
		// Joins room 999999 under the given name after loading it, and leaves the join reply
		// unread for the caller.
		send(player, 6, name + ",999999,id");
		return player;
	}

	private String loadRoom(Socket client) throws Exception {
		send(client, 5, "DarkChess,999999");
		// 4:1 confirms the room exists for this game; the next frame is its room info.
		assertEquals("4:1", receive(client));
		return receive(client);
	}

	private String request(int port, int actionNum, String context) throws Exception {
		Socket client = connect(port);
		send(client, actionNum, context);
		return receive(client);
	}

	// DistributeSocket 在自己的執行緒中才 bind, 連線前稍候
	private Socket connect(int port) throws Exception {
		// Up to 51 attempts, 100 ms apart (about 5 s), before the last ConnectException is
		// rethrown.
		for (int i = 0;; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				// The 5 s read timeout makes a missing reply fail the test instead of hanging it.
				socket.setSoTimeout(5000);
				return socket;
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private void send(Socket socket, int actionNum, String context) throws Exception {
		socket.getOutputStream().write(packet(actionNum, context));
	}

	private byte[] packet(int actionNum, String context) {
		byte[] message = context.getBytes(StandardCharsets.UTF_16LE);
		return ByteBuffer.allocate(6 + message.length).order(ByteOrder.LITTLE_ENDIAN).putInt(2 + message.length)
				.putShort((short) actionNum).put(message).array();
	}

	// 回傳 "actionNum:內容"
	private String receive(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// Reads the fixed 6-byte head first. The length includes the 2-byte actionNum, so the text
		// is length minus 2 bytes.
		ByteBuffer head = ByteBuffer.wrap(in.readNBytes(6)).order(ByteOrder.LITTLE_ENDIAN);
		byte[] message = in.readNBytes(head.getInt() - 2);
		// getShort follows getInt on the same buffer, so it reads bytes 4 and 5, which hold the
		// actionNum.
		return head.getShort() + ":" + new String(message, StandardCharsets.UTF_16LE);
	}
}
