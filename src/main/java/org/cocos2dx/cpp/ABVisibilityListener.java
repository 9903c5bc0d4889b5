/*
 * Callback contract with one no-argument method that reports a visibility change.
 */
package org.cocos2dx.cpp;

public interface ABVisibilityListener {
    void visibilityChange();
}
