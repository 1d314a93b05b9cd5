/*
 * Turns a blocking source stream into one whose reads never wait: a background thread started in
 * the constructor copies bytes one at a time into a queue holding up to 20000 bytes. Read calls
 * return -1 when the queue is momentarily empty and throw IOException once the source has ended or
 * failed and the queue is drained. close stops the copy loop and closes the source.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class QueuedInputStream extends InputStream {
	ArrayBlockingQueue<Byte> buffer=new ArrayBlockingQueue<Byte>(20000);
	boolean closed;
	volatile boolean finished;
	InputStream source;
	Thread readerThread;
	public QueuedInputStream(InputStream stream){
		source = stream;
		readerThread = new Thread(){
			public void run() {
				while (!closed){
					try {
						int b = source.read();
						if ( b == -1){
							// End of stream and read errors both set finished, which turns an
							// empty queue into an exception for readers.
							closed = true;
							finished = true;
						}
						else 
							// waits while the queue is full, until the consumer drains it or the stream closes
							while (!closed && !buffer.offer((byte) b, 100, TimeUnit.MILLISECONDS));
					} catch (IOException | InterruptedException e) {
						closed = true;
						finished = true;
					}
				}
			};
		};
		readerThread.start();
	}
	public int available() throws IOException{
		// Once the source ends or fails and the queued bytes are read, every call throws.
		if (finished && buffer.isEmpty())
			throw new IOException();
		return buffer.size();
	}
	
	public void close() throws IOException{
		closed = true;
		source.close();
	}
	/**
	 * Here -1 means no byte is queued yet, not end of stream; the end is reported by the exception
	 * above.
	 */
	public int read() throws IOException{
		if (finished && buffer.isEmpty())
			throw new IOException();
		if (buffer.size() <= 0)
			return -1;
		else
			return buffer.poll() & 0xFF;
	}
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (finished && this.buffer.isEmpty())
			throw new IOException();
		if (this.buffer.size() <= 0)
			return -1;
		else{
			// Copies only what is queued: with length 10 and 4 bytes waiting, it copies 4 and
			// returns 4.
			int len = Math.min(length, this.buffer.size());
			for( int i = 0; i< len; i++)
				buffer[offset + i] = this.buffer.poll();
			return len;
		}
	}
}
