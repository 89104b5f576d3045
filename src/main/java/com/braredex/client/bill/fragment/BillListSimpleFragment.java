/*
 * Shows the bills as a grid of tappable tiles, with a search box, a back button and a menu action
 * that creates a named permanent bill. refreshList is the single rebuild path. With no search text
 * it fetches bills from storage, applies the colour filter and rebuilds the grid; with search text
 * it filters the locally stored bills instead. Typing, the colour filter, menu actions and
 * websocket events all end in refreshList, and typing and websocket events are delayed by 500 ms
 * on a handler. Tapping a tile loads that bill and navigates to the bill screen with it.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.websocket.deserializer.Message;
import com.braredex.client.websocket.deserializer.OnBillChangeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BillListSimpleFragment extends Fragment {
    
    TextView billListEmpty;
    ProgressBar progressBar;
    LinearLayout variableGridMain;

    ConstraintLayout findBox;
    /**
     * Committed search text, trimmed; empty means the normal, colour-filtered list is shown. It
     * changes only after the 500 ms typing delay or in cancelFind, so it can lag behind what is on
     * screen.
     */
    String findTextVal = "";
    EditText findText;
    ImageView cancelFindImage;
    
    /**
     * Last list handed to the grid, replaced on each refresh.
     */
    List<Bill> billList = null;
    /**
     * Main-looper handler that delays refreshes triggered by websocket events and collapses
     * several into one; created in onCreateView.
     */
    private Handler messageHandler = null; 
    ColorFilter colorFilter = new ColorFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bill_list_simple, container, false);

        progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        
        billListEmpty = v.findViewById(R.id.billListEmpty);
        billListEmpty.setVisibility(View.GONE);
        
        variableGridMain = v.findViewById(R.id.variableGridMain);

        findBox = v.findViewById(R.id.findBox);
        findBox.setVisibility(View.GONE);
        findText = v.findViewById(R.id.findText);
        cancelFindImage = v.findViewById(R.id.cancelFind);
        cancelFindImage.setOnClickListener(view -> cancelFind());
        
        Button backButton = v.findViewById(R.id.back);

        // Back pops the navigation back stack of the host's nav graph.
        backButton.setOnClickListener(view -> Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack());
        
        if (getActivity() != null) {
            // Reads the field's text at the moment it runs, so only the text present 500 ms after
            // the last keystroke is searched.
            Runnable inputSearchRunnable = () -> {
                findTextVal = findText.getText().toString().trim();
                refreshList();
            };

            // A Handler built without arguments binds to the looper of the calling thread, here
            // the thread that creates the view.
            Handler handler = new Handler();
            findText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Comparing with the committed value skips scheduling when the text equals
                    // what is already searched. Each keystroke removes the pending search before
                    // posting a new one, so typing 'abc' quickly runs one search, for 'abc', 500
                    // ms after the 'c'.
                    if (!Objects.equals(findTextVal, s.toString())) {
                        handler.removeCallbacks(inputSearchRunnable);
                        handler.postDelayed(inputSearchRunnable, 500);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        messageHandler = new Handler(Looper.getMainLooper());
        // The colour filter takes its controls from this view and is handed refreshList as its
        // callback.
        colorFilter.initFilter(v, this::refreshList);
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause; EventBus rejects registering the
        // same subscriber twice, so the two calls must stay balanced. Refreshing on every resume
        // also picks up changes made on other screens.
        EventBus.getDefault().register(this);
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void refreshList() {
        refreshList(null);
    }

    /**
     * addedBillId marks a bill to fade in on the new grid; null animates nothing. Returns early
     * when the fragment has no context, so delayed callbacks after detach do nothing.
     */
    public void refreshList(BillId addedBillId) {
        Context context = getContext();
        if(context == null)
            return;

        if (findTextVal.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            // The progress bar stays visible until either the result or the error callback runs.
            PosApplication.get().getBillsStorage().getBills(result -> {
                colorFilter.refreshVisibilityFilter(result);

                // Ordering changes the fetched list in place before the colour filter produces the
                // list that is drawn.
                BillUtil.orderBillList(result);
                
                billList = colorFilter.applyColorFilter(result);
                BillUtil.generateGrid(context, variableGridMain, billList, addedBillId, onClickListener);

                progressBar.setVisibility(View.INVISIBLE);
                
                // Emptiness is judged on the full fetched list, so the label appears only when
                // storage returned no bills at all.
                if (result.size() == 0) {
                    billListEmpty.setVisibility(View.VISIBLE);
                } else {
                    billListEmpty.setVisibility(View.GONE); 
                }
            }, error -> progressBar.setVisibility(View.INVISIBLE));
            
        } else {
            // Search reads the local copy only, so no progress bar is shown and no fade-in is
            // passed to the grid.
            List<Bill> billList = PosApplication.get().getBillsStorage().loadFromLocal();

            // In search mode the colour visibility filter is cleared.
            colorFilter.refreshVisibilityFilter(null);
            
            // Filter the locally stored bills, then reorder, set and generate.
            billList = BillUtil.filterSearch(billList, findTextVal);
            BillUtil.orderBillList(billList);
            this.billList = billList;
            BillUtil.generateGrid(context, variableGridMain, billList, null, onClickListener);

            // The empty label stays hidden in search mode even when nothing matches.
            billListEmpty.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.bill_list_menu, menu);

        MenuItem itemCreateNewPermanentBill = menu.findItem(R.id.menu_create_permanent_bill);
        // Creating a permanent bill is offered only to users holding the companySettings right;
        // otherwise the item stays in the menu but is disabled.
        itemCreateNewPermanentBill.setEnabled(RightUtil.testRight(Right.companySettings));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_create_permanent_bill:
                createNewPermanentBill();
                return true;

            case R.id.menu_main_find:
                // The find action toggles: tapping it while the box is open acts like the cancel
                // icon and clears the search.
                if (findBox.getVisibility() == View.VISIBLE) {
                    cancelFind();
                } else {
                    findBox.setVisibility(View.VISIBLE);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void createNewPermanentBill() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final EditText edittext = new EditText(getContext());
        builder.setMessage(getResources().getString(R.string.bill_enter_bill_name));
        builder.setView(edittext);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String newBillName = edittext.getText().toString();
            progressBar.setVisibility(View.VISIBLE);
            // The new bill gets the typed name, the permanent type and an empty item list; the
            // grid is rebuilt after storage reports success.
            PosApplication.get().getBillsStorage().addNewBill(newBillName, null, BillType.permanent, false, new ArrayList<>(), false, null, null, (result, billName, billNum, items) -> {
                progressBar.setVisibility(View.INVISIBLE);
                refreshList();
            }, error -> progressBar.setVisibility(View.INVISIBLE));
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

        });

        builder.show();
    }

    private void cancelFind() {
        // findTextVal is cleared before the field, so the text watcher sees no change and does not
        // schedule a second search.
        findBox.setVisibility(View.GONE);
        findTextVal = "";
        findText.setText("");
        refreshList();
    }

    private final View.OnClickListener onClickListener = view -> {
        // The cast holds because generateGrid attaches this listener only to BillView tiles.
        BillView billView = (BillView) view;
        FragmentActivity activity = getActivity();
        if(activity != null) {
            HideKeyboard.hideKeyboard(activity);
            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);

            progressBar.setVisibility(View.VISIBLE);
            // The full bill is loaded by id on tap, since a tile carries only its id and summary
            // fields.
            PosApplication.get().getBillsStorage().getBill(billView.getBillId(),
                    bill -> {
                        Bundle bundle = new Bundle();
                        // The bill screen receives the bill itself and addedToBill false as
                        // serialized bundle arguments.
                        bundle.putSerializable("bill", bill);
                        bundle.putSerializable("addedToBill", false);
                        progressBar.setVisibility(View.INVISIBLE);
                        navController.navigate(R.id.billFragment, bundle);
                    },
                    error -> progressBar.setVisibility(View.INVISIBLE));
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Event event) {
        if(event.getEventType() == EventType.websocketMessage) {
            Message message = event.getMessage();
            if(message == null) {
                // Without a message, refresh the whole list after a short delay.
                messageHandler.removeCallbacksAndMessages(null);
                messageHandler.postDelayed(this::refreshList, 500);
                return;
            }
            // Other message types are ignored here.
            if(message instanceof OnBillChangeMessage) {
                messageHandler.removeCallbacksAndMessages(null);
                BillId id = ((OnBillChangeMessage)message).getBillId();
                messageHandler.postDelayed(() -> refreshList(id), 500);
            }
        }
    }

}
