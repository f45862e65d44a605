/*
 * Gives typed access to the private SharedPreferences file "MyPrefs". Each reader method returns a
 * field bound to one key and its default. edit() returns an editor whose methods return fields for
 * the same keys, so several writes can be chained. The readers and the editor must use identical
 * key strings, or a write lands on a key that no reader looks at.
 */
package tv.teldelio.home.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class MyPrefs_ extends SharedPreferencesHelper {

      private Context context_;

      public MyPrefs_(Context context_) {
            // MODE_PRIVATE limits the file to this app. Every instance built from any of the app's
            // Contexts reads the same file.
            super (context_.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE));
            this.context_ = context_;
      }

      /**
       * Each call makes a new editor over the same preferences. Changes made through it are not
       * stored until it is applied.
       */
      public MyPrefsEditor_ edit() {
            return new MyPrefsEditor_(getSharedPreferences());
      }

      /**
       * An unset key reads as its default: 0 for both timestamps, true for showGooglePlay and
       * false for the two override flags.
       */
      public LongPrefField channelsLastUpdate() {
            return longField("channelsLastUpdate", 0L);
      }

      public BooleanPrefField showGooglePlay() {
            return booleanField("showGooglePlay", true);
      }

      public BooleanPrefField overrideOem() {
            return booleanField("overrideOem", false);
      }

      public BooleanPrefField overrideFeatures() {
            return booleanField("overrideFeatures", false);
      }

      public StringPrefField oem() {
            return stringField("oem", "");
      }

      public LongPrefField mediaAppsLastUpdated() {
            return longField("mediaAppsLastUpdated", 0L);
      }

      public static final class MyPrefsEditor_
          extends EditorHelper<MyPrefsEditor_> {

            /**
             * The constructor is package-private, so code outside this package can get an editor
             * only through edit().
             */
            MyPrefsEditor_(SharedPreferences sharedPreferences_) {
                  super (sharedPreferences_);
            }

            public LongPrefEditorField<MyPrefsEditor_> channelsLastUpdate() {
                  return longField("channelsLastUpdate");
            }

            public BooleanPrefEditorField<MyPrefsEditor_> showGooglePlay() {
                  return booleanField("showGooglePlay");
            }

            public BooleanPrefEditorField<MyPrefsEditor_> overrideOem() {
                  return booleanField("overrideOem");
            }

            public BooleanPrefEditorField<MyPrefsEditor_> overrideFeatures() {
                  return booleanField("overrideFeatures");
            }

            public StringPrefEditorField<MyPrefsEditor_> oem() {
                  return stringField("oem");
            }

            public LongPrefEditorField<MyPrefsEditor_> mediaAppsLastUpdated() {
                  return longField("mediaAppsLastUpdated");
            }
      }
}
