/*
 * Serializable callback that receives one item of type T.
 */
package app.aldarel;

import java.io.Serializable;

public interface ItemCallback<T> extends Serializable {
	public void handle(T item);
}
