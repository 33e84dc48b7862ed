/*
 * Starts the server: binds the game socket on a free port, starts the distribution thread on the
 * port given as the first argument, then runs the game listener on the main thread. display and
 * saveToErrorLog are the logging helpers both listeners use.
 */
package com.JaltaBex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainProgram {
	public static void main(String[] args) {
		try {
			int port = 0;
			// Port 0 lets the system pick a free port, and clients that pass the version check are
			// told this port.
			ServerSocket gameServerSocket = new ServerSocket(0);
			
			if (args.length > 0) {
				port = Integer.parseInt(args[0]);

				display("######################## Local棋弈平台Server啟動 #########################");
	
				DistributeSocket distributeSocket = new DistributeSocket(port, gameServerSocket.getLocalPort());
				distributeSocket.start();
				
				GameSocketListener gameSocketListener = new GameSocketListener(distributeSocket, gameServerSocket);
				// Blocks in the accept loop, so the next message and "End" appear only after that
				// loop ends on an error.
				gameSocketListener.startListen();
				display("開始監聽..");
				
			} else {
				display("   -- program.jar <listenPort>");
				System.in.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
			saveToErrorLog(e);
		}
		display("End");
	}
	
	/**
	 * 將 Exception 記錄存到檔案 ＜程式執行目錄>\ErrorLog\<日期>_ErrorLog.txt
	 * 
	 * @param e: 引發例外的事件
	 */
	public static void saveToErrorLog(Exception e) {
		Date triggeredTime = new Date();
		String folderName = "ErrorLog";
		String fileName = "";
		String data = "";

		// Appends to one file per day; each entry holds the time, the exception, and one line per
		// stack frame.
		fileName = new SimpleDateFormat("yyyy_MM_dd").format(triggeredTime) + "_" + "ErrorLog.txt";
		data = new SimpleDateFormat("HH:mm:ss").format(triggeredTime) + ",  ";
		data += e.toString() + "\n\t";

		StackTraceElement[] ste = e.getStackTrace();
		for (int i = 0; i < ste.length; i++) {
			data += ste[i].getClassName() + "." + ste[i].getMethodName();
			data += "(Line: " + ste[i].getLineNumber() + ")\n\t";
		}
		data += "\n";

		File file = new File(folderName);
		if (!file.exists()) {
			// mkdir creates only this one folder, relative to the working directory.
			file.mkdir();
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(folderName + File.separator + fileName, true);
			os.write(data.getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	public static void display(String msg) {
		System.out.println(msg);
	}
	
	public static void DEBUG(String msg) {
		System.out.println(msg);
	}
	

}
