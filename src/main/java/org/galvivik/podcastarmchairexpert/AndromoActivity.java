package org.galvivik.podcastarmchairexpert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and installs the layout's toolbar (R.id.toolbar) as the action bar. The toolbar shows Up on a
 * detail screen or when the screen's parent is reachable. Up returns to that parent, or simply
 * finishes the screen when there is none.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The subclasses call super first and then look up their views, so the layout and the toolbar
     * are in place when this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    /**
     * The window title is forwarded to the toolbar by AppCompat, and getTitle() returns it too.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by the subclasses at the end of onCreateOptionsMenu(Menu), after they inflated their
     * own menu. The preferences entry stays visible only when allowed. The result is what
     * onCreateOptionsMenu(Menu) returns, so it is true for the menu to be shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean allowed) {
        MenuItem preferences = menu.findItem(R.id.preferences);
        if (preferences != null) {
            preferences.setVisible(allowed);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Meant for ads that become ready after onCreate. The ad stand-in never loads any, so nothing
     * calls it; the subclasses insert their banner again when it does run.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * With a reachable parent, the parent is brought forward: CLEAR_TOP finishes whatever lies
     * above it and SINGLE_TOP keeps the existing instance instead of creating a new one. This
     * screen finishes in every case.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (isParentReachable()) {
            Intent upIntent = getSupportParentActivityIntent();
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
        }
        finish();
        return true;
    }

    /**
     * The fully qualified class names of the app's screens (R.array.activity_000_classes).
     * ParentCheck only accepts a parent that is one of them.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Screen title passed along with analytics events.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Screen type for analytics. The analytics stand-in records nothing, so it is not read here.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen wants a custom window color. Both screens answer false, so no window
     * color is applied.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a screen that shows one item below a list. Such a screen always gets Up.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether Up can lead to a parent screen. The subclasses answer through ParentCheck.
     */
    protected abstract boolean isParentReachable();

    /**
     * When true, onCreate installs R.id.toolbar of the layout as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Receives toolbar colors taken from an image swatch. No image colors are extracted here, so
     * it is never called and the screens keep their default colors.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int bodyTextColor);

    /**
     * Sets the screen's layout. onCreate calls it before anything else looks up a view.
     */
    protected abstract void setContentView();

    /**
     * Decides whether a screen's parent can be reached with Up. Both screens keep one instance in
     * a static field and ask it from isParentReachable().
     */
    public static class ParentCheck {

        /**
         * True when the manifest names a parent for the activity and that parent is one of the
         * screens in its getParentClassNamesArray(). The style names the navigation scheme; both
         * screens pass "material" (a toolbar with an Up arrow), the only one there is, so it does
         * not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            Intent parent = activity.getSupportParentActivityIntent();
            if (parent == null || parent.getComponent() == null) {
                return false;
            }
            String parentName = parent.getComponent().getClassName();
            for (String name : activity.getParentClassNamesArray()) {
                if (parentName.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
