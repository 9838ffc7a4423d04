package com.heinrichreimersoftware.materialdrawer.structure;

/**
 * Divider item in the drawer.
 *
 *
 * 可用与分割不同的分组
 */
public class DrawerDividerItem extends DrawerItem {

    /**
     * Flags this item as a divider, used to separate groups.
     */
    public DrawerDividerItem() {
        super();
        setIsDivider(true);
    }
}
