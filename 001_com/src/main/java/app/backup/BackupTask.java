package app.backup;

import com.torbedor.iReader.core.download.OnUploadEventListener;
import com.torbedor.iReader.core.download.Upload;

public class BackupTask extends Upload {

	public BackupListener listener5;

	public void setListener(BackupListener listener) {
		listener5 = listener;
	}

	@Override
	public void init(String filePath, String url, String name, boolean deleteOld) {
		super.init(filePath, url, name, deleteOld);
		// Installed in init, while listener5 is read only when events arrive. So setListener works
		// before or after init.
		setOnUploadEventListener(new OnUploadEventListener() {
			@Override
			public void onUploadEvent(int event, Object object) {
				switch (event) {
				// Event 0 reports failure and event 5 reports success; all other codes are
				// ignored.
				case 0:
					if (listener5 != null)
					    listener5.onFailure(TransferType.BACKUP);
					break;
				case 5:
					if (listener5 != null)
						listener5.onSuccess(TransferType.BACKUP);
					break;
				default:
					break;
				}
			}
		});
	}
}
