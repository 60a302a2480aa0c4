package com.beldelin.one.fragment;

import androidx.fragment.app.Fragment;

/**
 * The tab that com.beldelin.one.MainActivity shows first and PeizhiActivity1 shows on btn_three.
 * The hosts only create it and swap it into view_content; what it showed, and whether it is the
 * page that chooses the host's instruction (mStatu, FLAG, nfcDialog) or posts the settings
 * (MainActivity.sendHttpPost), the code does not tell, so it has no view of its own.
 */
public class FragmentThree extends Fragment {
}
