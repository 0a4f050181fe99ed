package common;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * Texts shown in progress dialogs.
 */
public class Messages {
    public static final String LOADING = APP.getString(R.string.loading);
}
