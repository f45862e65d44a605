package tv.teldelio.home.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelBean implements Serializable {

    public enum ChannelType {
        APPS, INSTALLED, MEDIA
    }

    public String name;

    public String key;

    public int id;

    public ChannelType type;

    public ChannelBean(JSONObject jsonObj) throws JSONException {
        name = jsonObj.getString("name");
        key = jsonObj.getString("key");
        id = jsonObj.getInt("id");

        // A missing "type" gives APPS. A value other than apps, installed or media, in any case, makes
        // valueOf throw IllegalArgumentException rather than JSONException.
        type = ChannelType.APPS; // default type
        if (jsonObj.has("type")) {
            String typeStr = jsonObj.getString("type");
            type = ChannelType.valueOf(typeStr.toUpperCase());
        }
    }

}
