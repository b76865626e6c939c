/*
 * Decodes a bitmap from a local file path while reporting read progress. The raw file stream is
 * wrapped in a ProgressInputStream sized by the file length, and its listener forwards whole
 * percentages through publishProgress as BitmapFactory consumes the bytes. Any exception is
 * printed and the method returns a null bitmap.
 */
package com.braronor.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTouchImageView extends UrlTouchImageView
{
	public FileTouchImageView(final Context context)
	{
		super(context);
	}

    public final class FileLoadTask extends ImageLoadTask {
    	
        @Override
        protected final Bitmap decodeFile(final String... uris) {
        	// Only the first path is used; any further arguments are ignored.
        	final String imageFile = uris[0];
            Bitmap bmp = null;
            FileInputStream inputStream = null;
        	try
        	{
        		final File file = new File(imageFile);
        		inputStream = new FileInputStream(file);
        		
        		final ProgressInputStream fins = new ProgressInputStream(inputStream, file.length());
        		
        		fins.setProgressListener(new ProgressInputStream.ProgressListener()
        		{
					
					@Override
					public final void onProgress(float progress) {
						// The fraction is scaled and truncated to a whole percent, so 0.257
						// becomes 25.
						publishProgress((int) (progress * 100));
						
					}
				});
        		
        		bmp = BitmapFactory.decodeStream(fins);
        		fins.close();

        	}
        	catch (final Exception exception)
        	{
        		exception.printStackTrace();
        	}
        	finally
        	{
        		// A failed read or decode skips the close above, so the file is closed here too.
        		if (inputStream != null)
        		{
        			try { inputStream.close(); } catch (final IOException exception) { }
        		}
        	}
        	
        	return bmp;
        }
    }
}
