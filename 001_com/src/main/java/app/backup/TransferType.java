/*
 * Tags a listener callback as coming from a backup or from a restore.
 */
package app.backup;

public enum TransferType {
    BACKUP,RESTORE;
}
