/*
 * Checks the QuickAction popup under Robolectric. Three ActionItems are added to a QuickAction
 * anchored to a button, and one is hidden by its id. A click on the anchor then opens the popup.
 * The test reads which texts the popup window shows, then clicks one item and expects its action
 * id at the listener and the window closed.
 */
package com.aldelia.raja.popup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

    /**
     * Walks the view tree depth-first, collecting the text of each VISIBLE TextView. A TextView
     * that isn't visible is skipped, but a ViewGroup is walked whatever its visibility, so a
     * hidden item counts as hidden only if its own TextView is not VISIBLE.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void showsTheVisibleItemsAndReportsTheChosenOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        QuickAction quickAction = new QuickAction(activity, anchor);
        quickAction.addActionItem(new ActionItem(1, "Позвонить", 0, 0));
        quickAction.addActionItem(new ActionItem(2, "Маршрут", 0, 0));
        quickAction.addActionItem(new ActionItem(3, "Скрытый", 0, 0));
        // Hidden by the same id passed as the first ActionItem argument; the check on chosen below
        // treats that argument as the action id.
        quickAction.hideItem(3);
        // A one-element array, because the anonymous listener can only capture a final local but
        // must still write the chosen id back.
        final int[] chosen = {0};
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                chosen[0] = actionId;
            }
        });

        // The popup is expected to open from a click on the anchor, not from a direct show call.
        anchor.performClick();
        assertTrue(quickAction.mWindow.isShowing());
        List<String> texts = new ArrayList<>();
        collectTexts(quickAction.mWindow.getContentView(), texts);
        assertTrue(texts.contains("Позвонить"));
        assertTrue(texts.contains("Маршрут"));
        assertFalse(texts.contains("Скрытый"));

        View item = findByText(quickAction.mWindow.getContentView(), "Маршрут");
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        assertEquals(2, chosen[0]);
        assertFalse(quickAction.mWindow.isShowing());
    }

    /**
     * Returns the first TextView whose text equals text, in depth-first order, or null when none
     * matches.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
