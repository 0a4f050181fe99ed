package app.download;

/**
 * One listener serves backup and restore. The BackupType argument tells which one finished.
 */
public interface BackupListener {

    /**
     * 备份或恢复数据失败
     * @param backupType 类型
     */
    public void onFailure(BackupType backupType);

    /**
     * 备份或恢复数据成功
     * @param backupType 类型
     */
    public void onSuccess(BackupType backupType);
}
