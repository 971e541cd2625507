/*
 * Runs one HTTP server on Urls.HTTPPORT that serves the bundled www/cordova.js asset and answers
 * any other request with an empty 200. startServer creates the single instance and its accept
 * thread, and each connection is handled by a Service on AsyncUtil's pool. If the server socket
 * fails, run waits three seconds and reopens it. This repeats until stop sets isClose and closes
 * the socket, which also breaks a blocked accept.
 */
package com.minonix.iportal.service.httpserver;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleServer implements Runnable {
	private boolean isClose;
	private ServerSocket serverSocket ;
	private static SimpleServer INSTANCE ;
	/**
	 * Holds the asset bytes after getBytes first reads them; later requests reuse the same array.
	 */
	private byte[] jsFile;
	
	public static void startServer() {
		if (INSTANCE == null) {
			INSTANCE = new SimpleServer();
			new Thread(INSTANCE).start();
		}
	}
	
	public static void stopServer() {
		if(INSTANCE != null){
			INSTANCE.stop();
			INSTANCE = null;
		}
	}
	
	@Override
	public void run() {
		while (!isClose) {
			try {
				// A fresh ServerSocket on each outer pass lets binding be retried after a failure.
				serverSocket = new ServerSocket(Urls.HTTPPORT);
				while (!isClose) {
					Socket socket = serverSocket.accept();
					AsyncUtil.execute(new Service(socket));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				closeSocket();
			}
			
			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {}
		}
	}
	
	private class Service implements Runnable{
		private Socket socket ;
		private OutputStream output;
		private InputStream input;
		
		public Service(Socket socket){
			this.socket = socket;
		}
		
		@Override
		public void run() {
			try {
				// The three-second read timeout frees the pool thread from a client that sends
				// nothing; the timeout is caught and logged in doService.
				socket.setSoTimeout(3000);
				input = socket.getInputStream();
				output = socket.getOutputStream();
				doService();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}
		
		void doService() {
			try {
				String charset = "UTF-8";
				BufferedReader in = new BufferedReader(new InputStreamReader(input, charset ));
				String line = in.readLine();
				if(line == null||line.length() == 0) return ;
				// skip the request headers up to the blank line
				while (true) {
					String ext=in.readLine();
					if (ext == null || "".equals(ext)) break;
				}
				
				// The match is on the exact request line, so any other method or path, a query
				// string, or HTTP/1.0 gets the empty response.
				if("GET /www/cordova.js HTTP/1.1".equals(line)) {
					PrintWriter out = new PrintWriter(new OutputStreamWriter(output, charset ),true);
					out.append("HTTP/1.1 200 OK\r\n");
					out.append("Connection: close\r\n");
					byte[] byts = getBytes();
					out.append("Content-Length: " + byts.length + "\r\n");
					out.append("\r\n");
					// The headers are flushed as UTF-8 text first, then the file bytes go straight
					// to the raw stream so they are not re-encoded.
					out.flush();
					output.write(byts);
				} else {
					PrintWriter out = new PrintWriter(new OutputStreamWriter(output, charset ),true);
					out.append("HTTP/1.1 200 OK\r\n");
					out.append("Connection: close\r\n");
					out.append("Content-Length: 0\r\n");
					out.append("\r\n");
					out.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		void close(){
			if(input != null) {
				try {input.close();} catch (Throwable e) {}
			}
			
			if(output != null) {
				try {output.close();} catch (Throwable e) {}
			}
			
			if(socket != null){
				try { socket.close(); } catch (Throwable e) {}
			}
		}
	}
	
	private SimpleServer(){}
	
	public void stop() {
		isClose = true;
		closeSocket();
	}
	
	private void closeSocket(){
		if(serverSocket != null){
			try {
				serverSocket.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the whole asset through a 1 KB buffer into a memory stream that starts at 10 KB, then
	 * caches the result; an IOException propagates to doService, which logs it.
	 */
	public byte[] getBytes() throws IOException {
		if(jsFile != null) return jsFile;
		
		InputStream input = null;
		try {
			input = new BufferedInputStream( SeuMobileUtil.getContext().getAssets().open("www/cordova.js"));
			ByteArrayOutputStream output = new ByteArrayOutputStream(10240);
			byte[] bts = new byte[1024];
			int len ;
			while ((len = input.read(bts)) != -1) {
				output.write(bts, 0, len);
			}
			
			jsFile = output.toByteArray();
			return jsFile;
		}finally{
			if(input != null)
				try { input.close(); } catch (IOException e) {e.printStackTrace();}
		}
	}
}
