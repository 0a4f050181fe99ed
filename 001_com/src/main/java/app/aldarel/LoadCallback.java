/*
 * Reports load progress, then hands over the loaded data list.
 */
package app.aldarel;

import java.util.ArrayList;

public interface LoadCallback {
	public void onProgress(int progress);

	public void onLoaded(ArrayList datas);

}
