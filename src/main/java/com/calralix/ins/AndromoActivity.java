package com.calralix.ins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of every screen: content, toolbar, Up navigation and the hooks the screens override. */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /** Decides whether Up leads to one of the screen's parent screens. */
    public static class ParentChecker {
        /** The first parent class that can be opened, or null. */
        Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names == null ? new String[0] : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app: try the next one
                }
            }
            return null;
        }

        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    private static final ParentChecker parentChecker = new ParentChecker();

    /** Sets the screen's content; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the toolbar's colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    /** Called once the content is shown, so that a screen can attach its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar ab = getSupportActionBar();
                ab.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now, so it can colour them.
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(titleRes);
        }
    }

    /** Inflates nothing itself: the screen has already filled the menu; the flag is the screen's. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAbout) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentChecker.findParent(this);
            if (parent != null && !isDetailActivity()) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
