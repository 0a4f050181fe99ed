/*
 * Callback for a share line click; it receives the clicked item as an int.
 */
package com.torbedor.iReader.Platform.Share;

public interface IShareLineClickListener extends IShareListener {
		void onClick(int it);
}
