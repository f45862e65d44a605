/*
 * Contract for objects that fill a GridView or row with apps. The host supplies views, a channel
 * and the hidden apps, calls refresh to populate them, and forwards download progress.
 */
package tv.teldelio.home;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.events.Event;

public interface AppGridFiller {

    /**
     * ROW and GRID name the two layouts a filler can target.
     */
    enum FILL_TYPE {
        ROW,
        GRID
    }

    BaseAdapter getGridAdapter();

    int getRowViewId();

    void refresh();

    void setChannel(ChannelBean channelBean);

    void setChannelRow(View view);

    void setEmptyView(View view);

    void setGridView(GridView gridView);

    void setHidddenApps(List<String> list);

    void setTitleView(TextView textView);

    void updateProgress(Event.DownloadProgressEvent downloadProgressEvent);
}
