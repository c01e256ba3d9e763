/*
 * Base activity the app's screens extend. onCreate sets the theme before super.onCreate, has the
 * subclass inflate its layout, installs the toolbar and resolves an Up target once.
 * onOptionsItemSelected later reuses that cached target. Subclasses supply the layout, the toolbar
 * switch and the candidate parent class names through abstract hooks, and onPostCreate gives them
 * two callbacks after creation. ThemeHelper compares the theme_name attribute of a context's theme
 * with a given name.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate applies the app theme, lets the screen set its content
 * through the no-argument setContentView() hook and then makes R.id.toolbar the action bar when
 * the screen enables it. After creation the screen hears onToolbarSwatchReady(-1, -1) (no palette
 * swatch is computed) and onDelayedAdLoad(). Up leads to the first class of
 * getParentClassNamesArray() that exists and is not the screen itself, when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The activity Up leads to, or null when there is none. */
    private Class<?> parentClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window and the views inflated below
        // pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // The subclass hook runs first because the toolbar lookup below depends on the layout it
        // inflates.
        setContentView();

        if(isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the theme's default action bar, if it has one,
            // in place.
            if(toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // The lookup is resolved once per creation and kept in parentClass, so
        // onOptionsItemSelected does not repeat it.
        parentClass = isParentReachable() ? findParentClass() : null;
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow appears only when there is both an action bar and a resolved parent.
        if(actionBar != null && parentClass != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // No palette is computed, so both swatch colours are "none".
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /**
     * Tries each name with Class.forName in array order. A null array gives null, and so do names
     * that all fail to load or all name this screen's own class.
     */
    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if(names != null) {
            for(String name : names) {
                try {
                    Class<?> c = Class.forName(name);
                    // Skipping the screen's own class means Up never relaunches the current
                    // activity.
                    if(c != getClass()) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; the next name is tried.
                }
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button. Without a parent the click falls through to the
        // default handling.
        if(item.getItemId() == android.R.id.home && parentClass != null) {
            Intent intent = new Intent(this, parentClass);
            // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the parent in the task
            // and finishes the activities above it, rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is also finished, which covers the case where the parent was not below
            // it in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the screens once they have inflated their own items into menu. This base adds no
     * items of its own (the screens pass false for addBaseItems), so the menu is shown as it is.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems are not used. The result is whatever the framework's
        // onCreateOptionsMenu returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the toolbar's (the action bar's) title from a string resource.
     */
    public void setToolbarTitle(int resId) {
        // Activity.setTitle also reaches the support action bar once setSupportActionBar has run.
        setTitle(resId);
    }

    /**
     * Called after creation, once the screen's views exist. Screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    /** The screen calls setContentView(int) with its layout here. */
    protected abstract void setContentView();

    /** The palette colours for the screen; -1 means no swatch. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the activities Up may lead to, first found first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Whether Up to a parent is offered at all. */
    protected abstract boolean isParentReachable();

    /**
     * Tells which theme family the app's theme belongs to (the theme's R.attr.theme_name).
     */
    public static class ThemeHelper {

        public boolean isTheme(Context context, String name) {
            // The attribute is read from the context's theme. recycle() hands the TypedArray back
            // to the framework, so it must come after getString.
            TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.theme_name});
            String themeName = a.getString(0);
            a.recycle();
            // Calling equals on name makes a theme without theme_name (a null string) give false.
            // The name itself must not be null.
            return name.equals(themeName);
        }
    }
}
