package com.minonix.iportal.service.httpserver;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.ParameterMap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IOServer{
	
	private ServerSocket serverSocket;
	
	private Context context;
	
	private Executor executor = Executors.newCachedThreadPool();
	
	public void start() throws IOException {
		serverSocket = new ServerSocket();

		SocketAddress localAddr = new InetSocketAddress("127.0.0.1", 3388);
		serverSocket.bind(localAddr);
		
		while(true) {
			Socket socket = serverSocket.accept();
			Service service = new Service(socket);
			executor.execute(service);
		}
	}
	
	public void stop() {
		if(serverSocket != null){
			try {
				serverSocket.close();
			} catch (Throwable e) {}
		}
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	class Service implements Runnable {
		
		private Socket socket;
		private InputStream input;
		private OutputStream output;
		
		public Service(Socket socket) { this.socket = socket; }
		
		@Override
		public void run() {
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
				String charset = "UTF-8";
				BufferedReader in = new BufferedReader(new InputStreamReader(input, charset ));
				String line = in.readLine();
				if(line == null ||line.length() == 0) return ;
				
				// The ping is answered before any header is read, since the ping client sends just
				// the one line.
				if("test://ping".equals(line)){
					PrintWriter w = new PrintWriter(new OutputStreamWriter(output,charset));
					w.println("ok");
					w.flush();
					return;
				}
				
				// skip the request headers up to the blank line
				while (true) {
					String ext=in.readLine();
					if (ext == null || "".equals(ext)) break;
				}
				
				// params[1] is the request target; for example, "GET /open?package=a&class=a.B
				// HTTP/1.1" yields "/open?package=a&class=a.B". A first line with no space throws,
				// and the client gets no response.
				String[] params = line.split(" ", -1);
				int queryIndex = params[1].indexOf('?');
				// Without a query string nothing is launched, and the body stays jsonp(false);.
				String jsonp = "jsonp(false);";
				if(queryIndex != -1) 
				{
					String querys = params[1].substring(queryIndex + 1);
					ParameterMap map = new ParameterMap("&");
					map.parseParameters(querys);
					String packege = map.getParameterValue("package");
					String clazz = map.getParameterValue("class");
					String callback = map.getParameterValue("jsonpcallback");
					String user = map.getParameterValue("userId");
					String userName = map.getParameterValue("userName");
					
					final Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setComponent(new ComponentName(packege, clazz));
					
					// User extras are added only for a non-empty userId, which must parse as a
					// long; userName is URL-decoded as UTF-8.
					if(user != null && user.length() > 0){
						intent.putExtra("user", Long.parseLong(user));
						intent.putExtra("userName", URLDecoder.decode(userName, "UTF-8"));
						intent.putExtra("fromType","");
						intent.putExtra("fromActivity","IOServer");
					}
					
					// The reply does not wait for the launch, so true means only that the intent
					// was posted.
					AsyncUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							try {
								context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					
					if(callback == null || callback.length() == 0) {
						jsonp = "jsonp(true);";
					} else {
						jsonp = callback + "(true);";
					}
				}
				
				PrintWriter out = new PrintWriter(new OutputStreamWriter(output, charset ));
				out.append("HTTP/1.1 200 OK\r\n");
				out.append("Connection: close\r\n");
				// The length is counted from the JSONP string's bytes; for example, jsonp(true);
				// is 12 bytes.
				out.append("Content-Length: " + jsonp.getBytes().length + "\r\n");
				out.append("\r\n");
				out.append(jsonp);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(output);
				close(input);
				closeSocket(socket);
			}
		}
	}
	
	private void closeSocket(Socket s) {
		if (s != null) {
			try {
				s.close();;
			} catch (Throwable e) {
			}
		}
	}

	private void close(Closeable cloz) {
		if (cloz != null) {
			try {
				cloz.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
