/*
 * Settings screen that lists the company's taxes and navigates to the edit screen, either for the
 * tapped tax or for a new one. The list is loaded asynchronously from the connector service, both
 * when the view is created and again on each resume. The adapter is rebuilt from scratch on every
 * load. The progress bar is shown while a request is in flight and hidden on both success and
 * error.
 */
package com.braredex.client.settings.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.tax.Tax;

public class TaxListFragment extends Fragment {

    /**
     * Kept as fields so that the asynchronous callbacks in refreshList can reach the views after
     * onCreateView has returned.
     */
    ListView listview;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu, including the create-tax entry, would not be added to
        // the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(R.layout.fragment_settings_tax_list, container, false);

        // Asks the application to refresh the company data if it judges that necessary, before the
        // list is loaded.
        PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();

        listview = view.findViewById(R.id.listview);

        listview.setOnItemClickListener((parent, view1, position, id) -> {
            // The clicked tax is taken from the adapter currently on the list, which is the one
            // set by the latest successful refreshList.
            Tax tax = ((TaxItemAdapter)((ListView)parent).getAdapter()).getItem(position);

            // Handle item click
            Bundle bundle = new Bundle();
            // The Tax is passed as a Serializable under the key "tax", which the edit destination
            // must read with the same key.
            bundle.putSerializable("tax", tax);
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_taxListFragment_to_taxEditFragment, bundle);
        });
        progressBar = view.findViewById(R.id.progressBar);
        // The bar starts hidden; refreshList, called just below, shows it again while loading.
        progressBar.setVisibility(View.GONE);

        view.findViewById(R.id.create).setOnClickListener(view1 -> createNewTax());

        refreshList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume makes changes saved on the edit screen appear when the user
        // navigates back here.
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tax_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PosApplication.get().getSettingsStorage();
        // The menu entry and the on-screen create button both lead to the same createNewTax
        // navigation.
        if (item.getItemId() == R.id.menu_create_tax) {
            createNewTax();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires onCreateView to have run first, because it touches progressBar and listview
     * directly.
     */
    public void refreshList() {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        ConnectorService connectorService = PosApplication.get().getConnectorService();

        progressBar.setVisibility(View.VISIBLE);

        connectorService.getTaxes(apiKey, s -> {
            // The fragment may have been detached before the response arrived. Without a context
            // no adapter can be built, so the result is dropped.
            if (getContext() == null) {
                return;
            }
            final TaxItemAdapter items = new TaxItemAdapter(getContext(), s);
            listview.setAdapter(items);
            progressBar.setVisibility(View.GONE);
        }, error -> {
            if (getContext() != null) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
            // The bar is hidden even when the fragment is detached, so it never stays spinning
            // after an error.
            progressBar.setVisibility(View.GONE);
        });
    }

    private void createNewTax() {
        // A null bundle means the edit screen receives no "tax" argument, which distinguishes
        // creating a tax from editing one.
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_taxListFragment_to_taxEditFragment, null);
    }
}
