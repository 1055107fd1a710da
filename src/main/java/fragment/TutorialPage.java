package fragment;

import androidx.fragment.app.Fragment;

/**
 * One page of the tutorial pager.
 */
public class TutorialPage extends Fragment {
}
