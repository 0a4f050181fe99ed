/*
 * Keeps the stack of overlay windows for one activity or fragment, keyed by id in an
 * insertion-ordered map whose last entry is treated as the top window. show builds a window and
 * openWindow adds it full-size to the fragment view or activity content. A window's close reaches
 * listenerWindow.onClose, which queues tryCloseWindow on the main handler to detach and forget it.
 * Both paths hold the static Lock, dim the window under a new top window and brighten the one
 * uncovered. They report each open, and the map becoming empty, through windowListener. The id
 * 900000000 marks the menu window that the menu queries check.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.listener.IWindowListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

public class WindowControl implements IWindowControl {
	/**
	 * Static, so every WindowControl instance shares one lock around map and view changes.
	 */
	public static final ReentrantLock Lock=new ReentrantLock();
	public Activity activity;
	public BaseFragment fragment;
    public LinkedHashMap<Integer, AbsWindow> windowMap=new LinkedHashMap<Integer, AbsWindow>();

	/**
	 * Every window is added filling its container in both directions.
	 */
	public FrameLayout.LayoutParams windowParams=null;
	public IWindowListener windowListener;

	public WindowControl(BaseFragment fragment) {
		this(fragment.getActivity(),fragment);
	}
	public WindowControl(Activity activity) {
		this(activity,null);
	}
	public WindowControl(Activity activity, BaseFragment fragment) {
		this.activity = activity;
		this.fragment=fragment;
	    windowParams= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

    public void setHasWindowListener(IWindowListener windowListener) {
        this.windowListener = windowListener;
    }

	/**
	 * Runs on the main handler, so the view removal happens on the UI thread after the current
	 * callback returns. It does nothing if the id is already gone. After removal the new top
	 * window is brightened, and the listener hears noWindowShow once the map is empty; exceptions
	 * are swallowed.
	 */
	private void tryCloseWindow(final int id) {
            IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Lock.lock();
                        AbsWindow window = windowMap.get(id);
                        if (window == null) {
                            return;
                        }
                        LOG.I("LOG", "----------tryCloseWindow------------");
                        ViewGroup parent = (ViewGroup) window.getParent();
                        if (parent != null) {
                            parent.removeView(window);
                        }
                        window.removeAllViewsInLayout();
                        windowMap.remove(id);
                        if (getTopWindow() != null) {
                            getTopWindow().needBrightBg(true);
                        }
			    		
                        if (windowListener != null && !hasShowWindow()) {
                            windowListener.noWindowShow();
                        }
                    } catch (Exception e) {
                    } finally {
                        Lock.unlock();
                    }
                }
            });
	}

    @Override
    public void showWithoutAnimation(int id, AbsWindow window) {
    }

    /**
     * An id already in the view tree or in windowMap is not added again. Otherwise the current top
     * window is dimmed first.
     */
    private void openWindow(final int id, final AbsWindow window) {
        try {
            Lock.lock();
            View isHas = null;
            if (fragment != null) {
                isHas = fragment.findViewById(id);
            } else {
                isHas = activity.getWindow().findViewById(id);
            }
            if (isHas != null || windowMap.get(id) != null) {
                return;
            }
            if (getTopWindow() != null) {
                getTopWindow().needBrightBg(false);
            }
            windowMap.put(id, window);
            window.setListenerWindow(listenerWindow);
            if (fragment != null) {
                ((ViewGroup) fragment.getView()).addView(window, windowParams);
            } else {
                activity.addContentView(window, windowParams);
            }
            window.onOpen();
            if (windowListener != null && hasShowWindow()) {
                windowListener.hasWindowShow();
		    }
        } catch (Exception e) {
            LOG.I("LOG", "----------openWindow error------------" + e);
            if (windowMap.get(id) == window) {
                windowMap.remove(id);
                ViewGroup parent = (ViewGroup) window.getParent();
                if (parent != null) {
                    parent.removeView(window);
                }
                if (getTopWindow() != null) {
                    getTopWindow().needBrightBg(true);
                }
            }
        } finally {
            Lock.unlock();
        }
    }

    /**
     * Only forgets the entries; the window views stay attached and no listener is told.
     */
    public void clear() {
        windowMap.clear();
    }

	
    /**
     * build runs before openWindow, so a window's views exist before it is added; a window
     * rejected as a duplicate is still built.
     */
    @Override
    public void show(final int id, final AbsWindow window) {
        if (window == null) {
            return;
        }
        LOG.I("LOG", "----------show------------");
        window.build(id);
        openWindow(id, window);
    }

	
    @Override
    public AbsWindow getWindow(int id) {
        return windowMap.get(id);
    }

	
    /**
     * Searches the activity's window even when a fragment hosts the windows, and the view found
     * there must be an AbsWindow for the cast to succeed.
     */
    @Override
    public void dissmiss(int id) {
        View isHas = activity.getWindow().findViewById(id);
        if (isHas == null) {
            return;
        }
        AbsWindow window = (AbsWindow) isHas;
		window.close();
	}

	
    @Override
    public void dismissWithoutAnimation(int id) {
        View isHas = activity.getWindow().findViewById(id);
        if (isHas == null) {
            return;
        }
        AbsWindow window = (AbsWindow) isHas;
		window.closeWithoutAnimation();
	}

    public ListenerWindow listenerWindow = new ListenerWindow() {
        @Override
        public void onOpen(int id, AbsWindow window) {
            if (window.getListenerWindowStatus() != null) {
		    	window.getListenerWindowStatus().onOpened(id);
			}
        }

        // onClosed fires right away while the removal is only queued, so when this runs on the
        // main thread isShowing(id) is still true inside onClosed.
        @Override
        public void onClose(int id, AbsWindow window) {
            tryCloseWindow(id);
            if (window.getListenerWindowStatus() != null) {
		    	window.getListenerWindowStatus().onClosed(id);
			}
        }
    };

	
    /**
     * On back key-down, or on menu key-down when a fragment hosts the windows, the last-opened
     * window is closed and the key is consumed. Any other event returns false.
     */
    @Override
    public boolean dispathKey(KeyEvent event) {
        if (windowMap.isEmpty()) {
            return false;
        }
        AbsWindow closeWindow = null;
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || (fragment != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU))) {
            Iterator<Entry<Integer, AbsWindow>> iterator = windowMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Integer, AbsWindow> entry = iterator.next();
                closeWindow = entry.getValue();
	    	}
		}
        if (closeWindow != null) {
            closeWindow.close();
            return true;
        }
        return false;
    }

	
    @Override
    public synchronized boolean isShowing(int id) {
        return windowMap.containsKey(id);
    }

	
    @Override
    public boolean hasShowWindow() {
        return windowMap.size() != 0;
	}
	
    @Override
    public boolean hasShowMenu() {
        // 菜单窗口的 id
        int id = 900000000;
        return windowMap.containsKey(id);
    }

	
    /**
     * Returns true only when no window is open, because any entry, menu or not, leads to false.
     */
    @Override
    public boolean canOpenMenu() {
        if (windowMap.isEmpty()) {
            return true;
        }
        if (windowMap.containsKey(900000000)) {
            return false;
        }
        if (windowMap.size() > 0) {
            return false;
        }
        return true;
    }

	
    @Override
    public boolean canCloseMenu() {
		return  isWindowTopMenu();
	}

	
    /**
     * Like canOpenMenu, this is true only when the map is empty.
     */
    @Override
    public boolean canShowMenu() {
        if (windowMap.containsKey(900000000)) {
            return false;
        }
        if (windowMap.containsKey(900000000)) {
            return true;
        }
        return windowMap.isEmpty();
	}

	@Override
	public AbsWindow getMenuWindows() {

        return getWindow(900000000);
	}

    /**
     * 获取窗口最上层的Window
     */
    public AbsWindow getTopWindow() {
        int id = -1;
        Iterator<Entry<Integer, AbsWindow>> iterator = windowMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, AbsWindow> entry = iterator.next();
            id = entry.getKey();
        }
        AbsWindow window = windowMap.get(id);
        return window;
    }

    /**
     * Forwards the mode change to every open window in the order they were opened.
     */
    public void onMultiWindowModeChanged(boolean isMultiWindow) {
        for (AbsWindow window : windowMap.values()) {
            if (window != null) {
                window.onMultiWindowModeChanged(isMultiWindow);
            }
        }
    }

    public void resetByMultiWindow(boolean isMultiWindow) {
        for (AbsWindow window : windowMap.values()) {
            if (window != null) {
                window.resetByMultiWindow(isMultiWindow);
            }
        }
    }

    /**
     * 是否当前菜单显示的窗口，处于顶部
     **/
    public boolean isWindowTopMenu() {
        int id = -1;
        Iterator<Entry<Integer, AbsWindow>> iterator =
                windowMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, AbsWindow> entry = iterator.next();
            id = entry.getKey();
        }

        return id == 900000000;

    }
}
