/*
 * A ListView that can be dragged past its first or last row: the content moves by half of the
 * finger's travel and slides back when the finger lifts. dispatchTouchEvent passes each event to
 * ListView first, then to a GestureDetector whose onScroll callback sets the offset with scrollTo.
 * The detector's result is stored in touch, so once a pull has started the next move continues it.
 * pullStartY and the three edge-state fields are shared between the callback and
 * dispatchTouchEvent, which resets them on ACTION_UP or ACTION_CANCEL. All three constructors
 * install the same listener.
 */
package com.elmetia.kab.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

public class KabListView extends ListView {
    /**
     * Replaced by a new, empty Rect on every onScroll, so its top is 0 when the release branches
     * use it.
     */
    private Rect visibleRect;
    /**
     * Finger travel since pullStartY in pixels; half of it becomes the scroll offset.
     */
    private int distance;
    /**
     * Raw screen Y where the current pull is anchored, taken on the first onScroll of a gesture.
     */
    private float pullStartY;
    /**
     * Mirrors the detector's result for the last event. While true, onScroll keeps pulling
     * whatever the direction or edge.
     */
    private boolean touch = false;

    /**
     * Created in every constructor and fed each event from dispatchTouchEvent; only its onScroll
     * callback does any work.
     */
    GestureDetector mGestureDetector = null;
    private Context context;
    /**
     * 1 means the pull anchor has not been taken yet and 2 means pullStartY is set. It goes back
     * to 1 on release or when a pull is let go, so the next move sets a new anchor.
     */
    private int firstEdgeState = 1;
    /**
     * Set to 2 once a pull at the top has started, which enables the matching let-go branch; set
     * back to 1 on release.
     */
    private int topEdgeState=1;
    /**
     * Same as topEdgeState, but for a pull past the last row.
     */
    private int bottomEdgeState=1;

    /**
     * The constructors differ only in which ListView constructor they call; each builds the same
     * pull-handling listener.
     */
    public KabListView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context,
                new OnGestureListener() {
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    public void onShowPress(MotionEvent e) {
                    }

                    // Called on each move. It decides whether to keep the list pulled and returns
                    // true while it does, and that value becomes touch for the next event.
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        int first = getFirstVisiblePosition();
                        int last = getLastVisiblePosition();
                        int count = getCount();
                        View first_view, last_view;
                        boolean pulled = false;
                        first_view = getChildAt(first);
                        visibleRect = new Rect();
                        // The anchor is taken on the first move of a gesture, before any pull
                        // starts, so distance is measured from there.
                        if (touch == false && firstEdgeState == 1) {
                            pullStartY = (int) e2.getRawY();
                            firstEdgeState++;
                        }
                        // GestureDetector gives distanceY as previous Y minus current Y, so a
                        // negative value means the finger moves down. A top pull begins when the
                        // first row sits exactly at the top and the finger moves down, or
                        // continues if a pull is already running.
                        if (first_view != null
                                && (touch == true || (first == 0 && first_view
                                .getTop() == 0 && distanceY < 0))) {
                            topEdgeState=2;
                            // Example: anchor 400 and finger now at 500 give distance -100, so
                            // scrollTo(0, -50) shows the content 50 pixels lower.
                            distance = (int) (pullStartY - e2.getRawY());
                            KabListView.this.scrollTo(0, distance / 2);
                            pulled = true;
                        } else if (topEdgeState == 2
                                && first_view != null && distanceY > 0) {
                            // Reached when a top pull is not continuing and the finger moves up.
                            // The anchor is released, and since visibleRect.top is 0 the list
                            // scrolls back to 0.
                            distance = (int) (pullStartY - e2.getRawY());
                            firstEdgeState=1;
                            KabListView.this.scrollTo(0, visibleRect.top / 2);
                            pulled = false;
                        } else if (last == count - 1) {
                            // The last visible child sits at index last - first among the
                            // children.
                            last_view = getChildAt(last - first);
                            // Pulls past the bottom when the finger moves up or a pull is running.
                            // Example: anchor 600 and finger at 500 give distance 100, so
                            // scrollTo(0, 50) shows the content 50 pixels higher.
                            if (last_view != null
                                    && (touch == true || distanceY > 0)) {
                                bottomEdgeState =2;
                                distance = (int) (pullStartY - e2.getRawY());
                                KabListView.this.scrollTo(0, distance / 2);
                                pulled = true;
                            } else if (bottomEdgeState == 2
                                    && last_view != null && distanceY < 0) {
                                // After a bottom pull, moving the finger down releases the anchor
                                // and scrolls back to 0.
                                firstEdgeState=1;
                                KabListView.this.scrollTo(0, visibleRect.top / 2);
                                pulled = false;
                            }
                        }
                        return pulled;
                    }

