/*
 * Serializable holder for one displayed item: id, name and icon, plus a banner icon and a type
 * that only the setters fill. The three-argument constructor leaves bannerIcon null and type 0,
 * and the no-argument one also leaves the id, name and icon null.
 */
package com.sonyericsson.playnowchina.android.common.widget.model;

import java.io.Serializable;

public class ItemInfo implements Serializable {

    private static final long serialVersionUID = 2202502691876383871L;

    private String ItemId;

    private String ItemName;

    private String ItemIcon;

    private String bannerIcon;

    private int type;

    /**
     * Lets callers fill every field through setters.
     */
    public ItemInfo() {
        
    }
    
    public ItemInfo(String itemId, String itemName, String itemIcon) {
        this.ItemId = itemId;
        this.ItemName = itemName;
        this.ItemIcon = itemIcon;
    }
    
    public String getItemId() {
        return ItemId;
    }

    public void setItemId(String itemId) {
        this.ItemId = itemId;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        this.ItemName = itemName;
    }

    public String getItemIcon() {
        return ItemIcon;
    }

    public void setItemIcon(String itemIcon) {
        this.ItemIcon = itemIcon;
    }

    public String getBannerIcon() {
        return bannerIcon;
    }

    public void setBannerIcon(String bannerIcon) {
        this.bannerIcon = bannerIcon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
