/*
 * Static-only: the private constructor keeps AdManager from being created.
 */
package net.mivorio.dev260045.app406796;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's door to an ad network: no network is reachable here,
 * so it loads no ads. The container an ad would fill is hidden instead, so it takes no room.
 */
final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Would load a content ad into adLayout; hides adLayout instead.
     */
    static void loadContentAd(final Activity activity, final LinearLayout adLayout)
    {
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Would let the network show fresh ads; with no ads loaded there is nothing to refresh.
     */
    static void refresh()
    {
    }
}
