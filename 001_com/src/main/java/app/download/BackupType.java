/*
 * Tells BackupListener callbacks whether a backup or a restore ended.
 */
package app.download;

/**
 * 备份的类型，是备份还是恢复
 */
 public enum BackupType {
    BACKUP,
    RESTORE
}
