/*
 * Feeds the login menu list with one or two header rows followed by the saved logins of other
 * patrons. Row 0 is log in. When a patron is logged in, row 1 is log out with that patron's name,
 * and history entries start after the headers.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.caltedor.meescan.c84026941.R;

import java.util.ArrayList;

class LoginHistoryAdapter extends BaseAdapter {
    private int headerCount = 0;
    private final ArrayList<LoginHistoryEntry> entries;
    private final LayoutInflater inflater;
    private Context context;

    LoginHistoryAdapter(Context context) {
        // The entries are copied into a new list once, here, so history changes made later appear
        // only in a new adapter.
        entries = LoginHistory.getInstance().getOthers();
        inflater = LayoutInflater.from(context);
        this.context = context;
        headerCount = TextUtils.isEmpty(ScanSession.getInstance().getPatronCode()) ? 1 : 2;
    }

    @Override
    public int getCount() {
        return headerCount + entries.size();
    }

    @Override
    public LoginHistoryEntry getItem(int position) {
        if (position >= headerCount)
            return entries.get(position - headerCount);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Entry rows get ids 0, 1 and so on, while header rows get -1 and -2, so the two never
        // clash. Example with two headers: position 1 gives -2, and position 3 gives entry 1 with
        // id 1.
        return position >= headerCount ? position - headerCount : -1 - position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate the layout for this row only if necessary.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.login_history_item, parent, false);

        TextView patronName = (TextView)convertView.findViewById(R.id.patron_name);
        TextView patronCode = (TextView)convertView.findViewById(R.id.patron_code);
        ImageView icon = (ImageView)convertView.findViewById(R.id.user_icon);
        View divider = convertView.findViewById(R.id.divider);

        // getItem returns null only for header rows, which selects the branch below.
        LoginHistoryEntry entry = getItem(position);
        if (entry != null) {
            patronName.setText(entry.patronName);
            String displayCode = entry.displayCode;
            // Rows are recycled, so each branch sets the icon and the code's visibility again.
            patronCode.setText(TextUtils.isEmpty(displayCode) ? entry.patronCode : displayCode);
            patronCode.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.user_75);
        } else {
            Resources res = context.getResources();
            String name = ScanSession.getInstance().getPatronName();
            // The log-out label uses the first non-empty value among the name, the display code
            // and the patron code.
            if (TextUtils.isEmpty(name)) {
                name = ScanSession.getInstance().getPatronDisplayCode();
                if (TextUtils.isEmpty(name)) {
                    name = ScanSession.getInstance().getPatronCode();
                }
            }
            patronName.setText(position == 0 ? res.getString(R.string.log_in) : res.getString(R.string.log_out, name));
            patronCode.setVisibility(View.GONE);
            icon.setImageResource(position == 0 ? R.drawable.log_in_75 : R.drawable.log_out_75);

            // The login/logout entry is special.  It may have a divider.
            if (position == headerCount - 1 && entries.size() > 0) {
                // Only the last header row gets a divider, and only when entries follow it; with
                // nobody logged in, that row is position 0.
                divider.setVisibility(View.VISIBLE);
                return convertView;
            }
        }

        // Anything that is not the special case will have no divider.
        divider.setVisibility(View.GONE);

        return convertView;
    }
}
