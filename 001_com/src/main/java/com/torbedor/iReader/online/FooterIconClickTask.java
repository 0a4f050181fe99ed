/*
 * Runs on the UI thread and calls the fragment's OnTitleIconClick with 4 and the listener's stored
 * callback name.
 */
package com.torbedor.iReader.online;

    public class FooterIconClickTask implements Runnable {
        public final FooterClickListener parent;

        public FooterIconClickTask(FooterClickListener listener) {
            parent = listener;
        }

        @Override
        public void run() {
            parent.fragment.OnTitleIconClick(4, parent.callback);
        }
    }
