/*
 * Resource model with a title, which ResourceFragment shows in the action bar when set.
 */
package com.welvatia.mobility.ui.models;

public class ResourceFragmentModel extends ResourceModel {
    private String title;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String newTitle) {
        this.title = newTitle;
    }
}
