/*
 * Plain holder pairing a View with two strings; it has no behavior.
 */
package app.model;

import android.view.View;

public class ItemViews {
    public String detail;
    public String label;
    public View view;
}
