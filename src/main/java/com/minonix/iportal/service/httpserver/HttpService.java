package com.minonix.iportal.service.httpserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.Socket;

public class HttpService extends Service {
	
	private IOServer server;
	
	private boolean cancel;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				while (true) {
					Log.i("HttpService", "HttpService startting.");
					// The flag is checked once per pass, so after onDestroy a sleeping thread can
					// take up to five minutes to return.
					if(cancel)return ;
					
					boolean serverOk = pingService();
					
					if(!serverOk) {
						server = new IOServer();
						server.setContext(HttpService.this);
						try {
							// start blocks in its accept loop, so this thread reaches the sleep
							// only after the server socket fails or is closed.
							server.start();
						} catch (BindException be){
							// On a BindException the port is held by something else, so nothing is
							// stopped here.
							be.printStackTrace();
						}catch (Throwable e) {
							e.printStackTrace();
							server.stop();
						}
					}
					
					try {
						Thread.sleep(5 * 60 * 1000);  //检测一次服务器
					} catch (InterruptedException e) {}
					
				}
			}
		}).start();
	}
	
	private boolean pingService() {
		boolean pingok = false;
		Socket socket = null;
		PrintWriter pw = null;
		BufferedReader reader = null;
		try {
			socket = new Socket("127.0.0.1", 3388);
			pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),"UTF-8"));
			pw.println("test://ping");
			pw.flush();
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String result = reader.readLine();
			
			// On a closed connection readLine returns null; the exception that follows is caught
			// below and counts as a failed ping.
			if (result.equals("ok")) {
				pingok= true;
				Log.d("pingService", "test ok");
			} else{
				pingok = false;
			}
		} catch (Exception e) {
			pingok = false;
		} finally {
			close(reader);
			close(pw);
			closeSocket(socket);
		}
		return pingok;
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
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("HttpService", "HttpService onDestroy.");
		cancel = true;
		if(server != null) server.stop();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i("HttpService", "HttpService onBind.");
		// Calling onCreate here starts another monitor thread on every bind.
		onCreate();
		return null;
	}
	
}
