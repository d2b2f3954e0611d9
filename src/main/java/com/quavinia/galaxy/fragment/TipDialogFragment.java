package com.quavinia.galaxy.fragment;

import android.view.View;

/**
 * 提示
 */

public class TipDialogFragment extends BaseFragment implements View.OnClickListener
{

  public void hideTip()
  {
    throw null;
  }

  @Override public void hide()
  {
    throw null;
  }

  /**
   * Clicks are accepted and ignored here. No state changes on click.
   */
  @Override public void onClick(View v)
  {

  }
}
