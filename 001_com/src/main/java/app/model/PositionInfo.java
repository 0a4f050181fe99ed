/*
 * Plain data holder with public fields and no behavior.
 */
package app.model;

public class PositionInfo {
    public int index;
    public int type;
    public double percent;
    public int chapterIndex;
    public boolean enabled;
}
