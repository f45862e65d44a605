/*
 * An entry in search results: an installed app or a web app, with its title, package and store.
 */
package tv.teldelio.home.data;

public class SearchApp {

    public enum TYPE {
        INSTALLED_APP, WEB_APP
    }

    public TYPE appType;

    public String title;

    public String pkg;

    public AppStore appStore;

}
