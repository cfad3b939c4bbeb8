/*
 * Binds contact rows showing a name, a size in megabytes and a checkbox, and keeps the checked
 * names in the default shared preferences under "smslist". The constructor parses that string into
 * mSelectedNames. Each checkbox click updates the list and writes its toString form back, which is
 * the bracketed, comma-separated format the constructor parses.
 */
package com.elmetia.kab.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.kab.R;
import com.elmetia.kab.http.item.MyContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendFriendListAdapter extends BaseAdapter {

    private Context context;

    private List<MyContact> listContacts;

    private SharedPreferences settings;

    /**
     * Checked contact first names, matched by name only, so two contacts with the same first name
     * share one checked state.
     */
    private ArrayList<String> mSelectedNames;

    public SendFriendListAdapter(Context context,
                                 List<MyContact> contacts) {
        super();
        this.context = context;
        this.listContacts = contacts;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved value is the list's toString, such as "[Ann, Bob]". Stripping the brackets and
        // splitting on ", " gives back Ann and Bob.
        String savedNames = settings.getString("smslist", "");
        savedNames = savedNames.replace("[", "").replace("]", "");
        String[] savedNamesArr = savedNames.split(", ");
        mSelectedNames = new ArrayList<String>(Arrays.asList(savedNamesArr));

    }

    @Override
    public int getCount() {
        return listContacts.size();

    }

    @Override
    public Object getItem(int position) {
        return listContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the ID, because contacts carry no ID of their own here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        MyContact mcc = listContacts.get(position);
        final String name = mcc.getFirstName();

        // A recycled row is reused as it is, and every view in it is overwritten below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_mycontact, null);

        }

        TextView FirstName = (TextView) v.findViewById(R.id.text1);
        FirstName.setText(name);

        TextView text6 = (TextView) v.findViewById(R.id.text6);
        // The size string is parsed as an int and divided by 1048576 with integer division, so
        // "5242880" shows "5M" and anything under 1 MiB shows "0M".
        text6.setText(Integer.parseInt(mcc.getfileSize()) / (1024 * 1024) + "M");

        final CheckBox boxer = (CheckBox) v.findViewById(R.id.boxer);

        // Set on every bind from the saved selection, which mSelectedNames holds parsed and each
        // click writes back, so a recycled row shows its own state rather than the previous row's.
        // Checked when the value is one of the entries.
        if (mSelectedNames.contains(name))

            boxer.setChecked(true);

        else
            boxer.setChecked(false);

        boxer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The checkbox has already toggled itself by the time of the click, so isChecked
                // gives the new state.
                if (boxer.isChecked()) {

                    mSelectedNames.add(name);

                } else {
                    mSelectedNames.remove(name);

                }

                SharedPreferences.Editor editor = settings.edit();

                // The whole list is written back on each click, so the saved selection always
                // matches mSelectedNames.
                editor.putString("smslist", mSelectedNames.toString());

                editor.commit();

            }

        });
        return v;
    }

}
