/*
 * Checks three view and image-loading pieces. AspectRatioImageView scales an image to its
 * drawable's ratio along the axes named by fit, capped at widthRatio times a referenceView
 * ancestor's size. DetachingRecyclerView drops its adapter when removed from its window. Glide's
 * decode format must come from the app's configuration. The measure helper builds an image view
 * from XML-style attributes, optionally inside a parent, and measures it against an exact 300x300
 * spec.
 */
package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 100x50 image in a view built from the given attributes, measured in a 300x300 space. */
    private AspectRatioImageView measure(AttributeSet attrs, ViewGroup parent)
    {
        // Attributes built by Robolectric reach the constructor just as inflated XML would, so
        // fit, referenceView and widthRatio are read there.
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // The view is attached before measuring so it can look up its ancestors while measuring.
        if (parent != null)
            parent.addView(view);
        // Both specs are EXACTLY 300; the sizes asserted below show the view replaces them with
        // its own.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsWidthOrHeightAndIsCappedByItsReferenceAncestor()
    {
        BitmapDrawable probe = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // The sizes are read back from a drawable because BitmapDrawable may scale the bitmap to
        // screen density; only the 2:1 ratio matters.
        int w = probe.getIntrinsicWidth(), h = probe.getIntrinsicHeight();

        AspectRatioImageView width = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").build(), null);
        assertEquals(300, width.getMeasuredWidth());
        // With a 100x50 drawable: 300 * 50 / 100 = 150.
        assertEquals(Math.round(300.0 * h / w), width.getMeasuredHeight());

        AspectRatioImageView height = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "height").build(), null);
        // 300 * 100 / 50 = 600, wider than the exact 300 spec.
        assertEquals(Math.round(300.0 * w / h), height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());

        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build(), reference);
        // 0.5 of the reference's 400 layout width gives 200, below the 300 spec, and the height
        // follows at 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(Math.round(200.0 * h / w), capped.getMeasuredHeight());

        // A reference id that only a sibling has leaves the view in a window measured as if it had none.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout window = new FrameLayout(activity);
        activity.setContentView(window);
        TextView sibling = new TextView(activity);
        sibling.setId(android.R.id.text1);
        window.addView(sibling);
        AspectRatioImageView uncapped = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.referenceView, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5").build(), window);
        // The view fills the full 300 width with a 150 height, as if no reference were set.
        assertEquals(300, uncapped.getMeasuredWidth());
        assertEquals(Math.round(300.0 * h / w), uncapped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow()
    {
        // Setting up the activity gives root a window, so adding the list attaches it and removing
        // it detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 3;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());

        root.removeView(list);
        // Removing the list from an attached parent detaches it from the window, and that is where
        // the adapter is dropped.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideIsBuiltThroughGlideConfiguration() throws Exception
    {
        // getDecodeFormat is not public, so reflection is needed; Glide.get builds the singleton
        // on first use, so the result shows what the app's configuration set.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
