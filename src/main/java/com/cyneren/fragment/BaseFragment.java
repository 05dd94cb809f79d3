/*
 * Fragment base whose onClick does nothing, leaving click handling to subclasses that override it.
 */
package com.cyneren.fragment;

import android.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
