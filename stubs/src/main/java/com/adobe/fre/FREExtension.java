// Stand-in for the Adobe AIR runtime's FREExtension: the class a native extension starts from.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
