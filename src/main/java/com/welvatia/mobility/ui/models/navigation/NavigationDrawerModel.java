/*
 * Extends ResourceFragmentModel with a list of navigation entries, which this class exposes only
 * through a getter and never sets.
 */
package com.welvatia.mobility.ui.models.navigation;

import com.welvatia.mobility.ui.models.ResourceFragmentModel;

import java.util.List;

public class NavigationDrawerModel extends ResourceFragmentModel {
    private List<NavigationItem> items;

    public List<NavigationItem> getItems() {
        return items;
    }
}
