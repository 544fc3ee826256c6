/*
 * A RecyclerView that gives up its adapter whenever it is detached from its window; the three
 * constructors only pass through to the standard ones used from code and from XML layouts.
 */
package com.lorlavio.tflow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Passing true to swapAdapter recycles the item views still attached as the adapter is
        // removed.
        super.onDetachedFromWindow();

        // release the adapter once the view leaves the window
        this.swapAdapter(null, true);
    }
}
