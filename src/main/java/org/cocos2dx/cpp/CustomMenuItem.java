package org.cocos2dx.cpp;

/**
 * One caption of the popup menu. The id tells MenuItemSelectedEvent which action to run.
 */
public class CustomMenuItem {
    private String mCaption = "";
    private int mId = -1;

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
