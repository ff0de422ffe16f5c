/*
 * Holds one list app: the catalogue fields are fixed by the constructor and only read back, while
 * state and checkedForTurnKey are mutable flags the lists set. Serialization writes both flags,
 * but readObject resets state to -1 on read.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * An app of a list (the "AppInfoList" items). Lists of it are cached in files.
 */
public class AppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String packageName;

    private float size;

    private float grade;

    private String smallIcon;

    private boolean isFree;

    private float price;

    private String versionName;

    private int versionCode;

    private String publisher;

    /**
     * The app state shown by the lists (CommonConstants.APP_STATE_*); -1 until computed.
     */
    private int state = -1;

    /**
     * False until set; unlike state it is not reset by readObject, so a cached file restores it as
     * written.
     */
    private boolean checkedForTurnKey;

    /**
     * Stores the arguments as given, with no check on null or range.
     */
    public AppInfo(String id, String name, String packageName, float size, float grade,
            String smallIcon, boolean isFree, float price, String versionName, int versionCode,
            String publisher) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.size = size;
        this.grade = grade;
        this.smallIcon = smallIcon;
        this.isFree = isFree;
        this.price = price;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.publisher = publisher;
    }

    /**
     * A state read back from a file is stale: it is computed again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject must run first: it fills every field, state included, from the stream,
        // and the reset below then overwrites that value.
        in.defaultReadObject();
        state = -1;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public float getSize() {
        return size;
    }

    public float getGrade() {
        return grade;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public boolean getIsFree() {
        return isFree;
    }

    public float getPrice() {
        return price;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getPublisher() {
        return publisher;
    }

    public int getState() {
        return state;
    }

    /**
     * No range check: any int is stored, including -1, which readObject also uses.
     */
    public void setState(int state) {
        this.state = state;
    }

    public boolean isCheckedForTurnKey() {
        return checkedForTurnKey;
    }

    public void setCheckedForTurnKey(boolean checkedForTurnKey) {
        this.checkedForTurnKey = checkedForTurnKey;
    }
}
