/*
 * Receives the end result of a backup or a restore, tagged by its TransferType.
 */
package app.backup;

public interface BackupListener {

    void onSuccess(TransferType transferType);

    void onFailure(TransferType transferType);
}