                    public void onLongPress(MotionEvent e) {
                    }

                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }

                    public boolean onDown(MotionEvent e) {
                        return false;
                    }
                });
        this.context = context;
    }

    public KabListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context,
                new OnGestureListener() {
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    public void onShowPress(MotionEvent e) {
                    }

                    // Same logic as the onScroll in the one-argument constructor.
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        int first = getFirstVisiblePosition();
                        int last = getLastVisiblePosition();
                        int count = getCount();
                        View first_view, last_view;
                        boolean pulled = false;
                        first_view = getChildAt(first);
                        visibleRect = new Rect();
                        if (touch == false && firstEdgeState == 1) {
                            pullStartY = (int) e2.getRawY();
                            firstEdgeState++;
                        }
                        if (first_view != null
                                && (touch == true || (first == 0 && first_view
                                .getTop() == 0 && distanceY < 0))) {
                            topEdgeState=2;
                            distance = (int) (pullStartY - e2.getRawY());
                            KabListView.this.scrollTo(0, distance / 2);
                            pulled = true;
                        } else if (topEdgeState == 2
                                && first_view != null && distanceY > 0) {
                            distance = (int) (pullStartY - e2.getRawY());
                            firstEdgeState=1;
                            KabListView.this.scrollTo(0, visibleRect.top / 2);
                            pulled = false;
                        } else if (last == count - 1) {
                            last_view = getChildAt(last - first);
                            if (last_view != null
                                    && (touch == true || distanceY > 0)) {
                                bottomEdgeState =2;
                                distance = (int) (pullStartY - e2.getRawY());
                                KabListView.this.scrollTo(0, distance / 2);
                                pulled = true;
                            } else if (bottomEdgeState == 2
                                    && last_view != null && distanceY < 0) {
                                firstEdgeState=1;
                                KabListView.this.scrollTo(0, visibleRect.top / 2);
                                pulled = false;
                            }
                        }
                        return pulled;
                    }

                    public void onLongPress(MotionEvent e) {
                    }

                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }

                    public boolean onDown(MotionEvent e) {
                        return false;
                    }
                });
        this.context = context;
    }

    /**
     * Third copy of the same listener, for the constructor that also takes a style.
     */
    public KabListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context,
                new OnGestureListener() {
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    public void onShowPress(MotionEvent e) {
                    }

                    // Same logic as the onScroll in the one-argument constructor.
                    public boolean onScroll(MotionEvent e1,
                                            MotionEvent e2, float distanceX, float distanceY) {
                        int first = getFirstVisiblePosition();
                        int last = getLastVisiblePosition();
                        int count = getCount();
                        View first_view, last_view;
                        boolean pulled = false;
                        first_view = getChildAt(first);
                        visibleRect = new Rect();
                        if (touch == false && firstEdgeState == 1) {

                            pullStartY = (int) e2.getRawY();
                            firstEdgeState++;
                        }
                        if (first_view != null
                                && (touch == true || (first == 0 && first_view
                                .getTop() == 0 && distanceY < 0))) {
                            topEdgeState=2;
                            distance = (int) (pullStartY - e2.getRawY());

                            KabListView.this.scrollTo(0, distance / 2);
                            pulled = true;
                        } else if (topEdgeState == 2
                                && first_view != null && distanceY > 0) {
                            distance = (int) (pullStartY - e2.getRawY());
                            firstEdgeState=1;
                            KabListView.this.scrollTo(0, visibleRect.top / 2);
                            pulled = false;
                        } else if (last == count - 1) {
                            last_view = getChildAt(last - first);
                            if (last_view != null
                                    && (touch == true || distanceY > 0)) {
                                bottomEdgeState =2;
                                distance = (int) (pullStartY - e2.getRawY());
                                KabListView.this.scrollTo(0, distance / 2);
                                pulled = true;
                            } else if (bottomEdgeState == 2
                                    && last_view != null && distanceY < 0) {
                                firstEdgeState=1;
                                KabListView.this.scrollTo(0, visibleRect.top / 2);
                                pulled = false;
                            }
                        }
                        return pulled;
                    }

                    public void onLongPress(MotionEvent e) {
                    }

                    public boolean onFling(MotionEvent e1,
                                           MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }

                    public boolean onDown(MotionEvent e) {
                        return false;
                    }
                });
        this.context = context;
    }

    /**
     * Ends a pull on release and then, after ListView has handled the event, records in touch
     * whether the detector counted it as part of a pull.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int act = ev.getAction();
        // On lift or cancel, the pull ends no matter what the detector reports.
        if ((act == MotionEvent.ACTION_UP)
                || (act == MotionEvent.ACTION_CANCEL)) {
            touch = false;
            Rect r = new Rect();
            getLocalVisibleRect(r);
            // The animation starts with the content offset by minus the visible rect's top and
            // slides it to rest over 250 ms. Meanwhile scrollTo(0, 0) drops the pull offset at
            // once, so the jump is not seen.
            TranslateAnimation am = new TranslateAnimation(0, 0, -r.top, 0);
            am.setDuration(250);
            startAnimation(am);
            scrollTo(0, 0);
            // Resetting all three states means the next gesture takes a fresh anchor and neither
            // let-go branch is active.
            firstEdgeState = 1;
            bottomEdgeState =1;
            topEdgeState=1;
        }
        // The event always reaches ListView as well, so normal scrolling and item clicks still
        // happen. It goes there first: at an edge, ListView's own overscroll handling puts the
        // scroll back to 0, which would undo the pull offset set below.
        boolean handled = super.dispatchTouchEvent(ev);
        // On a move the detector returns what onScroll returned, so touch is true only while a
        // pull is in progress.
        if (!mGestureDetector.onTouchEvent(ev)) {
            touch = false;
        } else {
            touch = true;
        }
        return handled;
    }

}
