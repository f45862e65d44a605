/*
 * Parses a JSON array of objects into a list of package-name and rank pairs, one BasicApp per
 * element, kept in array order.
 */
package tv.teldelio.home;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BasicApp {
	public String pkgName;
    public int rank;
    
    BasicApp(String name, int rank) {
        this.pkgName = name;
        this.rank = rank;
    }

    /**
     * Throws JSONException if the text is not an array or any element lacks a string pkgName or an
     * int rank, so no partial list is returned.
     */
    public static List<BasicApp> build(String json) throws JSONException {
    	List<BasicApp> apps = new ArrayList<BasicApp>();
    	JSONArray array = new JSONArray(json);
    	for (int i =  0; i < array.length(); i++) {
    		final JSONObject object = array.getJSONObject(i);
    		apps.add(new BasicApp(object.getString("pkgName"),object.getInt("rank")));
    	}
    	return apps;
    }
}
