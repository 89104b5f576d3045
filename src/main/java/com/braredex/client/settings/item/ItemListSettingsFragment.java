/*
 * Shows a searchable list of items fetched from the connector service and opens the item edit
 * screen for a tapped or new item. onCreateView wires the views, a debounced search box and the
 * click handlers. onResume, each pause in typing and closing the search box all call refreshList,
 * which sends the current search text to the connector service. On success it replaces the list
 * adapter and on failure it shows a toast, with the progress bar visible while the request runs.
 * Both ways into the edit screen first call doClear on the activity-scoped ItemEditViewModel; a
 * tapped item travels in the bundle under "item", while a new item gets no bundle.
 */
package com.braredex.client.settings.item;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.item.Item;

public class ItemListSettingsFragment extends Fragment {
    ProgressBar progressBar;
    ListView listview;
    ConstraintLayout findBox;
    private EditText findText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the find, import/export and create
        // menu entries never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_item_list, container, false);

        PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        findBox = view.findViewById(R.id.findBox);
        // The search box starts hidden; onResume shows it again whenever search text remains.
        findBox.setVisibility(View.GONE);

        findText = view.findViewById(R.id.findText);
        findText.setText("");

        ImageView cancelFind = view.findViewById(R.id.cancelFind);
        // Closing the box also clears the text and reloads, because refreshList always filters by
        // whatever findText holds, so an empty box brings back the full list.
        cancelFind.setOnClickListener(v -> {
            if (getActivity() != null) {
                HideKeyboard.hideKeyboard(getActivity());
            }
            findBox.setVisibility(View.GONE);
            findText.setText("");
            refreshList();
        });
        // Debounce search: refresh the list only after typing pauses
        Handler handler = new Handler();
        // A single Runnable instance is kept so that removeCallbacks below can find and cancel the
        // pending post.
        Runnable filterRunnable = this::refreshList;
        findText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending refresh and schedules a new one 500 ms later,
                // so typing four letters quickly sends one request, 500 ms after the last letter.
                handler.removeCallbacks(filterRunnable);
                handler.postDelayed(filterRunnable, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listview = view.findViewById(R.id.listview);
        listview.setOnItemClickListener((parent, view1, position, id) -> {
            // The adapter is always the ItemArrayAdapter set by refreshList; before the first load
            // the list has no rows, so no click can arrive.
            ItemArrayAdapter adapter = (ItemArrayAdapter) ((ListView) parent).getAdapter();
            Item selectedItem = adapter.getItem(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("item", selectedItem);
            // This is the same clearing and navigation as createItem, except that the chosen item
            // is passed along.
            new ViewModelProvider(getActivity()).get(ItemEditViewModel.class).doClear();
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(
                    R.id.action_itemListSettingsFragment_to_itemEditFragment,
                    bundle
            );
        });

        Button create = view.findViewById(R.id.create);
        create.setOnClickListener(v -> {
            createItem();
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // If a search is still typed, the box is shown so the filter behind the list stays
        // visible.
        if (!findText.getText().toString().isEmpty()) {
            findBox.setVisibility(View.VISIBLE);
        }

        // The list is fetched again each time the fragment resumes, for example after the edit
        // screen is popped.
        refreshList();
    }

    public void refreshList() {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        ConnectorService connectorService = PosApplication.get().getConnectorService();
        Context context = getContext();

        // No context means the fragment is not attached, so no request is made and the progress
        // bar is left alone.
        if (context == null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // An empty string is sent when nothing is typed. On success, a new adapter replaces the
        // old one rather than updating it.
        connectorService.getItems(
                apiKey,
                findText.getText().toString(),
                items -> {
                    ItemArrayAdapter itemArrayAdapter = new ItemArrayAdapter(context, items);
                    listview.setAdapter(itemArrayAdapter);
                    progressBar.setVisibility(View.GONE);
                },
                message -> {
                    // The error callback can arrive after the fragment has detached, so the
                    // context is checked again instead of reusing the captured one.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    progressBar.setVisibility(View.GONE);
                }
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.item_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled entries return true; any other id is passed to the superclass.
        int id = item.getItemId();
        if (id == R.id.menu_main_find) {
            findBox.setVisibility(View.VISIBLE);
            findText.requestFocus();
            return true;
        } else if (id == R.id.menu_export_import) {
            Util.goToOffice(getActivity(), Util.Page.importExport);
            return true;
        } else if (id == R.id.menu_create_item) {
            createItem();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Navigating with a null bundle leaves the edit screen without an "item" argument, which
     * separates creating from editing.
     */
    private void createItem() {
        new ViewModelProvider(getActivity()).get(ItemEditViewModel.class).doClear();
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(
                R.id.action_itemListSettingsFragment_to_itemEditFragment,
                null
        );
    }
}
