/*
 * ViewPager that ignores swipe gestures unless paging is turned on; it starts off, so pages change
 * only through setCurrentItem, such as from tab selection.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MainViewPager extends ViewPager {

    private boolean pagingEnabled = false;

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false while paging is off never steals touches from child views, and onTouchEvent
     * likewise ignores drags.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (this.pagingEnabled) {

            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (this.pagingEnabled) {

            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {

        this.pagingEnabled = enabled;
    }
}
