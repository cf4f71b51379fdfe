/*
 * Stand-in for the ResideMenu library (not served): a list of menu items attached to the
 * activity's window behind its content. openMenu shrinks the content aside to show the list and
 * tells the listener; closeMenu puts the content back.
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final LinearLayout[] lists = new LinearLayout[2];
    private OnMenuListener menuListener;
    private float scaleValue = 0.5f;
    private View content;

    public ResideMenu(Context context) {
        super(context);
        for (int direction = DIRECTION_LEFT; direction <= DIRECTION_RIGHT; direction++) {
            lists[direction] = new LinearLayout(context);
            lists[direction].setOrientation(LinearLayout.VERTICAL);
            lists[direction].setPadding(32, 96, 32, 32);
            ScrollView scroll = new ScrollView(context);
            scroll.addView(lists[direction]);
            addView(scroll, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    direction == DIRECTION_LEFT ? Gravity.LEFT : Gravity.RIGHT));
        }
        setVisibility(GONE);
    }

    public void setBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        lists[direction].addView(menuItem);
    }

    /**
     * There are no swipe gestures here, so there is nothing to turn off.
     */
    public void setSwipeDirectionDisable(int direction) {
    }

    /**
     * The content is scaled and moved aside in one step, where the ResideMenu library animates
     * that change and calls the listener's openMenu when its animation starts.
     */
    public void openMenu(int direction) {
        lists[direction].setVisibility(VISIBLE);
        lists[1 - direction].setVisibility(GONE);
        setVisibility(VISIBLE);
        if (content != null) {
            content.setScaleX(scaleValue);
            content.setScaleY(scaleValue);
            content.setTranslationX((direction == DIRECTION_LEFT ? 1 : -1) * content.getWidth() * scaleValue);
        }
        if (menuListener != null) {
            menuListener.openMenu();
        }
    }

    /**
     * The content returns to full size in one step, where the ResideMenu library animates its way
     * back.
     */
    public void closeMenu() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        setVisibility(GONE);
        if (content != null) {
            content.setScaleX(1);
            content.setScaleY(1);
            content.setTranslationX(0);
        }
        if (menuListener != null) {
            menuListener.closeMenu();
        }
    }

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }
}
