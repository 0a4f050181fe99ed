/*
 * Callback contract reporting an add, delete or update of an IdeaNote by action code.
 */
package app.aldarel;

import app.model.IdeaNote;

public interface ActionListener {
	public final static int ACTION_ADD = 1;
	public final static int ACTION_DELETE = 2;
	public final static int ACTION_UPDATE = 3;

	public void onAction(IdeaNote entry, int actionType);
}
