package album;

import android.app.ProgressDialog;

/**
 * State of the picture picker (ActivityUploadIcon): state 0 while the album grid shows, 1 while
 * the pictures of one album show; progressDialog is the wait dialog shown while an album's
 * pictures load.
 */
public class UploadIconStatus {
    public static int state = 0;
    public static ProgressDialog progressDialog;
}
