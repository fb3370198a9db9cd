/*
 * The Up arrow is resolved from the subclass's parent class names with Class.forName, and the
 * first name that loads becomes the target. A leaf screen, or one whose names resolve to nothing,
 * just finishes. The delayed ad load is one Runnable posted on the decor view in onPostCreate.
 * Both onDelayedAdLoad and onDestroy remove that runnable, so it runs at most once and never after
 * destruction.
 */
package net.mivorio.dev260045.app406796;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate places the subclass's layout through the setContentView()
 * hook and sets up the action bar, so the subclass can look up its views right after
 * super.onCreate. Once the subclass has finished onCreate, the toolbar colours are handed to
 * onToolbarSwatchReady, and a little later onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Milliseconds after creation before onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY = 2000L;

    /**
     * Answers whether a screen can go up to its parent screen.
     */
    public static class ParentChecker
    {
        /**
         * True when one of the activity's parent class names is a class of this app. The theme
         * names the look of the parent ("material"); every screen here has the one app theme, so
         * it does not narrow the choice.
         */
        public boolean isReachable(final MivorioActivity activity, final String theme)
        {
            // Uses the same lookup as Up navigation, so true here means onOptionsItemSelected can
            // start a parent.
            return findParentClass(activity) != null;
        }
    }

    /**
     * Kept in a field so removeCallbacks can match the exact runnable that was posted; a new
     * instance would not match.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        // null when the theme has no action bar; then neither the Up arrow nor hiding is applied.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    /**
     * The subclass's views exist now, so the toolbar colour goes to them: the theme's
     * colorPrimary as the swatch (-1 if it has none), and -1 for the text colour, which means
     * the colour of the toolbar theme.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getBackgroundColor(this, -1), -1);
        // Posting on the decor view runs the load on the main thread after the delay.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy()
    {
        // Removed before super.onDestroy so a pending load cannot run on a destroyed activity.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Places the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Whether the screen shows its toolbar (the action bar).
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the toolbar offers Up to the parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether this is a leaf screen, which goes up by closing itself.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Class names of the parent screens, tried in order.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The screen's title as analytics would report it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The kind of screen as analytics would report it, for example "Radio".
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Colours the subclass's views once the toolbar colours are known. swatchColor is the
     * toolbar's background colour and textColor the colour for text and icons on it; -1 means
     * none was found.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * Goes through Activity.setTitle, so the title shows wherever the window shows it, such as the
     * action bar.
     */
    protected void setToolbarTitle(final int resId)
    {
        setTitle(resId);
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu(Menu), which has already inflated its items with
     * inflater. The result of Activity's onCreateOptionsMenu decides whether the menu shows. The
     * base adds no items of its own, so neither the inflater nor the flag (false from every
     * station) is read.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once, a little after creation. A subclass loads its ads here after calling super. A
     * call made before the delay is up takes the place of the delayed one.
     */
    public void onDelayedAdLoad()
    {
        // When this runs from the post itself, nothing is pending and the remove has no effect.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    }

    /**
     * Up goes to the parent screen, or closes a leaf screen.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Other items, and Up on a screen with no reachable parent, go to the superclass.
        if ((item.getItemId() == android.R.id.home) && isParentReachable())
        {
            final Class<?> parentClass = findParentClass(this);
            // A leaf screen, or one with no parent class found, only finishes and returns to what
            // is below it in the back stack.
            if (!isDetailActivity() && (parentClass != null))
            {
                final Intent intent = new Intent(this, parentClass);
                // CLEAR_TOP clears the screens above an existing parent in the task instead of
                // stacking a second parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // finish runs in both cases, so the current screen always closes on Up.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent class name that names a class of this app, or null.
     */
    static Class<?> findParentClass(final MivorioActivity activity)
    {
        // Names are tried in array order; an empty array gives null.
        for (final String className : activity.getParentClassNamesArray())
        {
            try
            {
                // The first name that loads is returned, and later names are not tried.
                return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                // Not in this app; try the next name.
            }
        }
        return null;
    }
}
