/*
 * Stand-in for the cocos2d-x engine's renderer, which draws the engine's scenes. It draws nothing.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
}
