/*
 * Passes bytes to the wrapped stream and counts them. FilterOutputStream's array writes go through
 * write(int), so every byte is counted and the listener is called once per byte.
 */
package com.minonix.iportal.service.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 统计写出字节数的输出流：每写出一个字节计数加一并通知 OnDataWrite。
 */
public class CountOutputStream extends FilterOutputStream {

	private long writeCount;
	private OnDataWrite onDataWrite;

	public CountOutputStream(OutputStream out, OnDataWrite onDataWrite) {
		super(out);
		this.onDataWrite = onDataWrite;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		writeCount++;
		if (onDataWrite != null) {
			// The listener gets the stream itself; getWriteCount already includes this byte.
			onDataWrite.onWrite(this);
		}
	}

	/** 已写出的字节数 */
	public long getWriteCount() {
		return writeCount;
	}

	public interface OnDataWrite {
		void onWrite(CountOutputStream out);
	}
}
