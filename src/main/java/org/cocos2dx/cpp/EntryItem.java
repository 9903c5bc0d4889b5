/*
 * Immutable description of a settings row: key, title, optional summary, row type, optional
 * resource ids and a default value. Both short constructors make HEADER rows with null ids and a
 * null default. The full constructor stores the type and every field as given, with no checks.
 * EntryAdapter draws the row according to its type.
 */
package org.cocos2dx.cpp;

public class EntryItem implements Item {
    public final String key;
    public final String title;
    /**
     * Boxed Integer, so header rows can leave it null.
     */
    public final Integer mResourceID;
    public final Integer mValuesResourceID;
    public final String summary;
    public final String mDefaultValue;
    private final PrefType mItemType;

    public EntryItem(String headerKey, String headerTitle) {
        this.key = headerKey;
        this.title = headerTitle;
        this.summary = null;
        this.mItemType = PrefType.HEADER;
        this.mDefaultValue = null;
        this.mResourceID = null;
        this.mValuesResourceID = null;
    }

    public EntryItem(String headerKey, String headerTitle, String headerSummary) {
        this.key = headerKey;
        this.title = headerTitle;
        this.summary = headerSummary;
        this.mItemType = PrefType.HEADER;
        this.mDefaultValue = null;
        this.mResourceID = null;
        this.mValuesResourceID = null;
    }

    public EntryItem(String elementKey, String title, String summary, PrefType type, Integer resourceid, Integer valuesresourceid, String defaultvalue) {
        this.key = elementKey;
        this.title = title;
        this.summary = summary;
        this.mItemType = type;
        this.mResourceID = resourceid;
        this.mDefaultValue = defaultvalue;
        this.mValuesResourceID = valuesresourceid;
    }

    public PrefType itemType() {
        return mItemType;
    }

}
