/*
 * Contract for rows that report their PrefType, which EntryAdapter switches on to choose a layout.
 */
package org.cocos2dx.cpp;

public interface Item {
    PrefType itemType();
}
