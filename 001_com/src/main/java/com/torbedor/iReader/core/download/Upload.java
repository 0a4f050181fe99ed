/*
 * Uploads one file as a multipart/form-data POST through HttpRequest2. init records the file, URL
 * and form field, reads the file size and registers the request event listener. Each start builds
 * the body into buffer, then posts it with the boundary content type, and sends nothing if
 * building failed. sendMode 0 sends the whole file at once; otherwise sendMode is the chunk total,
 * and each start sends the next slice, with lastChunkSize set by the caller.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import net.jalvovia.HttpRequest2;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import app.util.StringUtil;

import java.io.UnsupportedEncodingException;

public class Upload {
	public static final String BOUNDARY = "---------------------------7dc3342271896";
	/**
	 * Byte size of every slice except the last when uploading in chunks.
	 */
	public static final int CHUNK_SIZE = 1024;
	/**
	 * Carries two more dashes than BOUNDARY because the closing delimiter is "--" plus the
	 * boundary plus "--", matching the "--" prefix added in buildRequestBody.
	 */
	public static final String BOUNDARY_END = "\r\n-----------------------------7dc3342271896--\r\n";

	public OnUploadEventListener listener;
	public HttpRequest2 httpTask;
	public byte[] buffer;

	public String url;
	public String filePath;
	public String formName;
	public boolean deleteAfterUpload;
	public int fileSize;

	public int sendMode;
	public int lastChunkSize;
	public int chunkCount; // 已读取的块数量

	private String getUploadFileName() {
		String name = FILE.getName(filePath);
		// A file with no extension is sent under its name plus ".jpg".
		if (StringUtil.isEmpty(FILE.getExt(filePath)))
			name += ".jpg";
		return name;
	}

	private void buildRequestBody() {
		buffer = null;

		StringBuilder b = new StringBuilder();
		b.append("--").append(BOUNDARY).append("\r\n");
		b.append("Content-Disposition: form-data; name=\"" + formName + "\"; filename=\"" + getUploadFileName() + "\"")
				.append("\r\n");
		b.append("Content-Type: application/octet-stream").append("\r\n").append("\r\n");

		byte[] buf;
		try {
			buf = b.toString().getBytes("UTF-8");
		} catch (Exception e) {
			LOG.E("Upload", "Encoding error 1");
			return;
		}

		// sendMode 为 0 时整个文件一次发送
		int bytesToWrite;
		// With sendMode 3 and lastChunkSize 200, the first two starts send 1024 bytes each; on the
		// third, chunkCount is 2, so 200 bytes are sent.
		if (sendMode == 0)
			bytesToWrite = fileSize;
		else if (sendMode == (chunkCount + 1))
			bytesToWrite = lastChunkSize;
		else
			bytesToWrite = CHUNK_SIZE;

		// BOUNDARY_END is pure ASCII, so its char length equals its UTF-8 byte length.
		int total = buf.length + bytesToWrite + BOUNDARY_END.length();
		buffer = new byte[total];
		System.arraycopy(buf, 0, buffer, 0, buf.length);
		int index = buf.length;

		// 读取一个块
		if (FILE.readData(filePath, chunkCount * CHUNK_SIZE, bytesToWrite, buffer, index)) {
			index += bytesToWrite;
			// chunkCount advances only after a successful read, so a failed read leaves the same
			// slice to be tried again.
			chunkCount += 1;
		} else {
			buffer = null;
			return;
		}

		try {
			buf = BOUNDARY_END.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			buffer = null; // 编码出错，标记为无效
			LOG.E("Upload", "Encoding error 2");
			return;
		}

		System.arraycopy(buf, 0, buffer, index, buf.length);
	}

	public void cancel() {
		// init must have run first, since it creates httpTask.
		httpTask.cancel();
	}

	public void init(String filePath, String serverUrl, String formName, boolean deleteAfterUpload) {
		this.url = serverUrl;
		this.filePath = filePath;
		this.formName = formName;
		this.deleteAfterUpload = deleteAfterUpload;
		fileSize = (int) FILE.getSize(filePath);

		httpTask = new HttpRequest2();
		httpTask.setEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpRequest task, int event, Object obj) {

				// buildRequestBody has already advanced chunkCount, so sendMode == chunkCount
				// means the slice just sent was the last; the file is deleted on event code 5 only
				// then, or in whole-file mode.
				if (event == 5
						&& (sendMode == 0 || sendMode == chunkCount)
						&& Upload.this.deleteAfterUpload) {
					FILE.delete(Upload.this.filePath);
				}

				if (listener != null) {
					listener.onUploadEvent(event, obj);
				}
			}
		});
	}

	public void setOnUploadEventListener(OnUploadEventListener listener) {
		this.listener = listener;
	}

	public void start() {
		String req = "" + URL.appendURLParam(url);

		// A null buffer means reading or encoding failed; start then returns without posting or
		// notifying the listener.
		buildRequestBody();
		if (buffer == null)
			return;

		String header = "multipart/form-data;boundary=" + BOUNDARY;
		httpTask.addHeader("Content-Type", header);
		httpTask.postBytesForString(req, buffer);
	}
}
