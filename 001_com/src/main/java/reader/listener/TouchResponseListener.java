/*
 * Two callbacks that each pass an int touch event code, one at the start and one during movement.
 */
package reader.listener;

public interface TouchResponseListener {
    //响应开始
    public void onTouchResponse(int event);

    //滑动过程中
    public void onTouchMoveResponse(int event);
}
