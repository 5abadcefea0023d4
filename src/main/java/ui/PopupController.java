/*
 * Builds, caches and shows a popup menu anchored to a view. getPopup creates the popup once,
 * choosing its implementation by screen size, and copies menu, touch listener, anchor, callback,
 * overlap and gravity into it; changes to these fields after that don't reach the cached popup.
 * dismiss drops the cached popup and notifies the listener, so the next showAt builds a new one.
 */
package ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupController {
    public final ComposeScope menu;
    public PopupCallback callback;
    public final Context context;
    public final int defaultStyle;
    public PopupWindow.OnDismissListener dismissListener;
    public View anchorView;
    public final boolean isSubMenu;
    public Popup popup;
    public boolean overlapAnchor;
    /**
     * 8388611 is Gravity.START, so by default the popup aligns to the anchor's start edge.
     */
    public int gravity = 8388611;
    public final PreferencesHolder touchListener = new PreferencesHolder(this);

    public PopupController(Context context, ComposeScope composeScope, View view, boolean z, int i, int i2) {
        this.context = context;
        this.menu = composeScope;
        this.anchorView = view;
        this.isSubMenu = z;
        this.defaultStyle = i;
    }

    public final Popup getPopup() {
        if (this.popup == null) {
            Context context = this.context;
            Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            int dimensionPixelSize = context.getResources().getDimensionPixelSize(2131165206);
            // When the smaller screen side is at least the dimension resource, GetChatMainTask is
            // used, otherwise MenuPopup.
            Popup popup = Math.min(point.x, point.y) >= dimensionPixelSize ? new GetChatMainTask(context, this.anchorView, this.defaultStyle, this.isSubMenu) : new MenuPopup(this.context, this.menu, this.anchorView, this.defaultStyle, this.isSubMenu);

            popup.setMenu(this.menu);
            popup.setTouchListener(this.touchListener);
            popup.setAnchorView(this.anchorView);
            popup.setCallback(this.callback);
            popup.setOverlapAnchor(this.overlapAnchor);
            popup.setGravity(this.gravity);
            this.popup = popup;
        }
        return this.popup;
    }

    public final boolean isShowing() {
        Popup popup = this.popup;
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        this.popup = null;
        PopupWindow.OnDismissListener onDismissListener = this.dismissListener;
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    public final void showAt(int i, int i2, boolean z, boolean z2) {
        Popup popup = getPopup();
        popup.setFocusable(z2);
        if (z) {
            // Mask 7 keeps the horizontal gravity and 5 is RIGHT after resolving layout direction;
            // then x moves left by the anchor width, e.g. 300 with width 100 gives 200.
            if ((Gravity.getAbsoluteGravity(this.gravity, this.anchorView.getLayoutDirection()) & 7) == 5) {
                i -= this.anchorView.getWidth();
            }
            popup.setHorizontalOffset(i);
            popup.setVerticalOffset(i2);
            // Half of 48 dp in pixels: at density 2.0 that is 48, making a 96-pixel square
            // epicenter centered on the offset point.
            int rawX = (int) ((this.context.getResources().getDisplayMetrics().density * 48.0f) / 2.0f);
            popup.epicenterBounds = new Rect(i - rawX, i2 - rawX, i + rawX, i2 + rawX);
        }
        popup.show();
    }
}
