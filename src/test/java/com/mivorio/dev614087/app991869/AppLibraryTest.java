/*
 * Robolectric tests of the app's Glide module and custom views, using native graphics so that
 * drawn pixels can be read back. Each view is built from an attribute set, as inflation from a
 * layout would build it, with the test's StartActivity as its context and, where needed, its
 * content view as the parent.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.List;

/** GlideConfiguration and the app's views, each used the way a layout uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLibraryTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity that setup has
     * taken through create, start and resume.
     */
    private final Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

    @Test
    public void glideFindsTheConfigurationInTheManifestAndAppliesIt() throws Exception {
        // ManifestParser reads the GlideModule entries that the manifest declares as meta-data.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // There is exactly one module, so no other module can change the options checked below.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // getDecodeFormat is not public, so reflection is used to read the format that the
        // configuration applied.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        // Glide.get builds the singleton and applies the module while doing so.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void aspectRatioImageViewKeepsItsDrawablesRatio() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrainedDimensions, "width|height").build());
        // The 100×50 bitmap gives the drawable a 2:1 ratio.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The width stays at the 300 the spec fixed, and the height follows the ratio: 300 / 2 =
        // 150, not the exact 300 that was asked for.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // In a vertical scroll the height is UNSPECIFIED: the width alone sets the size.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // The result is the same 150 as in the exact case, so the unbounded height spec changes
        // nothing.
        assertEquals(150, view.getMeasuredHeight());

        // An ancestor id that no ancestor of the shown view has leaves the limits as they are.
        AspectRatioImageView shown = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrainedDimensions, "width|height")
                .addAttribute(R.attr.parentId, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Reuses the same 100×50 drawable, so only the added attributes differ from the first
        // view.
        shown.setImageDrawable(view.getDrawable());
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(shown);
        shown.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The result is 150 just as without parentId and widthRatio, so the ratio found no
        // ancestor to apply to.
        assertEquals(150, shown.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromItsColourOrStateList() {
        TintableImageView plain = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#FF0000").build());
        // A plain colour becomes an SRC_IN filter of that colour. The assertion relies on
        // PorterDuffColorFilter comparing by colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        TintableImageView stateful = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_tint_default").build());
        Object normal = stateful.getColorFilter();
        stateful.setPressed(true);
        // Pressing changes the filter, so the tint follows drawable state changes.
        assertNotEquals(normal, stateful.getColorFilter());
        stateful.setPressed(false);
        // Releasing restores the first filter, which shows the state change is undone rather than
        // kept.
        assertEquals(normal, stateful.getColorFilter());
    }

    /** Rows 48 px high; the odd ones opt in to a divider. */
    private static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Row(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            // Position 1 % 2 == 1 opts in, while 0 and 2 give 0 and do not.
            return getAdapterPosition() % 2 == 1;
        }
    }

    @Test
    public void selectiveDividerDrawsBeforeTheRowsThatOptIn() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
                return new Row(view);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // No window attaches the list, so it is measured, laid out and drawn by hand. At 600 px
        // the four 48 px rows all fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 600);
        Bitmap bitmap = Bitmap.createBitmap(200, 600, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));

        // The list is unscrolled and every row is laid out, so child index equals adapter
        // position.
        View second = list.getChildAt(1);
        View third = list.getChildAt(2);
        // Row 1 opts in, so a gap for the divider is inserted above it.
        assertTrue(second.getTop() > list.getChildAt(0).getBottom());
        // Row 2 does not opt in, so it sits directly against row 1.
        assertEquals(second.getBottom(), third.getTop());
        // The rows are bare Views with no background, so any colour at these points comes from the
        // decoration.
        assertNotEquals(0, Color.alpha(bitmap.getPixel(100, second.getTop())));
        // No divider is drawn for row 2, so its top stays fully transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(100, third.getTop())));
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        // android.R.id.content is the FrameLayout that holds the activity's content.
        FrameLayout content = activity.findViewById(android.R.id.content);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Row(new View(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        list.setAdapter(adapter);
        // Attaching to the resumed activity's content puts the list in a window.
        content.addView(list);
        assertSame(adapter, list.getAdapter());
        // Removal detaches the list from the window, and that detach is what makes it let go of
        // the adapter.
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
