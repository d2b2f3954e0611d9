package com.quavinia.galaxy.fragment;

import android.view.View;

import com.dami.tv.R;

/**
 * 提示
 */

public class TipDialogFragment extends BaseFragment implements View.OnClickListener
{

  /**
   * Hides the tip when it is visible; otherwise nothing happens.
   */
  public void hideTip()
  {
    if (isVisible()) {
      hide();
    }
  }

  @Override public String getFragmentTag()
  {
    return "TipDialogFragment";
  }

  /**
   * The same tip layout as the rest reminder: a text and one button.
   */
  @Override public int getLayoutId()
  {
    return R.layout.view_rest_tip;
  }

  @Override public void bindViews(View view)
  {
    view.findViewById(R.id.tvSure).setOnClickListener(this);
    setInitialized(true);
  }

  /**
   * Clicks are accepted and ignored here. No state changes on click.
   */
  @Override public void onClick(View v)
  {

  }
}
