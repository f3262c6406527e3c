/*
 * Launches Home with the launcher intent and prints the text of each visible view, indented by
 * depth. When the screen system property is set, it finds the matching row by title or by
 * class-name suffix, binds AudioService for the screen, opens that screen through Home's list as
 * ScreenTestSupport.open does, and prints it too. Views that are not VISIBLE are skipped with all
 * their children; lists print every adapter row, built from the adapter, not only the rows laid
 * out.
 */
package com.mivorio.dev546104.app969775;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host here, Robolectric: launches the launcher activity as Android
 * would and prints what the screen shows. With -Dscreen=NAME (a title or class name from the
 * home list) it opens that screen from the home list and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mivorio.dev546104.app969775", Home.class.getName());
        Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
        print(home);
        // An unset or empty property prints Home only.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty())
            return;
        // The two arrays are read side by side, so entry i of the titles names the class at entry
        // i.
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        String[] classes = home.getResources().getStringArray(R.array.home_classes);
        for (int i = 0; i < titles.length; i++) {
            // endsWith lets a simple name such as "Website732250" match its full class name; the
            // first matching row wins.
            if (titles[i].equals(screen) || classes[i].endsWith(screen)) {
                // Screens bind to AudioService; binding first gives their bindService the real
                // service's binder.
                ScreenTestSupport.bind(AudioService.class);
                // open taps the row in Home's list and idles, so what the screen loads at start is
                // shown.
                print(ScreenTestSupport.open(type(classes[i])).get());
                return;
            }
        }
        System.out.println("No screen named " + screen);
    }

    private static Class<? extends Activity> type(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The title line comes first, then the whole decor view tree.
     */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view returns before its children are visited, so nothing under it is
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // TextViews with empty text and other views print nothing of their own; a WebView prints
        // its URL in place of its content.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        else if (view instanceof android.webkit.WebView)
            System.out.println(indent + "[web page] " + ((android.webkit.WebView) view).getUrl());
        if (view instanceof ListView) { // every row, not only those that fit on the screen
            ListView list = (ListView) view;
            System.out.println(indent + "[list]");
            // getView is called with no recycled view for each position, so rows past the visible
            // area are printed as well.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + "  - ");
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            System.out.println(indent + "[list]");
            // A RecyclerView without an adapter prints only the "[list]" marker.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Each row gets a new holder of its item's view type and is bound to position i
                // before printing.
                RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                print(row.itemView, indent + "  - ");
            }
        } else if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so nesting alone does not deepen it; only list
            // rows add "  - ".
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
