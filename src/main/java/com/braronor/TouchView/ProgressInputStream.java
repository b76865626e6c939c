/*
 * A pass-through InputStream that counts the bytes it delivers and, after each read that returns
 * data, reports readBytes divided by totalBytes to the listener. For example, with totalBytes
 * 2000, reads of 500 and then 1000 bytes report 0.25 and then 0.75. Nothing is reported when
 * totalBytes is 0 or below, as with an unknown content length.
 */
package com.braronor.TouchView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and reports the share of totalBytes read so far, from 0 to 1.
 */
public class ProgressInputStream extends InputStream
{
	public interface ProgressListener
	{
		void onProgress(float progress);
	}

	private final InputStream inputStream;
	private final long totalBytes;
	/**
	 * Only onRead changes this count and nothing resets it, so one instance tracks one download.
	 */
	private long readBytes = 0;
	private ProgressListener progressListener;

	public ProgressInputStream(final InputStream inputStream, final long totalBytes)
	{
		this.inputStream = inputStream;
		this.totalBytes = totalBytes;
	}

	public void setProgressListener(final ProgressListener progressListener)
	{
		this.progressListener = progressListener;
	}

	@Override
	public int read() throws IOException
	{
		final int value = inputStream.read();
		// A return of -1 marks the end of the stream and is not counted.
		if (value >= 0)
		{
			onRead(1);
		}
		return value;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int count) throws IOException
	{
		final int read = inputStream.read(buffer, offset, count);
		// A return of 0 or -1 carries no data, so it is not counted.
		if (read > 0)
		{
			onRead(read);
		}
		return read;
	}

	@Override
	public void close() throws IOException
	{
		inputStream.close();
	}

	private void onRead(final int count)
	{
		readBytes += count;
		if (progressListener != null && totalBytes > 0)
		{
			// The division is done in float; if more bytes arrive than totalBytes stated, the
			// reported share goes above 1.
			progressListener.onProgress((float) readBytes / totalBytes);
		}
	}
}
