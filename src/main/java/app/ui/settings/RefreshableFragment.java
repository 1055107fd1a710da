/*
 * The base for settings tabs that their pager host can ask to reload their data.
 */
package app.ui.settings;

import androidx.fragment.app.Fragment;

public abstract class RefreshableFragment extends Fragment {
    abstract void reload();
}
