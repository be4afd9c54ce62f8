package org.quateria.contractManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies an InputStream into an OutputStream until the input ends.
 */
public class StreamUtil extends Thread {
	private final InputStream in;
	private final OutputStream out;

	public StreamUtil(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		try {
			in.transferTo(out);
			out.flush();
		} catch (IOException e) {
			System.out.println("StreamUtil copy failed " + e.getLocalizedMessage());
		}
	}
}
