/*
 * Wraps a file, or one block of it, in a hand-built multipart/form-data body and posts it as raw
 * bytes through an HttpRequest2. start must run first: it stores url, path, field name and file
 * size and creates the uploader, whose listener forwards every event to uploadListener. Each
 * upload call builds the next block from blocksSent, sets the boundary header and sends it;
 * sendState 0 means the whole file goes in one body.
 */
package net.jalvovia;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

public class UploadTask {

    public String url;

    public String filePath;

    public String fieldName;

    public boolean deleteOnFinish;

    public int fileSize;

    public int lastBlockSize;

    public int sendState;

    public int blocksSent;

    public byte[] buffer;

    public HttpRequest2 uploader;

    public static final int BLOCK_SIZE = 1024;

    public static final String BOUNDARY = "---------------------------7dc3342271896";

    public static final String CLOSING_BOUNDARY = "\r\n" + "--" + BOUNDARY + "--" + "\r\n";

    public UploadListener uploadListener;


    private void buildBlock() {

        this.buffer = null;

        StringBuilder sb = new StringBuilder();
        sb.append("--").append(BOUNDARY).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + FILE.getName(filePath) + "\"\r\n");
        sb.append("Content-Type: application/octet-stream\r\n");
        sb.append("\r\n");


        byte[] header;
        try {
            header = sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            LOG.E("Upload", "Encoding error 1");
            return;
        }

        // sendState 0 sends fileSize bytes at once; otherwise the block numbered sendState gets
        // lastBlockSize and earlier ones get 1024. For example, with sendState 3 and blocksSent 2,
        // lastBlockSize bytes are read from offset 2 * 1024 = 2048.
        int blockSize = (sendState == 0 ? fileSize : ((sendState == blocksSent + 1) ? lastBlockSize : BLOCK_SIZE));

        // The boundary text is ASCII, so its UTF-8 byte count equals the char count used for
        // sizing here.
        this.buffer = new byte[blockSize + header.length + CLOSING_BOUNDARY.length()];
        System.arraycopy(header, 0, this.buffer, 0, header.length);
        int offset = header.length;

        // On a read failure buffer is left null, which makes upload return without sending
        // anything or raising any event.
        if (!FILE.readData(filePath, blocksSent * BLOCK_SIZE, blockSize, this.buffer, offset)) {
            this.buffer = null;
            return;
        }
        offset += blockSize;

        blocksSent++;

        byte[] closing;

        try {
            closing = CLOSING_BOUNDARY.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

            this.buffer = null;
            LOG.E("Upload", "Encoding error 2");
            return;

        }

        System.arraycopy(closing, 0, this.buffer, offset, closing.length);

    }

    public void cancel() {
        uploader.cancel();
    }

    public void start(String filePath, String url, String fieldName, final boolean deleteOnFinish) {

        this.url = url;
        this.filePath = filePath;
        this.fieldName = fieldName;
        this.deleteOnFinish = deleteOnFinish;

        this.fileSize = (int) FILE.getSize(filePath);

        uploader = new HttpRequest2();
        uploader.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                // 5: request finished
                if (event == 5 && (sendState == 0 || sendState == blocksSent) && UploadTask.this.deleteOnFinish) {
                    // In block mode the file is deleted only when the reply follows the last
                    // block, that is, when sendState equals blocksSent.
                    FILE.delete(UploadTask.this.filePath);
                }
                if (uploadListener != null) {
                    uploadListener.onUploadEvent(event, data);
                }
            }

        });

    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }


    public void upload() {
        String userParamsUrl = "" + URL.appendURLParam(this.url);
        buildBlock();
        if (buffer == null) {
            return;
        }
        // The Content-Type names the same BOUNDARY written into the block so the server can split
        // the parts; it stays on the uploader's headers for later blocks.
        uploader.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        uploader.postBytesForString(userParamsUrl, buffer);
    }


}
