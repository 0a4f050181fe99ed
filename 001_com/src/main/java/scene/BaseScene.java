package scene;

import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Map;

import app.log.ReportLevel;
import context.SceneContext;

/**
 * A failure scene: from its parameters it decides how severe the failure is and what the user is
 * told (getReportLevel, message), and which cached files to remove (cleanCache). Parameters added
 * with putParam go out with the report.
 */
public abstract class BaseScene {
    public final SceneContext context;
    public final Map<String, String> params;
    public String message;

    public BaseScene(SceneContext context, Map<String, String> params) {
        this.context = context;
        this.params = params;
    }

    public abstract ReportLevel getReportLevel();

    public abstract void cleanCache();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Deletes a file, or a directory with everything under it.
     */
    public void deleteFile(File file) {
        if (file.isDirectory()) {
            FILE.deleteDirectory(file);
        } else {
            file.delete();
        }
    }
}
