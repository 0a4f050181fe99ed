package reader.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import java.io.InputStream;

/**
 * Shows an image of the book over the whole reader frame, where it can be zoomed and moved with
 * the fingers (PinchImageView). It opens out of rect, the image's place on the page. The footer
 * under the image shows its caption. A tap on the dark area or Back closes it; hide only takes it
 * off the screen for a while (for instance when the page turns).
 */
public class BookInfoStore {

    public static final int ANIM_DURATION = 250;

    public final Activity activity;
    public final ViewGroup parent;
    public final Rect rect;
    public final PinchImageView.onImageViewStateChangeListener listener;
    public FrameLayout container;
    public PinchImageView imageView;
    public TextView footerView;
    public boolean footerVisible;
    public Bitmap bitmap;

    public BookInfoStore(Activity activity, ViewGroup parent, Rect rect,
                         PinchImageView.onImageViewStateChangeListener listener) {
        this.activity = activity;
        this.parent = parent;
        this.rect = rect;
        this.listener = listener;
    }

    /** Whether the caption footer is shown under the image. */
    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        if (footerView != null) {
            footerView.setVisibility(visible && !TextUtils.isEmpty(footerView.getText()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the image at path src from the open book and shows it with caption title. With
     * turned set, the image is shown on its side, to use the long side of the screen. With
     * animate set, it grows out of its place on the page.
     */
    public void show(LayoutCore core, String src, String title, boolean turned, boolean animate) {
        if (core == null || parent == null || TextUtils.isEmpty(src)) {
            return;
        }
        InputStream stream = null;
        try {
            stream = core.createResStream(src);
            bitmap = stream == null ? null : BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            Util.close(stream);
        }
        if (bitmap == null) {
            return;
        }
        removeViews();
        container = new FrameLayout(activity);
        container.setBackgroundColor(0xE6000000);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        imageView = new PinchImageView(activity);
        imageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams imageParams;
        if (turned) {
            // Turned a quarter, the view's width runs along the screen's height.
            int width = parent.getHeight();
            int height = parent.getWidth();
            imageParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            imageView.setRotation(90f);
        } else {
            imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        }
        container.addView(imageView, imageParams);

        footerView = new TextView(activity);
        footerView.setText(title);
        footerView.setTextColor(Color.WHITE);
        footerView.setGravity(Gravity.CENTER);
        int padding = Util.dipToPixel2(12);
        footerView.setPadding(padding, padding, padding, padding);
        container.addView(footerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setFooterVisible(footerVisible);

        parent.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (animate && rect != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            float fromX = (float) rect.width() / parent.getWidth();
            float fromY = (float) rect.height() / parent.getHeight();
            float pivotX = (float) rect.centerX() / parent.getWidth();
            float pivotY = (float) rect.centerY() / parent.getHeight();
            ScaleAnimation scale = new ScaleAnimation(fromX, 1f, fromY, 1f, Animation.RELATIVE_TO_PARENT, pivotX,
                    Animation.RELATIVE_TO_PARENT, pivotY);
            scale.setDuration(ANIM_DURATION);
            imageView.startAnimation(scale);
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(ANIM_DURATION);
            container.startAnimation(fade);
        }
        if (listener != null) {
            listener.onImageViewShow();
        }
    }

    /** True once an image has been read from the book and shown. */
    public boolean isLoaded() {
        return bitmap != null && container != null;
    }

    public boolean isShowing() {
        return container != null && container.getParent() != null && container.getVisibility() == View.VISIBLE;
    }

    /** Takes the viewer off the screen, keeping it. */
    public void hide() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Closes the viewer for good. */
    public void dismiss() {
        if (container == null) {
            return;
        }
        removeViews();
        if (listener != null) {
            listener.onImageViewDismiss();
        }
    }

    /** Back closes the viewer while it is showing. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

    private void removeViews() {
        if (container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        container = null;
        imageView = null;
        footerView = null;
    }
}
