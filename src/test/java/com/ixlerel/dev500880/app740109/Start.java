package com.ixlerel.dev500880.app740109;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity under the host (with the local media server the tracks
 * name), prints the texts on screen and writes a PNG of it. With -Dopen=N it taps the home
 * screen's entry N and shows that screen instead. It draws at a phone's density (xxhdpi), so the
 * words on the control buttons can be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host.mediaServer();
        Activity screen = Host.launch(Activity_000.class).get();
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            RecyclerView entries = (RecyclerView) screen.findViewById(R.id.recycler);
            entries.findViewHolderForAdapterPosition(Integer.parseInt(open)).itemView.performClick();
            screen = Host.follow(screen);
        }
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("PNG: " + Host.screenshot(screen, "start"));
    }
}
