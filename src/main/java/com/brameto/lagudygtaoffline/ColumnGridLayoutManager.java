package com.brameto.lagudygtaoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its number of columns to the width of the
 * attached RecyclerView, so that the column width comes close to the screen width
 * divided by the span count it was given.
 */

public class ColumnGridLayoutManager
extends GridLayoutManager
{
    /**
     * Holds the view weakly so this manager does not keep a detached RecyclerView from being
     * collected.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the superclass span count and is kept in step by setSpanCount() below.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, which sets the column width aimed at.
     */
    protected final int givenSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);

        givenSpanCount = spanCount;
    } // ColumnGridLayoutManager()

    protected final class SpanCountListener
    implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        /**
         * Update the span count of the recycler view once it has been laid out.
         *
         * @param recyclerView the recycler view to wait for
         */
        public SpanCountListener(RecyclerView recyclerView)
        {
            super();

            this.recyclerView = recyclerView;
        } // SpanCountListener()

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it runs once per registration. If the width is
            // still 0, calculateSpanCount() registers a new one.
            View view = this.recyclerView;

            // Only needed once

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            else view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ((GridLayoutManager) recyclerView.getLayoutManager())
                .setSpanCount(calculateSpanCount(spanCount));
        } // onGlobalLayout()

    } // SpanCountListener

    /**
     * Calculate the number of columns that fits the width of the attached
     * recycler view. When the view has not been laid out yet, the calculation
     * is repeated after layout.
     *
     * @param spanCount the current span count
     * @return the new span count, or the given one when it cannot be calculated
     */
    protected final int calculateSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) return spanCount;

        // A width of 0 means layout has not happened yet, so the span count is kept and
        // recalculated after the next layout.
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountListener(recyclerView));

            return spanCount;
        } // if

        Context context = recyclerView.getContext();

        // Only large screens adapt the column count. Other screens keep the current span count.
        if (!InterfaceDimension.isLargeScreen(context))
        {
            return spanCount;
        } // if

        int recyclerViewWidth = recyclerView.getWidth();

        // Example: screen width 1080 with span count 2 gives a target column width of 540.
        int targetSpanWidth =
            InterfaceDimension.getScreenWidth(context) / givenSpanCount;

        int bestDifference = Integer.MAX_VALUE;
        int bestSpanCount = spanCount;
        int previousDifference = Integer.MAX_VALUE;

        // Try up to nine span counts starting from the current one and keep the
        // one whose column width is closest to the target; stop once the
        // difference starts growing.

        for (int step = 0; step < 9; step++)
        {
            int newSpanCount = spanCount + step;

            // Example: view width 1600 and target 540. Step 0 gives 800, diff 260. Step 1 gives
            // 533, diff 7, the best so far. Step 2 gives 400, diff 140, which is larger than the
            // previous diff, so 3 is returned.
            int difference = Math.abs(recyclerViewWidth / newSpanCount - targetSpanWidth);

            if (difference < bestDifference)
            {
                bestSpanCount = newSpanCount;
                bestDifference = difference;
            }
            else if (difference > previousDifference)
                return bestSpanCount;

            previousDifference = difference;
        } // for

        return bestSpanCount;
    } // calculateSpanCount()

    /**
     * Remember the recycler view and adjust the span count to its width.
     *
     * @param recyclerView the recycler view this manager is attached to
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // Stored before calculating, since calculateSpanCount() reads the view only through this
        // reference.
        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(calculateSpanCount(spanCount));

    } // onAttachedToWindow()

    /**
     * Release the reference to the recycler view.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    } // onDetachedFromWindow()

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    } // setSpanCount()

} // ColumnGridLayoutManager
