/*
 * Adapter that turns the Notifications activity's array of NotificationsInfo into list rows
 * showing only the title. Each title gets a click listener that opens a NotificationsDialog with
 * that entry's title, description and help URL.
 */
package tv.teldelio.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class NotificationsListAdapter extends BaseAdapter {

    private Context mContext;
    private Notifications.NotificationsInfo[] mInfo;
    /**
     * Static, so it is shared by every adapter instance and replaced by each constructor call.
     */
    private static LayoutInflater mInflater = null;

    public NotificationsListAdapter(Context context, Notifications.NotificationsInfo[] info) {
        mContext = context;
        mInfo = info;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mInfo.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the NotificationsInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is, and a new one is inflated only when the list supplies
        // none.
        if (convertView == null)
            vi = mInflater.inflate(R.layout.notifications_list_item, null);

        TextView title = (TextView)vi.findViewById(R.id.textViewTitle);

        title.setText(mInfo[pos].mTitle);

        // The listener is set again on every bind, and pos is final and captured, so a recycled
        // row always opens the entry it currently shows.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationsDialog dialog = new NotificationsDialog(mContext,
                                                                     mInfo[pos].mTitle,
                                                                     mInfo[pos].mDescription,
                                                                     mInfo[pos].mHelpUrl);
                dialog.show();
            }    
        });

        return vi;
    }
}
