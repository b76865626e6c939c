/*
 * Writes a bitmap to a file in a given format and quality, and logs and returns false on any I/O
 * error.
 */
package com.pelverix.android.ui.dialog;

import android.graphics.Bitmap;

import com.pelverix.android.open.NPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageSaver
{
	private ImageSaver()
	{
	}

	/**
	 * Compresses the bitmap into the file, replacing its content. It blocks, so callers run it off
	 * the UI thread. Returns false when the file could not be written.
	 */
	public static boolean save(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file)
	{
		FileOutputStream out = null;
		try
		{
			// Creates the file or truncates an existing one; a missing folder throws and the
			// method returns false.
			out = new FileOutputStream(file);
			return bitmap.compress(format, quality, out);
		}
		catch (IOException e)
		{
			NPLog.e("Failed to save the image to " + file + ": " + e);
			return false;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					// A close error is logged but does not change the result.
					out.close();
				}
				catch (IOException e)
				{
					NPLog.e("Failed to close " + file + ": " + e);
				}
			}
		}
	}
}
