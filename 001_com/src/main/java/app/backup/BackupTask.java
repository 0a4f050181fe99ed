package app.backup;

import com.torbedor.iReader.core.download.OnUploadEventListener;
import com.torbedor.iReader.core.download.Upload;

public class BackupTask extends Upload {

	public BackupListener backupListener;

	public void setListener(BackupListener listener) {
		backupListener = listener;
	}

	@Override
	public void init(String filePath, String url, String name, boolean deleteOld) {
		super.init(filePath, url, name, deleteOld);
		// Installed in init, while backupListener is read only when events arrive. So setListener works
		// before or after init.
		setOnUploadEventListener(new OnUploadEventListener() {
			@Override
			public void onUploadEvent(int event, Object object) {
				switch (event) {
				// Event 0 reports failure and event 5 reports success; all other codes are
				// ignored.
				case 0:
					if (backupListener != null)
					    backupListener.onFailure(TransferType.BACKUP);
					break;
				case 5:
					if (backupListener != null)
						backupListener.onSuccess(TransferType.BACKUP);
					break;
				default:
					break;
				}
			}
		});
	}
}
