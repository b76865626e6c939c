/*
 * Copies a prebuilt native library for the device's CPU ABI from the app's raw resources into its
 * private files directory, and gives out that copy's absolute path. getNativeLibPath matches
 * Build.CPU_ABI against AbiType to pick the resource, reads it whole through readRawResource and
 * writes it under a fixed file name. A failed copy yields null.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.os.Build;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class NativeLibLoader {

	/**
	 * Example: on an armeabi-v7a device, the first call writes R.raw.libnativetestarmeabiv7a to
	 * npa_native_lib.so and returns null; a later call finds the file and returns its path without
	 * looking at the ABI.
	 */
	public static String getNativeLibPath(Context application) {
		File libFile = new File(application.getFilesDir(), "npa_native_lib.so");
		// An existing file is returned as it is, with no check against the current ABI or
		// resource.
		if (!libFile.exists()) {
			try {
				String abi = Build.CPU_ABI;
				NPLog.d("Device abi (Application binary interface) - " + " " + abi);
				int resourceId = 0;
				// An ABI with no AbiType entry (arm64-v8a, x86_64) makes fromAbi throw
				// IllegalArgumentException: there is no library for it, so the path is null.
				switch (AbiType.fromAbi(abi)) {
				case ARMABI_V7A:
					resourceId = R.raw.libnativetestarmeabiv7a;
					break;
				case ARMABI:
					resourceId = R.raw.libnativetestarmeabi;
					break;
				case X86:
					resourceId = R.raw.libnativetestx86;
					break;
				case MIPS:
					resourceId = R.raw.libnativetestmips;
					break;
				}
				byte[] libSoByteArray = readRawResource(resourceId, application);
				// Null means the resource read failed; nothing is written, so a later call tries
				// the copy again.
				if (libSoByteArray == null) {
					return null;
				}
				FileOutputStream fos = new FileOutputStream(libFile);
				try {
					fos.write(libSoByteArray);
				} finally {
					fos.close();
				}
				// The path is only returned once the library already exists
				return null;
			} catch (FileNotFoundException e) {
				NPLog.e("Native Framework Loader failed - Could not create the file with error: " + e.toString());
				return null;
			} catch (IOException e) {
				NPLog.e("Native Framework Loader failed - Could not create the file with error: " + e.toString());
				return null;
			} catch (IllegalArgumentException e) {
				NPLog.i("Native Framework Loader - no native library for this abi");
				return null;
			}
		}
		return libFile.getAbsolutePath();
	}

	/**
	 * Reads the whole raw resource into memory in 4 KB chunks, returning the bytes, or null after
	 * logging if a read fails. The input stream is closed on both paths, and an error while
	 * closing it is ignored.
	 */
	private static byte[] readRawResource(int resourceId, Context application) {
		InputStream inputStream = application.getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int buffersize = 1024 * 4;
        byte[] buffer = new byte[buffersize];

        int len = 0;
        try {
			while ((len = inputStream.read(buffer, 0, buffersize)) != -1) {
			    byteBuffer.write(buffer, 0, len);
			}
			byteBuffer.flush();
			byte[] byteArray = byteBuffer.toByteArray();
			byteBuffer.close();
			return byteArray;
		} catch (IOException e) {
			NPLog.e("Failed during native load copy resource, exeption - " + e.getMessage());
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	private enum AbiType {
		ARMABI_V7A("armeabi-v7a"),
		ARMABI("armeabi"),
		X86("x86"),
		MIPS("mips");

	    private String abiLabel;

	    private AbiType(String abiLabel) {
	        this.abiLabel = abiLabel;
	    }

	    @Override
	    public final String toString() {
	    	return this.abiLabel;
	    }

	    /**
	     * Labels match case-insensitively, so "ARMEABI" gives ARMABI; an unknown label throws
	     * instead of returning null.
	     */
	    public static AbiType fromAbi(String abiLabel) {
	        for (AbiType abi : values()) {
	            if (abi.abiLabel.equalsIgnoreCase(abiLabel)) {
	                return abi;
	            }
	        }
	        throw new IllegalArgumentException();
	    }
	}
}
