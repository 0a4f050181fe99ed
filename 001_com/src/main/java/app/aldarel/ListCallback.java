/*
 * Delivers a typed page of results with start and maximum, or error text.
 */
package app.aldarel;

import java.util.List;

public interface ListCallback<T> {
	public void onResult(int type, List<T> result, int start, int  maxNum);
	
	public void onError(String errorInfo);
}
