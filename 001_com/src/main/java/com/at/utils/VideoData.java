/*
 * Holds a clip's name, callback handle, play position and playing flag.
 */
package com.at.utils;

class VideoData {
	public String name;
	public int luaCallbackFunction;
	public int playPosition;
	public boolean isPlay;
}
