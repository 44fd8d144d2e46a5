/*
 * Models one navigation entry with a badge, a title and an icon. The icon URL comes from link
 * relations inherited from ResourceModel and is picked by screen density. getIcon tries the
 * device's own density name first, then each density from highest to lowest, then an "ios-icon"
 * relation. It returns null when none of these gives a non-empty URL.
 */
package com.welvatia.mobility.ui.models.navigation;

import com.welvatia.mobility.ui.models.ResourceModel;
import com.welvatia.mobility.util.ScreenDensityUtils;

public class NavigationItem extends ResourceModel {
    private String badge;
    private String icon;
    private String title;

    public String getBadge() {
        return badge;
    }

    public String getTitle() {
        return title;
    }

    /*
     * Fetch device-appropriate icon
     */
    public String getIcon() {
        String myDensity = ScreenDensityUtils.getDensityString();

        String iconUrl = getUrlStringForRel(myDensity);

        // If we didn't find an exact match...
        if (!canFetchIconUrl(iconUrl)) {
            // Search for ANY URL (starting from the best resolution we can handle)
            for (int i = ScreenDensityUtils.densityList.size() - 1; i >= 0; i--) {
                // Walks densityList from its last entry (xxxhdpi) down to ldpi, so the first
                // non-empty match is the highest density offered; e.g. a resource with only mdpi
                // and hdpi links yields the hdpi URL.
                final String res = ScreenDensityUtils.densityList.get(i);
                iconUrl = getUrlStringForRel(res);

                if (canFetchIconUrl(iconUrl)) {
                    return iconUrl;
                }
            }

            // Reached only when no density relation matched; a missing or empty ios-icon URL
            // becomes null.
            iconUrl = getUrlStringForRel("ios-icon");
            if (!canFetchIconUrl(iconUrl)) {
                iconUrl = null;
            }
        }

        return iconUrl;
    }

    private boolean canFetchIconUrl(String urlString) {
        // Null and empty are treated alike, so an empty link string counts as no icon.
        return urlString != null && urlString.length() != 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
