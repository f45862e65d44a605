/*
 * Describes an app store by name, package, rank and enabled flag.
 */
package tv.teldelio.home.data;

import java.io.Serializable;

public class AppStore implements Serializable {
	
	public String name;
	
	public String pkg;
	
	public int rank;
	
	public boolean enabled;

	@Override
	public boolean equals(Object object) {
		if (object != null && object instanceof AppStore) {
			return ((AppStore) object).pkg.equals(pkg);
		}
		return false;
	}
	
	@Override
	public String toString() {
		return pkg;
	}

	public AppStore(String name) {
		this.name = name;
		pkg = null;
		rank = -1;
		enabled = false;
	}
	
	public AppStore() {
	}

}
