/*
 * A RecyclerView for D-pad use. dispatchKeyEvent takes over the four arrow keys whenever a child
 * has focus. moveFocus either hands focus to the next focusable child found by FocusFinder or
 * scrolls by one child's size. It tells the OnDirectionListener only when focus can't move and the
 * list can't scroll that way. The focused child is drawn last so it sits on top of its neighbours,
 * and onDraw records its index before the children draw.
 */
package com.quavinia.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

public class TvRecyclerView extends RecyclerView {

    /**
     * Callbacks for a key that reached an edge, with no focusable neighbour and no room to scroll
     * in that direction; v is the child that held focus.
     */
    public interface OnDirectionListener {
        public void onFocusUp(RecyclerView parent, View v);
        public void onFocusDown(RecyclerView parent, View v);
        public void onFocusLeft(RecyclerView parent, View v);
        public void onFocusRight(RecyclerView parent, View v);
    }

    /**
     * Child index of the focused child, refreshed on every onDraw. A negative value keeps the
     * default drawing order.
     */
    private int focusedPosition;
    private OnDirectionListener focusChangeListener;

    public TvRecyclerView(Context context) {
        this(context, null);
    }

    public TvRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TvRecyclerView(Context context, @Nullable AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Without this flag getChildDrawingOrder is never consulted.
        enableChildDrawingOrder();
    }

    private void enableChildDrawingOrder() {
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // 检查是否拥有子控件
        if (getChildCount() == 0) {
            // With no children there is no step size, so keys go to RecyclerView's own handling.
            return super.dispatchKeyEvent(event);
        }

        try {
            // 移动的距离使用子控件的宽高
            int childWidth = getChildAt(0).getWidth();
            int childHeight = getChildAt(0).getHeight();
            View focusedView = getFocusedChild();
            if (focusedView != null) {
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (moveFocus(event, focusedView, View.FOCUS_UP, 0, -childHeight) && focusChangeListener != null) {
                        focusChangeListener.onFocusUp(this, focusedView);
                    }
                    // Arrow keys return true on both key down and key up, whether or not anything
                    // moved, so RecyclerView never sees them while a child is focused.
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (moveFocus(event, focusedView, View.FOCUS_DOWN, 0, childHeight) && focusChangeListener != null) {
                        focusChangeListener.onFocusDown(this, focusedView);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (moveFocus(event, focusedView, View.FOCUS_LEFT, -childWidth, 0) && focusChangeListener != null) {
                        focusChangeListener.onFocusLeft(this, focusedView);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (moveFocus(event, focusedView, View.FOCUS_RIGHT, childWidth, 0) && focusChangeListener != null) {
                        focusChangeListener.onFocusRight(this, focusedView);
                    }
                    return true;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean moveFocus(KeyEvent event, View focusedView, int direction, int dx, int dy) {
        View nextFocusView = FocusFinder.getInstance().findNextFocus(this, focusedView, direction);
        // Only key down acts; key up never moves focus or fires a callback.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        } else {
            // 在KeyDown里处理焦点移动
            if (nextFocusView != null) {
                // A neighbour inside the list takes focus, and no callback fires.
                nextFocusView.requestFocusFromTouch();
                return false;
            }

            if (dx == 0) {
                boolean topCanScroll = canScrollVertically(-1);
                // true means the edge is reached: for example, DPAD_UP when the list can't scroll
                // further up fires onFocusUp.
                if (dy < 0 && !topCanScroll) {
                    return true;
                }
                boolean bottomCanScroll = canScrollVertically(1);
                if (dy > 0 && !bottomCanScroll) {
                    return true;
                }
            }

            if (dy == 0) {
                boolean leftCanScroll = canScrollHorizontally(-1);
                if (dx < 0 && !leftCanScroll) {
                    return true;
                }
                boolean rightCanScroll = canScrollHorizontally(1);
                if (dx > 0 && !rightCanScroll) {
                    return true;
                }
            }

            // Otherwise the list scrolls by one child so the next row or column comes into view; a
            // later key press then finds it through FocusFinder.
            smoothScrollBy(dx, dy);
        }
        return false;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View result = FocusFinder.getInstance().findNextFocus(this, focused,
                direction);

        // The search stays inside this list first and falls back to RecyclerView's search only
        // when nothing is found there.
        return result == null ? super.focusSearch(focused, direction) : result;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {

        // Swaps the focused child with the last one in drawing order; a negative index keeps the
        // normal order.
        if (focusedPosition < 0) {
            return i;
        } else if (i == childCount - 1) {
            // 如果childCount是7，focusedPosition是5，
            // 则指定7-1的位置的元素为focusedPosition = 5
            if (focusedPosition <= i) {
                return focusedPosition;
            }
            return i;
        } else if (i == focusedPosition) {
            // 如果focusedPosition是5，
            // 则指定5的位置的元素为childCount-1 = 6
            return childCount - 1;
        }
        return i;
    }

    @Override
    public void onDraw(Canvas c) {
        // indexOfChild(null) gives -1 when no child has focus, which turns the reordering off.
        focusedPosition = indexOfChild(getFocusedChild());
        super.onDraw(c);
    }

    public void setOnFocusChange(OnDirectionListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        // Adds 20 px in the scroll direction, so a 100 px step becomes 120 and -100 becomes -120.
        if (dy > 0) {

            dy += 20;
        } else {
            dy -= 20;
        }
        super.smoothScrollBy(dx, dy);
    }
}
