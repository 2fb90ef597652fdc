// Stand-in for the AdWhirl ad SDK (not on Maven Central): only the callback interface the app implements; shows nothing.
package com.adwhirl;

public class AdWhirlLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}
}
