/*
 * Embeds the bill grid without its own search box or progress bar, taking its search text from a
 * SearchModel shared through the activity. It does anything only while the quick-tab setting is
 * bills: onResume then subscribes to EventBus and to the search LiveData, and onPause undoes both.
 * filterAndRefresh chooses between a local search and refreshList, which fetches from storage,
 * applies the colour filter and rebuilds the grid through BillUtil. Websocket events trigger a
 * refresh 500 ms later that keeps the current search.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.search.SearchModel;
import com.braredex.client.settings.QuickTabMode;
import com.braredex.client.websocket.deserializer.Message;
import com.braredex.client.websocket.deserializer.OnBillChangeMessage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BillListSimpleInnerFragment extends Fragment {

    LinearLayout variableGridMain;
    /**
     * Last search text applied; the observer compares against it to skip values it has already
     * handled.
     */
    private String findText = "";
    
    List<Bill> billList = null;
    /**
     * Main-looper handler that delays refreshes triggered by websocket messages and collapses
     * several into one.
     */
    private Handler handler = null;
    ColorFilter colorFilter = new ColorFilter(); 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bill_list_simple_inner, container, false);

        variableGridMain = v.findViewById(R.id.variableGridMain);
        
        handler = new Handler(Looper.getMainLooper());
        // A change in the colour filter reloads the list from storage without any search text.
        colorFilter.initFilter(v, () -> refreshList(null));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause test the same setting, so onPause undoes exactly what onResume did.
        if (PosApplication.get().getSettingsStorage().getQuickTabMode() == QuickTabMode.bills) {
            EventBus.getDefault().register(this);

            // The model is scoped to the activity, so search text set elsewhere in the same
            // activity reaches this fragment.
            SearchModel searchModel = new ViewModelProvider(getActivity()).get(SearchModel.class);
            // A new observer is added on each resume, and onPause removes the observers registered
            // with this fragment as owner.
            searchModel.getFindText().observe(this, newFindText -> {
                if (!findText.equals(newFindText)) {
                    findText = newFindText;
                    filterAndRefresh(newFindText);
                }
            });

            // The current value is also applied directly; a null value falls through to a plain
            // refresh.
            filterAndRefresh(searchModel.getFindText().getValue());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (PosApplication.get().getSettingsStorage().getQuickTabMode() == QuickTabMode.bills) {
            ViewModelProvider model = new ViewModelProvider(getActivity());

            SearchModel searchModel = model.get(SearchModel.class);
            searchModel.getFindText().removeObservers(this);

            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Event event) {
        if (event.getEventType() == EventType.websocketMessage) {
            Message message = event.getMessage();
            if (message == null) {
                // Without a message, refresh the list after a short delay.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> filterAndRefresh(findText), 500);
                return;
            }
            if (message instanceof OnBillChangeMessage) {
                handler.removeCallbacksAndMessages(null);
                BillId id = ((OnBillChangeMessage) message).getBillId();
                handler.postDelayed(() -> {
                    if (findText != null && !findText.isEmpty())
                        filterAndRefresh(findText);
                    else
                        refreshList(id);
                }, 500);
            }
        }
    }

    /**
     * Always loads from storage and ignores any search text. Errors are dropped and the grid keeps
     * its previous contents; returns early without a context.
     */
    public void refreshList(BillId addedBillId) {
        Context context = getContext();
        if (context == null)
            return;

        PosApplication.get().getBillsStorage().getBills(result -> {
            colorFilter.refreshVisibilityFilter(result);
            BillUtil.orderBillList(result);

            billList = colorFilter.applyColorFilter(result);
            BillUtil.generateGrid(context, variableGridMain, billList, addedBillId, onClickListener);
        }, error -> {
        });
    }

    private final View.OnClickListener onClickListener = view -> {
        BillView billView = (BillView)view;
        // Unlike the outer fragment, this shows no progress indicator and ignores load errors; the
        // cast holds because generateGrid attaches this listener only to BillView tiles.
        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        PosApplication.get().getBillsStorage().getBill(billView.getBillId(),
                bill -> {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bill", bill);
                    bundle.putSerializable("addedToBill", false);
                    navController.navigate(R.id.billFragment, bundle);
                },
                error -> {
                });
    };

    /**
     * Null or empty text shows the normal colour-filtered list from storage. Any other text
     * searches the locally stored bills; for example 'ann' keeps bills whose customer, bill or
     * user name contains it.
     */
    public void filterAndRefresh(String find) {
        if (find != null && !find.isEmpty()) {
            Context context = getContext();

            // In search mode the colour visibility filter is cleared.
            colorFilter.refreshVisibilityFilter(null);

            // Filter the locally stored bills, then reorder, set and generate.
            List<Bill> billList = PosApplication.get().getBillsStorage().loadFromLocal();
            billList = BillUtil.filterSearch(billList, find);
            BillUtil.orderBillList(billList);
            this.billList = billList;
            BillUtil.generateGrid(context, variableGridMain, billList, null, onClickListener);
        } else {
            refreshList(null);
        }
    }
}
