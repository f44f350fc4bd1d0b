/*
 * Loads a ReadImageFile from a path, accepting either a raw image file or a zip that holds one.
 * The whole file is read into memory, then parsed directly or unpacked entry by entry until a
 * ReadImageFile with at least one image is found.
 */
package com.dorderix.garverio.util;

import android.util.Log;

import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReadImageFileUtil {

	protected static final String TAG = ReadImageFileUtil.class.getSimpleName();

	protected static ReadImageFile readFromBytes(byte[] bf, String filename) throws Exception {
		ReadImageFile readImageFile = new ReadImageFile(bf);
		readImageFile.Filename = filename;
		// An empty image list counts as failure, so the caller can fall back to trying the data as
		// a zip.
		if (readImageFile.getListImageInfo().size() == 0) {
			throw new Exception("没找到镜像");
		}
		return readImageFile;
	}

	public static ReadImageFile readReadImageFile(String filePath) throws Exception {
		try {
			File file = new File(filePath);
			byte[] data;
			try (InputStream in = new FileInputStream(file)) {
				data = Utils.ReadAllBytes(in);
			}
			// The extension check is case-insensitive, so ".ZIP" also unpacks.
			if (file.getName().toLowerCase().endsWith(".zip")) {
				return unzip(data);
			} else {
				try {
					return readFromBytes(data, file.getName());
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					Log.d(TAG, "retry_zip");
					try {
						return unzip(data);
					} catch (Exception ex) {
						Log.e(TAG, e.getMessage(), e);
						throw e;
					}
				}
			}
		} catch (Exception e1) {
			Log.e(TAG, e1.getMessage(), e1);
			throw e1;
		}
	}

	/**
	 * Returns the first entry that parses with at least one image, named after the entry, or null
	 * if none do. Each entry is buffered whole in memory, and an exception while parsing any entry
	 * ends the search instead of moving on.
	 */
	public static ReadImageFile unzip(byte[] data) throws Exception {
		int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new ByteArrayInputStream(data));
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String filename = ze.getName();
				Log.i(TAG, "fileName="+filename);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int count;
				while ((count = zis.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, count);
				}
				byteArrayOutputStream.close();
				try {
					ReadImageFile readImageFile = new ReadImageFile(byteArrayOutputStream.toByteArray());
					//必须关闭Entry
					if(readImageFile != null && readImageFile.getListImageInfo().size() > 0) {
						readImageFile.Filename = filename;
						return readImageFile;
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(),ex);
					throw ex;
				} finally {
					// Runs even after the return above, advancing the stream before the outer
					// finally closes it.
					if (zis != null) {
						zis.closeEntry();
						ze = zis.getNextEntry();
					}
				}
			}
			if (zis != null) {
				zis.closeEntry();
				zis.close();
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("文件解压失败:" + e.getMessage());
		} finally {
			if (zis != null) {
				zis.close();
			}
		}
	}

}
