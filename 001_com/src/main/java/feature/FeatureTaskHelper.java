package feature;

import app.db.TaskManager;

/**
 * Maps a feature number to its flag: 32 features per TaskManager column, one bit each, so feature 9
 * is bit 9 of the first column and feature 33 bit 1 of the second.
 */
public class FeatureTaskHelper {

    public static final int FEATURES_PER_COLUMN = 32;

    public static int getFeatureCode(int feature) {
        return 1 << (feature % FEATURES_PER_COLUMN);
    }

    /**
     * Throws IndexOutOfBoundsException for a feature past the last column.
     */
    public static String getFeatureColumn(int feature) {
        return TaskManager.FEATURE_COLUMNS[feature / FEATURES_PER_COLUMN];
    }
}
