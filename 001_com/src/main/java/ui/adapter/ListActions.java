/*
 * Two callbacks for the owner of a list: refresh its contents and dismiss it.
 */
package ui.adapter;

public interface ListActions {
	abstract void refresh();
	abstract void dismiss();
}
