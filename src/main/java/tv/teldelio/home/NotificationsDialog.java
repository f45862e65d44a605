/*
 * Dialog that shows one notification's title and message, with a close image and an optional "more
 * info" button that opens the help URL in a browser. The constructor builds the view, wires both
 * clicks and shows the dialog itself, so creating an instance is enough to display it.
 */
package tv.teldelio.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationsDialog extends Dialog {

    private String mTitle, mMessage, mHelpUrl;
    private Context mContext;

    public NotificationsDialog(Context context, String title, String msg, String helpUrl) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(true);
        mContext = context;
        mTitle = title;
        mMessage = msg;
        mHelpUrl = helpUrl;
        // An empty URL is folded into null, so the single null check below decides whether the
        // button is shown and wired. With an empty string the button stays in its layout state and
        // gets no listener.
        if (mHelpUrl != null && mHelpUrl.isEmpty()) {
            mHelpUrl = null;
        }

        View view = ((LayoutInflater)mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_dialog, null);
        setContentView(view);
        ImageView imgClose = (ImageView) view.findViewById(R.id.imageViewClose);

        imgClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotificationsDialog.this.dismiss();
            }
        });

        TextView tvTitle = (TextView)view.findViewById(R.id.textViewTitle);
        TextView tvMsg = (TextView)view.findViewById(R.id.textViewMessage);

        tvTitle.setText(mTitle);
        tvMsg.setText(mMessage);
        if (mHelpUrl != null) {
            Button btnMoreInfo = (Button)view.findViewById(R.id.btnMoreInfo);
            btnMoreInfo.setVisibility(View.VISIBLE);
            btnMoreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is parsed only when clicked. ACTION_VIEW lets the system choose the
                    // app that handles it, and the start goes through the context given to the
                    // constructor.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHelpUrl));
                    mContext.startActivity(browserIntent);
                }    
            });
        }
        // Calling show here makes construction display the dialog at once.
        show();
    }
}
