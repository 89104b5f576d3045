/*
 * Lists receipts matching the current search text and opens the chosen receipt. setUpCursor
 * queries the receipt storage on a background thread, then on the main thread swaps the new cursor
 * into a ReceiptCursorAdapter, closes the previous one, and scrolls to the receipt stored in the
 * shared ReceiptModel. A reload starts on resume, on every change of the SearchModel text and on
 * each refreshReceipts event; onPause closes the cursor and stops listening. The generation
 * counter ensures that only the most recent load ever reaches the list.
 */
package com.braredex.client.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.search.SearchModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReceiptListInnerFragment extends Fragment {

    private ListView listview;
    /**
     * The cursor the adapter is showing; this fragment owns it and closes it when it is replaced
     * or when the list is torn down.
     */
    private Cursor actualCursor;
    /**
     * The search text used by the last load; starting empty, the first load is not filtered.
     */
    private String findText = "";
    private Handler handler;
    /** Bumped on every load and on close; a posted result from an older load is discarded. */
    private int cursorGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_list, container, false);

        listview = (ListView) rootView.findViewById(R.id.listview);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // On a CursorAdapter this yields the shared cursor already moved to the clicked row.
            Object pos0Item = parent.getItemAtPosition(position);
            if (pos0Item != null) {
                if (pos0Item instanceof Cursor) {
                    Cursor cursor = (Cursor) pos0Item;
                    ReceiptId receiptId = PosApplication.get().getDbStorage().getReceiptStorage().cursorToReceiptId(cursor);
                    // The activity-scoped ReceiptModel passes the selected receipt to the receipt
                    // screen and is read back by setUpCursor to scroll to it.
                    ReceiptModel model = ViewModelProviders.of(getActivity()).get(ReceiptModel.class);
                    model.setReceiptId(receiptId);

                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                    if (navController.getCurrentDestination() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("showNewReceiptButton", false);
                        // The navigation used depends on whether this list sits in the calculator
                        // screen or the receipt list screen; both pass a flag that hides the
                        // new-receipt button.
                        if (navController.getCurrentDestination().getId() == R.id.calculatorFragment) {
                            navController.navigate(R.id.action_calculatorFragment_to_receiptFragment, bundle);
                        }
                        if (navController.getCurrentDestination().getId() == R.id.receiptListFragment) {
                            navController.navigate(R.id.receiptFragment, bundle);
                        }
                    }

                }
            }
        });

        // Bound to the main looper so background query results are applied on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpCursor();
        EventBus.getDefault().register(this);
        // The observer is added again on every resume, which is why onPause removes it. LiveData
        // sends the current value at once, and the equality check stops that from causing a second
        // load when the text has not changed.
        new ViewModelProvider(getActivity()).get(SearchModel.class).getFindText().observe(this, (newFindText) -> {
            if (!findText.equals(newFindText)) {
                findText = newFindText;
                setUpCursor();
            }
        });
    }

    private void setUpCursor() {

        ReceiptModel model = ViewModelProviders.of(getActivity()).get(ReceiptModel.class);
        ReceiptId selectedReceiptId = model.getReceiptIdData().getValue();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        // A deleted or prepared receipt is not scrolled to, even if it is still the selected one.
        if (selectedReceiptId != null) {
            if (receiptStorage.getReceiptById(selectedReceiptId).getValidity() == ReceiptValidity.deleted ||
                    receiptStorage.getReceiptById(selectedReceiptId).getValidity() == ReceiptValidity.prepared) {
                selectedReceiptId = null;
            }
        }

        final ReceiptId receiptIdToSelect = selectedReceiptId;
        // The generation is bumped before the thread starts, so any load already in flight becomes
        // stale from this moment.
        final int generation = ++cursorGeneration;
        new Thread(() -> {
             // The query runs off the main thread and uses findText as read when the thread runs.
             Cursor newCursor = PosApplication.get().getDbStorage().getReceiptStorage().openReceiptCursor(findText);
             handler.post(() -> {
                 // A stale result is closed and dropped: if loads 3 and 4 start quickly and 3
                 // finishes last, its cursor is discarded.
                 if (generation != cursorGeneration) {
                     newCursor.close();
                     return;
                 }
                 ReceiptCursorAdapter adapter = (ReceiptCursorAdapter) listview.getAdapter();
                 if (adapter != null) {
                     adapter.changeCursor(newCursor);
                 } else {
                     adapter = new ReceiptCursorAdapter(getContext(), newCursor);
                     listview.setAdapter(adapter);
                 }
                 // The old cursor is closed only after the adapter has moved to the new one, so
                 // the list never reads a closed cursor.
                 if (actualCursor != null) {
                     actualCursor.close();
                 }
                 actualCursor = newCursor;

                 // scroll to the selected receipt if it is among the first 500 items
                 if (receiptIdToSelect != null) {
                     // The scan turns one row at a time into an id on the main thread, so it is
                     // capped; with 1200 rows only positions 0 to 499 are checked.
                     int firstAmount = adapter.getCount();
                     if (firstAmount > 500) {
                         firstAmount = 500;
                     }
                     for (int pos = 0; pos < firstAmount; pos++) {
                         Cursor cursor = (Cursor) adapter.getItem(pos);
                         ReceiptId receiptId = receiptStorage.cursorToReceiptId(cursor);
                         if (receiptId.equals(receiptIdToSelect)) {
                             int yPos = pos;
                             listview.setSelection(yPos);
                             return;
                         }
                     }
                 }
             });
        }).start();
    }

    private void closeCursor() {
        // Bumping the generation makes any load still running close its cursor instead of
        // attaching it to a list that has been torn down.
        cursorGeneration++;
        if (listview != null) {
            ReceiptCursorAdapter adapter = (ReceiptCursorAdapter) listview.getAdapter();
            if (adapter != null) {
                // The adapter is removed before its cursor is closed so the list cannot bind rows
                // from a closed cursor.
                listview.setAdapter(null);
            }
        }
        if (actualCursor != null) {
            actualCursor.close();
            actualCursor = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cursor is released while the fragment is paused; onResume loads a new one.
        closeCursor();
        new ViewModelProvider(getActivity()).get(SearchModel.class).getFindText().removeObservers(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calling this again after onPause does no harm, since the adapter and cursor are already
        // cleared and only the counter moves.
        closeCursor();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * MAIN delivery lets setUpCursor touch the list directly; events arrive only between onResume
     * and onPause, while registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.refreshReceipts) {
            setUpCursor();
        }
    }

}
