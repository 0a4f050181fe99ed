package feature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.db.TaskManager;

/**
 * The feature flags used on one day: one bit field per feature column of TaskManager.
 */
public class FeatureRecord {

    public final String date;
    public final long[] features;

    public FeatureRecord(Date date, int featureCount) {
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        this.features = new long[featureCount];
    }

    public String getDate() {
        return date;
    }

    public int getFeatureCount() {
        return features.length;
    }

    public long getFeature(int index) {
        return features[index];
    }

    /**
     * ORs the code into the feature of the given TaskManager column.
     */
    public void setColumnValue(String column, int code) {
        for (int i = 0; i < TaskManager.FEATURE_COLUMNS.length && i < features.length; i++) {
            if (TaskManager.FEATURE_COLUMNS[i].equals(column)) {
                features[i] |= code & 0xFFFFFFFFL;
                return;
            }
        }
        throw new IndexOutOfBoundsException("no feature column " + column);
    }
}
