/*
 * Item-click handler for the search list. It flips the tapped row's checked flag, swaps the row's
 * state image between the checked and unchecked checkbox drawables, and asks the adapter to
 * redraw. The position indexes devices, checked and searchResults alike.
 */
package com.jallevan.control;

import android.view.View;
import android.widget.AdapterView;

import com.jallevan.newipc.sevenlinks.R;

import java.util.HashMap;

class SearchItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
    final DeviceSearchManager manager;

    SearchItemClickListener(DeviceSearchManager manager)
    {
        this.manager = manager;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        manager.checked[position] = !manager.checked[position];
        HashMap searchResult = (HashMap)manager.searchResults.get(position);
        searchResult.remove("state");
        if (manager.checked[position]) {
            searchResult.put("state", R.drawable.list_checkbox_yes);
        } else {
            searchResult.put("state", R.drawable.list_checkbox_no);
        }
        manager.searchAdapter.notifyDataSetChanged();
    }
}
