/*
 * Stand-in for the NavigationLiveo drawer library's listener (br.liveo, served by no registry):
 * own code written from MainActivity's calls, with only the methods it overrides.
 */
package br.liveo.interfaces;

import android.view.Menu;
import android.view.View;

public interface NavigationLiveoListener {

    void onItemClickNavigation(int position, int layoutContainerId);

    void onPrepareOptionsMenuNavigation(Menu menu, int position, boolean visible);

    void onClickUserPhotoNavigation(View v);

    void onClickFooterItemNavigation(View v);
}
