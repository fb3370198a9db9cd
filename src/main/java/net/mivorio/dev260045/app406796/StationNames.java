/*
 * getLabelId picks a label resource: the activity's own if it has one, else the app's. getLabel
 * turns such an id into text and falls back to the package manager's label when the id is 0, so a
 * caller can keep the id and resolve it later.
 */
package net.mivorio.dev260045.app406796;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names a station by its label, for texts such as listening_to.
 */
final class StationNames
{
    private StationNames()
    {
    }

    /**
     * The string resource of the label of the screen context is (its android:label), else of the
     * app. 0 when the label is no resource.
     */
    static int getLabelId(final Context context)
    {
        int labelId = context.getApplicationInfo().labelRes;
        // Only an Activity has a component to look up, so any other context keeps the app label.
        if (context instanceof Activity)
        {
            try
            {
                final int screenLabelId = context.getPackageManager().getActivityInfo(
                        ((Activity) context).getComponentName(), 0).labelRes;
                // 0 means the activity declares no label resource of its own, so the app's label
                // is kept.
                if (screenLabelId != 0)
                {
                    labelId = screenLabelId;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Not in the manifest: the app's label stands.
            }
        }
        return labelId;
    }

    /**
     * The label for a getLabelId result. For 0, the app's label as the manifest gives it.
     */
    static String getLabel(final Context context, final int labelId)
    {
        if (labelId != 0)
        {
            return context.getString(labelId);
        }
        // loadLabel also covers a label written as plain text rather than as a resource.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
