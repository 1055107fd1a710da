package preferences;

import base.BaseFragment;

/**
 * The settings' help page, in its plainest form: nothing in the app opens it.
 */
public class HelpFragment extends BaseFragment {
}
