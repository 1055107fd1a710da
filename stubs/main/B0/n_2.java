package B0;

import android.content.Context;
import android.content.res.Resources;

/** Stand-in for Play services' StringResourceValueReader: an app string resource by its name. */
public class n_2 {
    private final Resources resources;
    private final String packageName;

    public n_2(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    /** The string, or null when the app has no string of that name. */
    public String a(String name) {
        int id = resources.getIdentifier(name, "string", packageName);
        return id == 0 ? null : resources.getString(id);
    }
}
