// Stand-in for the host's pipeline factory.
package com.wm.data;

public class IDataFactory {
	public static IData create() {
		return new ISMemDataImpl();
	}
}
