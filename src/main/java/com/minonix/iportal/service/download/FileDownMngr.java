/*
 * Tracks HTTP file downloads by a caller-chosen id through one shared instance. downLoadTask
 * starts a ranged GET through SeuHttpClient and stores the RequestHandle under the id. Its
 * response handler sends progress, success and failure to every registered ProgressChange, and
 * onFinish drops the id again. stopTask cancels by id, and uploadTask stores handles made
 * elsewhere, so they also count as running and can be stopped.
 */
package com.minonix.iportal.service.download;

import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownMngr {
	
	private List<ProgressChange> listeners = new ArrayList<ProgressChange>();
	private final static FileDownMngr INSTANCE = new FileDownMngr();
	/**
	 * isDownLoading reports whether an id is a key here; an entry is added when a request starts
	 * and removed in onFinish or after a successful cancel.
	 */
	private Map<String,RequestHandle> handles = new HashMap<String,RequestHandle>();
	private FileDownMngr(){}
	public static FileDownMngr getInstance() {
		return INSTANCE;
	}
	
	public boolean isDownLoading(String id){
		return handles.containsKey(id);
	}
	
	public void addListenner(ProgressChange listenner){
		listeners.add(listenner);
	}
	
	public void removeListenner(ProgressChange listenner){
		listeners.remove(listenner);
	}
	
	public void downLoadTask(final String id,final String url,final File file,final TaskHanlder handler) {
		// A second call for an id already in flight is ignored, along with its url, file and
		// handler.
		if(!handles.containsKey(id)) {
			RangeFileAsyncHttpResponseHandler responseHandler = new RangeFileAsyncHttpResponseHandler(file){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					for(ProgressChange listenner : listeners) {
						listenner.onSuccess(id);
					}
					// Only success reaches the TaskHanlder; failures are logged and reported to
					// listeners alone.
					if(handler != null)handler.onTaskOK(id, url, file);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					try {
						JSONObject obj = new JSONObject();
						obj.put("RequestURI", getRequestURI() != null ? getRequestURI().toString() : "NULL");
						SeuLogUtil.error(SeuUtil.SUDY_TAG, obj, throwable, headers, statusCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					for(ProgressChange listenner : listeners) {
						listenner.onFailure(id);
					}
				}
				
				@Override
				public void onFinish() {
					handles.remove(id);
				}
				
				@Override
				public void onProgress(int count, int total) {
					// Progress that arrives after the id has left the map, such as after stopTask,
					// is not forwarded.
					if(isDownLoading(id)) {
						// Multiplying as a long before dividing avoids int overflow on large
						// sizes; for example, 512000 of 2048000 gives 51200000 / 2048000 = 25.
						int process = (int) (count * 100L / total);
						for(ProgressChange listenner : listeners) {
							listenner.onProgressChange(id, process);
						}
					}
				}
			};
			
			RequestHandle handle = SeuHttpClient.getClient()
			.get(url, new RequestParams() , responseHandler);
			handles.put(id, handle);
		}
	}
	
	public void uploadTask(String id,RequestHandle handle) {
		if(handles.containsKey(id)){
			handles.remove(id);
		}
		// Replaces any handle already stored under the id, so stopTask cancels only the newest
		// one.
		handles.put(id, handle);
	}
	
	public boolean stopTask(String id) {
		RequestHandle handle = handles.get(id);
		// Returns true when nothing is stored under the id; if cancel fails the entry stays, and
		// isDownLoading keeps returning true.
		boolean ok = true;
		if(handle != null) {
			ok = handle.cancel(true);
			if(ok)handles.remove(id);
		}
		return ok;
	}
	
	public interface TaskHanlder {
		void onTaskOK(String id,String url,File file);
	}
	
	public interface ProgressChange {
		void onProgressChange(String id,int process);
		
		void onFailure(String id);
			
		void onSuccess(String id);
	}
}
