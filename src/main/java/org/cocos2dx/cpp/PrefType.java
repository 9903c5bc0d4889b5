/*
 * Settings row kinds; EntryAdapter draws HEADER as a section divider and the rest as entries.
 */
package org.cocos2dx.cpp;

public enum PrefType {
    HEADER,
    SECTION,
    CHECKBOX,
    LIST,
    DIALOG,
    EDITDIALOG,
}
