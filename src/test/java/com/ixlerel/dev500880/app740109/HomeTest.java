/*
 * Checks the home screen, the grid layout manager and Glide's manifest setup under Robolectric.
 * The home test launches Activity_000 through Host, reads the first recycler entry, clicks it and
 * builds the activity that was asked for. The grid test sets ColumnGridLayoutManager's columns by
 * laying out a RecyclerView at multiples of ThemeUtil's grid width.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeListsTheWebsiteByItsLabelAndATapOpensIt() {
        Activity home = Host.launch(Activity_000.class).get();
        // The holder at position 0 exists only because Host.launch has let the first layout
        // finish.
        View entry = ((RecyclerView) home.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Website", ((TextView) entry).getText().toString());
        entry.performClick();
        assertTrue(Host.follow(home) instanceof Website_1589493549_aae90bce26);
    }

    @Test
    public void gridColumnsFollowTheWidth() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 1);
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        manager.recyclerViewRef = new WeakReference<>(view);
        // Before any layout the view is zero wide, and the count is 1.
        assertEquals("no width yet", 1, manager.computeSpanCount(1));
        int gridWidth = ThemeUtil.getGridWidth(view.getContext());
        // Three grid widths give 3 columns, and three quarters of one width below gives 1.
        view.layout(0, 0, gridWidth * 3, 100);
        assertEquals("wide", 3, manager.computeSpanCount(1));
        // After a detach and a second attach, the count computed for the current width is still in
        // place.
        manager.onAttachedToWindow(view);
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals("attached again", 3, manager.getSpanCount());
        view.layout(0, 0, gridWidth * 3 / 4, 100);
        assertEquals("narrow", 1, manager.computeSpanCount(1));
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // Exactly one Glide module is declared in the manifest, and it is GlideConfiguration.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
