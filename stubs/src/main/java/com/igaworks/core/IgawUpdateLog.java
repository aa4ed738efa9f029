// Stand-in for the ad SDK's (IGAWorks) IgawUpdateLog: only the version field that ADBrixUpdateLog sets.
package com.igaworks.core;

public class IgawUpdateLog {
	public static String VERSION;
}
