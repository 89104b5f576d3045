/*
 * Shows one stored bill and lets the user edit, split, move, discount, exempt, rename, renumber,
 * recolor, print, share or pay it, writing each change back through the bills storage. The bill
 * comes in the fragment arguments, and onCreateView wires the buttons and listeners.
 * updateReceiptTable redraws a list of receipt items into a table and adds per-row buttons that
 * change that list in place and then redraw. The split flag, the expanded edit flag and the
 * discount or exempt sub-flags decide which buttons a redraw adds, while toPaySplitItems and
 * billItems are shared by the handlers: payBill turns the first into a receipt and stores the
 * second as what stays on the bill. Storage writes pass the timestamp of the last loaded bill, and
 * refreshBill reloads the bill and that timestamp after a save.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.calculator.GroupUtil;
import com.braredex.client.cd.sender.BillNotifySender;
import com.braredex.client.cd.sender.CustomEventSender;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.dialog.QuantityDialog;
import com.braredex.client.loyalty.LoyaltyCalculator;
import com.braredex.client.order.OrderBillUpdateType;
import com.braredex.client.order.OrderBillView;
import com.braredex.client.order.PrintOrderUtil;
import com.braredex.client.prepare.DiscountCalc;
import com.braredex.client.prepare.ExemptUtil;
import com.braredex.client.prepare.ModifierHelper;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.generator.ReceiptItemPrint;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;
import com.braredex.client.report.TestUserDialog;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.storage.DbInsertException;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.threeten.bp.Instant;

/**
 * Bill edit fragment
 */
public class BillFragment extends Fragment {

	/**
	 * Argument key under which the caller puts the serialized Bill; onCreateView and
	 * onCreateOptionsMenu both read it back.
	 */
	public final static String PARAM_BILL = "bill";
	/**
	 * Argument key for a flag; when true, onCreateView skips grouping the bill items.
	 */
	public final static String PARAM_ADDED_TO_BILL = "addedToBill";

	private Button payButton;
	private Button moveButton;
	private Button newReceiptButton;
	private TableLayout toPayReceiptTableSplit;
	private TableLayout toPayReceiptTableSimple;
	private TableLayout billReceiptTable;
	/**
	 * Right-hand list in split mode, which is what stays on the bill after payment. Outside split
	 * mode it is the empty list created in onCreateView, so paying writes an empty item list back
	 * to the bill.
	 */
	private List<ReceiptItem> billItems;

	/**
	 * Items to pay or edit. Outside split mode this is the bill's own item list; in split mode it
	 * starts empty and fills as items are moved from billItems.
	 */
	private List<ReceiptItem> toPaySplitItems;

	private TextView totalBillLabel;
	private TextView totalBillAmount;
	private TextView toPayLabel;
	private TextView toPayAmount;
	private TextView billTemporaryNum;
	ImageView billPermanentWithoutNum;
	private TextView billPermanentNum;
	private TextView time;
	private TextView nameTextView;
	private TextView customerView;
	private ScrollView billScrollView;
	private ScrollView toPayScrollView;
	private ScrollView ordersScrollView;
	private ProgressBar progressBar;
	private Button editNameButton;
	private Bill bill;
	/**
	 * True once the split button was pressed; it blocks edit mode and changes which buttons
	 * refreshBill shows.
	 */
	private boolean splitMode;
	private Button saveButton;
	/**
	 * Edit mode: rows drop the base price column and get minus/plus, discount or exempt buttons
	 * instead.
	 */
	private boolean expandedTable = false;
	/**
	 * Sub-mode of edit mode in which rows get discount buttons instead of minus/plus.
	 */
	private boolean discountTable = false;
	/**
	 * Sub-mode of edit mode in which selected rows get an exempt toggle instead of minus/plus.
	 */
	private boolean exemptTable = false;
	/**
	 * Set once another user granted the discount right through TestUserDialog; it lasts for this
	 * fragment instance.
	 */
	private boolean discountTempAllowed = false;
	/**
	 * Set once another user granted the update right through TestUserDialog; toEditMode accepts it
	 * in place of the right.
	 */
	private boolean editTempAllowed = false;
	/**
	 * Time of the previous ACTION_UP on the to-pay list, used to detect a double tap.
	 */
	private Instant lastTouch;
	private Button addToBillButton;
	private Button showOrders;
	/**
	 * Bill timestamp from the last load; it is passed with each storage write, refreshBill
	 * replaces it, and refreshTime shows it as the bill time.
	 */
	private AtomicLong timestamp = new AtomicLong();
	private LinearLayout ordersGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_bill, container, false);

		// The arguments must hold a Bill under PARAM_BILL; without it the following bill calls
		// fail.
		bill = (Bill)getArguments().getSerializable(PARAM_BILL);
		boolean addedToBill = getArguments().getBoolean(PARAM_ADDED_TO_BILL);
		// Seeds the timestamp from the passed bill before any storage write can use it.
		timestamp.set(bill.getTimestamp());

		toPayReceiptTableSimple = root.findViewById(R.id.toPayReceiptTableSimple);
		toPayReceiptTableSplit = root.findViewById(R.id.toPayReceiptTableSplit);
		billReceiptTable = root.findViewById(R.id.billReceiptTable);
		totalBillLabel = root.findViewById(R.id.totalBillLabel);
		totalBillAmount = root.findViewById(R.id.totalBillAmount);
		toPayLabel = root.findViewById(R.id.toPayLabel);
		toPayAmount = root.findViewById(R.id.toPayAmount);
		nameTextView = root.findViewById(R.id.name);
		newReceiptButton = root.findViewById(R.id.newReceiptButton);
		payButton = root.findViewById(R.id.payButton);
		splitButton = root.findViewById(R.id.splitButton);
		moveButton = root.findViewById(R.id.moveButton);
		editNameButton = root.findViewById(R.id.editNameButton);
		saveButton = root.findViewById(R.id.saveButton);
		customerView = root.findViewById(R.id.customerView);
		addToBillButton = root.findViewById(R.id.addToBill);
		showOrders = root.findViewById(R.id.showOrders);
		billScrollView = root.findViewById(R.id.billScrollView);
		toPayScrollView = root.findViewById(R.id.toPayScrollView);
		ordersScrollView = root.findViewById(R.id.ordersScrollView);
		ordersGrid = root.findViewById(R.id.ordersGrid);

		progressBar = root.findViewById(R.id.progressBar);
		// The bill table and its total start hidden and only appear when split mode is entered.
		progressBar.setVisibility(View.GONE);
		billScrollView.setVisibility(View.GONE);
		totalBillLabel.setVisibility(View.GONE);
		totalBillAmount.setVisibility(View.GONE);

		billPermanentWithoutNum = root.findViewById(R.id.billPermanent);
		billTemporaryNum = root.findViewById(R.id.billTemporaryNum);
		billPermanentNum = root.findViewById(R.id.billPermanentNum);
		time = root.findViewById(R.id.time);

		// All three number views start hidden so that only the one matching the bill type is shown
		// below.
		hideBillNumber();
		refreshCustomer();
		customerView.setOnClickListener( v -> changeCustomer() );

		if(bill.getBillType() == BillType.permanent) {
			editNameButton.setVisibility(View.GONE);
			// A permanent bill with the NO_NUM marker shows an icon instead of a number.
			if(BillUtil.NO_NUM == bill.getBillNum()) {
				billPermanentWithoutNum.setVisibility(View.VISIBLE);
			} else { // display permanent bill number
				billPermanentNum.setVisibility(View.VISIBLE);
				billPermanentNum.setText(Integer.toString(bill.getBillNum()));
			}
		} else {
			billTemporaryNum.setVisibility(View.VISIBLE);
			editNameButton.setVisibility(View.VISIBLE);
			billTemporaryNum.setText(Integer.toString(bill.getBillNum()));
			// Only temporary bills open the number dialog from a tap on their number.
			billTemporaryNum.setOnClickListener( v -> changeBillNumber() );
		}

		nameTextView.setText(bill.getName());
		setBillColor(bill.getBillType(), bill.getColor());
		nameTextView.setOnClickListener( v -> renameBill());

		// Starts in the plain layout: the simple to-pay table is shown and the split table and
		// move button are hidden.
		splitMode = false;
		showSplit(false);
		billItems = new ArrayList<>();
		// The same list object as the bill's items, so the row buttons change the bill's list
		// directly.
		toPaySplitItems = bill.getItems();
		if(!addedToBill) {
			GroupUtil.groupItems(this.toPaySplitItems);
		}

		// Entering split mode: the to-pay side becomes a fresh empty list, the whole bill moves to
		// the right-hand side, and both tables are drawn with move arrows pointing at each other.
		splitButton.setOnClickListener( v -> {
			billScrollView.setVisibility(View.VISIBLE);
			totalBillLabel.setVisibility(View.VISIBLE);
			totalBillAmount.setVisibility(View.VISIBLE);
			splitButton.setVisibility(View.INVISIBLE);
			toPaySplitItems = new ArrayList<>();
			splitMode = true;
			showSplit(true);
			// The right side takes the bill's item list and groups it, so equal lines are merged
			// before they can be moved one by one.
			billItems = bill.getItems();
			GroupUtil.groupItems(billItems);

			// Draws the left table with billItems as its other side and back arrows; the right
			// table gets forward arrows.
			updateReceiptTable(toPaySplitItems, toPayReceiptTableSplit, toPayAmount, billItems, false);
			updateReceiptTable(billItems, billReceiptTable, totalBillAmount, toPaySplitItems, true);
		});

		// Opens the bill selector and passes this bill's id so the chosen bill can be joined with
		// it.
		addToBillButton.setOnClickListener( v -> {
			NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
			Bundle args = new Bundle();
			args.putSerializable("billId", bill.getBillId());
			navController.navigate(R.id.billSelectorFragment, args);
		});

		showOrders.setOnClickListener( v -> {
			showOrders();
		});

		// Signals a new receipt and leaves this screen by popping the back stack.
		newReceiptButton.setOnClickListener( v-> {
			NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
			CustomEventSender.sendNewReceiptEvent();
			navController.popBackStack();
		});

		// First draw of the simple table; it also sets the to-pay amount and notifies the customer
		// display.
		updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
		newReceiptButton.setVisibility(View.VISIBLE);
		// The pay and split buttons follow the settings; the checks below can still hide them for
		// an empty bill.
		payButton.setVisibility(PosApplication.get().getSettingsStorage().isShowBillPayBill() ? View.VISIBLE : View.GONE);
		splitButton.setVisibility(View.VISIBLE);
		splitButton.setVisibility(PosApplication.get().getSettingsStorage().isShowBillSplitBill() ? View.VISIBLE : View.GONE);

		// if total is 0 (no items) button split should not be visible, but not gone, but invisible
		if(bill.getTotal().compareTo(BigDecimal.ZERO) == 0) {
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			splitButton.setVisibility(View.INVISIBLE);
			moveButton.setVisibility(View.GONE);
		}

		// if no items, pay should not be available
		if(bill.getItems().isEmpty()) {
			// An empty item list hides pay while keeping its space.
			payButton.setVisibility(View.INVISIBLE);
		}
		// Save is only shown while in edit mode, which toEditMode turns on.
		saveButton.setVisibility(View.GONE);

		editNameButton.setOnClickListener( v -> renameBill());

		// Captured here so the pay callbacks, which run later, build dialogs with the same
		// context.
		Context context = getContext();
		// Pays the to-pay items. With a linked customer it first asks the server for the
		// customer's points, works out the points after payment and may offer loyalty discounts;
		// without a customer, or on any error, it pays with no points value.
		payButton.setOnClickListener( v -> {
			// Groups equal lines and recomputes the points each line gains before any points sum
			// is taken.
			GroupUtil.groupItems(toPaySplitItems);
			LoyaltyCalculator.updateGainPoints(toPaySplitItems);

			// An empty to-pay list in split mode does nothing; outside split mode an empty bill is
			// still paid.
			if(!toPaySplitItems.isEmpty()) {
				if(bill.getCustomerData() != null && bill.getCustomerData().getCustomerId() != null) {
					String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
					// The callback runs later, after the server answers; the error path still
					// pays, only without points.
					PosApplication.get().getConnectorService().getCustomer(apiKey, bill.getCustomerData().getCustomerId(), (customer, points) -> {
						if(points != null) {
							LoyaltyCalculator.SumPoints sumPoints = LoyaltyCalculator.getSumPoints(toPaySplitItems);

							// New balance is the current points plus both sums, e.g. 100 points
							// with a plus sum of 5 and a minus sum of -20 gives 85.
							BigDecimal newPoints = points.add(sumPoints.getSumPlus()).add(sumPoints.getSumMinus());
							// Loyalty discounts are only suggested when no other discount is on
							// the items, so the two are never stacked here.
							if(!DiscountCalc.isAnyDiscount(toPaySplitItems)) {
								List<ReceiptItem> loyaltyDiscounts = LoyaltyCalculator.suggestDiscounts(toPaySplitItems, points, context);

								if(!loyaltyDiscounts.isEmpty()) {
									AlertDialog.Builder alert = new AlertDialog.Builder(context);

									// Accepting adds the suggested discount lines to the items and
									// recomputes the balance with them before paying.
									alert.setPositiveButton(R.string.dialog_yes, (dialogInterface, i) -> {
										toPaySplitItems.addAll(loyaltyDiscounts);
										LoyaltyCalculator.SumPoints newSumPoints = LoyaltyCalculator.getSumPoints(toPaySplitItems);
										BigDecimal newPoints2 = points.add(newSumPoints.getSumPlus()).add(newSumPoints.getSumMinus());
										payBill(newPoints2);
									});

									// Declining pays with the balance computed without the
									// suggested discounts.
									alert.setNegativeButton(R.string.dialog_no, (dialogInterface, i) -> {
										payBill(newPoints);
									});
									alert.setMessage(R.string.loyalty_apply);
									alert.show();
								} else {
									payBill(newPoints);
								}
							} else {
								payBill(newPoints);
							}
						} else {
							// The server returned no points for the customer, so the receipt
							// carries no points value.
							payBill(null);
						}
					}, error -> {
						payBill(null);
					});
				} else {
					payBill(null);
				}
			} else if(!splitMode) {
				payBill(null);
			}
		});

		// Moves the chosen items to another bill: both sides and the bill timestamp go to the list
		// screen in one BillMoveBundle. Nothing happens while the to-pay side is empty.
		moveButton.setOnClickListener( v -> {
			if(getActivity() != null && toPaySplitItems.size() > 0) {
				Bundle args = new Bundle();
				args.putSerializable(BillListAddFragment.BILL_MOVE, new BillMoveBundle(bill.getBillId(), billItems, bill.getTimestamp(), toPaySplitItems));
				Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.billListAddFragment, args);
			}
		});

		// Saves edited items. The progress bar shows and save is disabled until a storage callback
		// in saveBills or refreshBill turns them back.
		saveButton.setOnClickListener( v -> {
			progressBar.setVisibility(View.VISIBLE);
			saveButton.setEnabled(false);

			// Zero-quantity lines are dropped first; the minus button can leave a line at 0, e.g.
			// quantity 1 minus one stays in the list as 0 until this point.
			Iterator<ReceiptItem> receiptItemIterator = toPaySplitItems.iterator();
			while(receiptItemIterator.hasNext()) {
				ReceiptItem next = receiptItemIterator.next();
				if(next.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
					receiptItemIterator.remove();
				}
			}

			// The setting decides whether a save also updates the matching orders: ask shows a
			// yes/no dialog, update always does, keep never does.
			OrderBillUpdateType orderBillUpdateType = PosApplication.get().getSettingsStorage().getOrderBillUpdateType();

			// ask
			if(orderBillUpdateType == OrderBillUpdateType.ask) {
				// The dialog needs a context; without one nothing is saved.
				if(getContext() != null) {
					AlertDialog.Builder ask = new AlertDialog.Builder(getContext());
					ask.setMessage(getResources().getString(R.string.ask_create_orders));
					ask.setPositiveButton(R.string.dialog_yes, (d, w) -> {
						saveBills(true);
					});
					ask.setNegativeButton(R.string.dialog_no, (d, w) -> {
						saveBills(false);
					});
					ask.show();
				}
			} else { // no ask
				if (orderBillUpdateType == OrderBillUpdateType.update) {
					saveBills(true);
				} else if (orderBillUpdateType == OrderBillUpdateType.keep) {
					saveBills(false);
				}
			}
		});

		// A double tap on the to-pay list enters edit mode. Returning false lets the scroll view
		// still handle the touch itself.
		toPayScrollView.setOnTouchListener( (v, event) -> {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				// Two releases within 500 ms count, e.g. at 1000 ms and 1400 ms the gap is 400 ms
				// and edit mode starts; a slower tap only stores its time.
				if(lastTouch != null && Instant.now().toEpochMilli() - lastTouch.toEpochMilli() <= 500) {
					toEditMode();
				} else {
					lastTouch = Instant.now();
				}
			}
			return false;
		});
		return root;
	}

	/**
	 * Set bill background color
	 */
	private void setBillColor(BillType billType, Integer billColor) {
		// Falls back to the plain receipt color when the bill has no color or BillUtil gives no
		// resource for it.
		Integer colorResId = null;
		if (billColor != null) {
			// The resource depends on both the color value and whether the bill is temporary.
			colorResId = BillUtil.getResourceBillColor(billType == BillType.temporary, billColor);
		}
		if(colorResId != null) {
			toPayScrollView.setBackgroundColor(getResources().getColor(colorResId));
			billScrollView.setBackgroundColor(getResources().getColor(colorResId));
		} else {
			toPayScrollView.setBackgroundColor(getResources().getColor(R.color.receipt));
			billScrollView.setBackgroundColor(getResources().getColor(R.color.receipt));
		}
	}

	/**
	 * Hide / show orders for this bill
	 */
	private void showOrders() {
		// Opening fetches the orders from the server each time; closing only hides them.
		if(ordersScrollView.getVisibility() == View.GONE) {
			String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
			// The grid is cleared and rebuilt from the answer. The customer line is hidden while
			// orders are shown, as both share the area.
			PosApplication.get().getConnectorService().getOrdersForBill(apiKey, bill.getBillId(), orders -> {
				ordersGrid.removeAllViews();
				for(Order order : orders) {
					OrderBillView orderBillView = new OrderBillView(getContext(), order);
					ordersGrid.addView(orderBillView);
				}
				ordersScrollView.setVisibility(View.VISIBLE);
				customerView.setVisibility(View.GONE);
			}, error -> {
				// Shows the error text from the service as a short toast.
				Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
			});
		} else {
			ordersScrollView.setVisibility(View.GONE);
			// Closing restores the customer line only when the bill has a customer.
			customerView.setVisibility(bill.getCustomerData() == null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Called once a second from refreshTime; it only updates the order views while they are shown
	 * and assumes each grid child is an OrderBillView.
	 */
	private void refreshOrderTime() {
		if(ordersScrollView.getVisibility() == View.VISIBLE) {
			for(int i = 0; i < ordersGrid.getChildCount(); i++) {
				OrderBillView view = (OrderBillView)ordersGrid.getChildAt(i);
				view.updateTime();
			}
		}
	}

	/**
	 * Save bill items to the storage
	 * @param createOrder Bill updated and matched order should be updated too
	 */
	private void saveBills(boolean createOrder) {

		// With items left, the bill is updated, created orders are printed and the bill is
		// reloaded; an empty list is still written but the screen then closes.
		if(toPaySplitItems.size() > 0) { // one bill
			// The true flags are createOrder and a second flag that payBill passes as false.
			PosApplication.get().getBillsStorage().updateBillItems(bill.getBillId(), toPaySplitItems, timestamp.get(), createOrder, true, bills -> {
				// print orders that were created
				PrintOrderUtil.printOrdersWhenCreated(getActivity(), bills, null);
				refreshBill();
			}, error -> {
				progressBar.setVisibility(View.GONE);
				saveButton.setEnabled(true);
			});
		}  else { // delete bill
			// Writes an empty item list; the screen then pops back instead of reloading this bill.
			PosApplication.get().getBillsStorage().updateBillItems(bill.getBillId(), new ArrayList<>(), timestamp.get(), createOrder, true, bills -> {
				progressBar.setVisibility(View.GONE);
				saveButton.setEnabled(true);
				// Asks for the bill list with callbacks that do nothing, as the other changes here
				// also do after a write.
				PosApplication.get().getBillsStorage().getBills(newBills -> {}, error -> {});
				NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
				navController.popBackStack();
			}, error -> {
				progressBar.setVisibility(View.GONE);
				saveButton.setEnabled(true);
			});
		}
	}

	/**
	 * Reload bill from storage
	 */
	private void refreshBill() {
		// Reloads the bill by id. The lambda parameter shadows the field until the field is
		// assigned below.
		PosApplication.get().getBillsStorage().getBill(bill.getBillId(), bill -> {
			progressBar.setVisibility(View.GONE);
			saveButton.setEnabled(true);
			// Leaves edit mode and restores the regular buttons; split mode keeps the split button
			// invisible and the add and orders buttons gone.
			expandedTable = false;
			payButton.setVisibility(PosApplication.get().getSettingsStorage().isShowBillPayBill() ? View.VISIBLE : View.GONE);
			splitButton.setVisibility(splitMode ? View.INVISIBLE : PosApplication.get().getSettingsStorage().isShowBillSplitBill() ? View.VISIBLE : View.GONE);
			newReceiptButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
			addToBillButton.setVisibility(splitMode ? View.GONE : View.VISIBLE);
			showOrders.setVisibility(splitMode ? View.GONE : View.VISIBLE);

			// The new timestamp must be taken before the next write, so later storage calls send
			// the current version.
			timestamp.set(bill.getTimestamp());
			updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
			this.bill = bill;

			// The customer may have changed elsewhere; this call is what shows it after returning
			// from the customer screen.
			refreshCustomer();
			PosApplication.get().getBillsStorage().getBills(bills -> {}, error -> {});
		}, error -> {
			progressBar.setVisibility(View.GONE);
			saveButton.setEnabled(true);
		});
	}

	/**
	 * Hides every number view so callers can then show exactly one.
	 */
	private void hideBillNumber() {
		billPermanentWithoutNum.setVisibility(View.GONE);
		billTemporaryNum.setVisibility(View.GONE);
		billPermanentNum.setVisibility(View.GONE);
	}

	/**
	 * Show / hide split layout
	 */
	private void showSplit(boolean split) {
		// Switches between the simple to-pay table and the split table, setting the label, move
		// button and the add, orders and customer views to match.
		if(split) {
			toPayReceiptTableSimple.setVisibility(View.GONE);
			toPayReceiptTableSplit.setVisibility(View.VISIBLE);
			moveButton.setVisibility(View.VISIBLE);
			toPayLabel.setText(R.string.bill_to_pay_move_amount);
			// split mode
			customerView.setVisibility(View.GONE);
			addToBillButton.setVisibility(View.GONE);
			showOrders.setVisibility(View.GONE);
			ordersScrollView.setVisibility(View.GONE);
		} else {
			toPayReceiptTableSimple.setVisibility(View.VISIBLE);
			toPayReceiptTableSplit.setVisibility(View.GONE);
			moveButton.setVisibility(View.INVISIBLE);
			toPayLabel.setText(R.string.bill_to_pay_amount);
			// regular mode
			customerView.setVisibility(bill.getCustomerData() == null ? View.GONE : View.VISIBLE);
			addToBillButton.setVisibility(View.VISIBLE);
			showOrders.setVisibility(View.VISIBLE);
			ordersScrollView.setVisibility(View.GONE);
		}
	}

	/**
	 * Change to edit mode
	 * @return true when edit mode was entered
	 */
	private boolean toEditMode() {
		// Edit mode needs regular mode and a non-zero bill total, and either the update right or a
		// granted temporary right; otherwise it returns false and nothing changes.
		if(!splitMode && bill.getTotal().compareTo(BigDecimal.ZERO) != 0) {
			if(RightUtil.testRight(Right.updateBill) || editTempAllowed) {
				// Entering edit mode always clears the discount and exempt sub-modes; callers that
				// want them set their flag after this returns true.
				expandedTable = true;
				discountTable = false;
				exemptTable = false;
				payButton.setVisibility(View.GONE);
				splitButton.setVisibility(View.GONE);
				newReceiptButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				addToBillButton.setVisibility(View.GONE);
				showOrders.setVisibility(View.GONE);
				ordersScrollView.setVisibility(View.GONE);
				updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Update table content
	 * @param receiptItems Where to remove portion
	 * @param tableLayout view
	 * @param textView Total amount
	 * @param otherSideReceiptItems Where to move portion when receipt items are split, null otherwise
	 * @param fromRight Direction of the move arrow
	 */
	private void updateReceiptTable(List<ReceiptItem> receiptItems, TableLayout tableLayout, TextView textView, List<ReceiptItem> otherSideReceiptItems, boolean fromRight) {
		// Without a context (fragment detached) nothing is drawn.
		Context context = getContext();
		if(context == null) {
			return;
		}

		// The company supplies the tax objects used to recompute items whose quantity changes.
		Company company = PosApplication.get().getSettingsStorage().getCompany();

		tableLayout.removeAllViews();

		// Split rows start with a move button, which shifts the name column from index 3 to 4;
		// that column shrinks so long names wrap.
		if(otherSideReceiptItems != null) {
			tableLayout.setColumnShrinkable(4, true);
		} else {
			tableLayout.setColumnShrinkable(3, true);
		}
		// Modifier lines are not drawn as rows; when any exist, each row's name lists its
		// modifiers.
		boolean hasModifiers = false;
		for(ReceiptItem receiptItem : receiptItems) {
			if(receiptItem.getReceiptItemType() == ReceiptItemType.modifier) {
				hasModifiers = true;
				break;
			}
		}

		// Row position in the table, which skips modifiers, while index below is the position in
		// the list itself.
		int rowIndex = 0;
		for(int i = 0; i < receiptItems.size(); i++) {
			// The list index including modifiers, so the row buttons' set and remove calls hit the
			// right element.
			final int index = i;
			ReceiptItem receiptItem = receiptItems.get(i);
			if (receiptItem.getReceiptItemType() == ReceiptItemType.modifier) {
				continue;
			}
			TextView quantity = createTextView(context, true);
			if(receiptItem.getQuantity() != null) {
				quantity.setText(receiptItem.getQuantity().toPlainString());
			}
			TextView x = createTextView(context, false);
			if(receiptItem.getQuantity() != null) {
				x.setText("x");
			}
			TextView price = createTextView(context, true);
			if(receiptItem.getItemPrice() != null) {
				price.setText(receiptItem.getItemPrice().toPlainString());
			}
			TextView name = createTextView(context, false);

			// Builds the name column: an "<E> " mark for tax-exempt items, the name, the note in
			// brackets and each child modifier name in brackets.
			String exempt = "";
			if(receiptItem.getTaxType() == TaxType.TAX_EXEMPT) {
				exempt = "<E> ";
			}

			String note = receiptItem.getNote();
			if(note == null) {
				note = "";
			} else {
				note = " [" + note + "]";
			}

			// A modifier belongs to this row when its parent id equals this item's id.
			if(hasModifiers) { // show modifiers
				String modifiers = "";
				for (ReceiptItem item : receiptItems) {
					if(item.getReceiptItemType() == ReceiptItemType.modifier &&
							item.getParentReceiptItemId() != null && item.getParentReceiptItemId().equals(receiptItem.getReceiptItemId())) {
						modifiers += "[" + item.getName() + "]";
					}
				}
				note += modifiers;
			}
			name.setText(exempt + receiptItem.getName() + note);
			// The base price column is only added outside edit mode.
			TextView basePrice = createTextView(context, true);
			basePrice.setText(DisplayCurrencyFormat.formatAmount(receiptItem.getBasePrice()));

			TableRow row = new TableRow(context);
			tableLayout.addView(row, rowIndex++);

			// In split mode each row gets an arrow button that moves part of the line to the other
			// side; discount lines get an invisible button to keep the columns aligned.
			if(otherSideReceiptItems != null) {
				Button moveToOther = new Button(getContext());
				if(fromRight) {
					moveToOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_arrow_forward_24, 0, 0, 0);
				} else {
					moveToOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_arrow_back_24, 0, 0, 0);
				}

				row.addView(moveToOther);
				if (receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
					moveToOther.setVisibility(View.INVISIBLE);
				}

				// Moves one portion of the line to the other list, together with its discount and
				// modifiers, then redraws both sides.
				moveToOther.setOnClickListener( v -> {
					if(receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
						return;
					}

					// Whole-number quantities move one unit, e.g. 3 leaves 2 here and moves 1; a
					// fractional quantity such as 1.5 moves entirely.
					BigDecimal portionSize = BigDecimal.ONE;
					if (!GroupUtil.isInteger(receiptItem.getQuantity())) {
						portionSize = receiptItem.getQuantity();
					}
					ReceiptItem discountedItem = DiscountCalc.getReceiptItemDiscounted(receiptItem, receiptItems);

					// A line with a discount attached always moves whole, so the discount can go
					// with it.
					if(discountedItem != null) {
						portionSize = receiptItem.getQuantity();
					}

					// The remaining line is recomputed with the company tax; at zero or below it
					// is removed instead of kept.
					ReceiptItem newReceiptItem = receiptItem
							.plusQuantity(portionSize.negate(), company.getTax(receiptItem.getTaxId()));
					if (newReceiptItem.getQuantity().compareTo(BigDecimal.ZERO) > 0) {
						receiptItems.set(index, newReceiptItem);
					} else {
						receiptItems.remove(index);
					}
					// The copy is reset to zero and then given the portion, so its amounts are
					// computed for that quantity alone.
					ReceiptItem onOtherSideItem = receiptItem.copyToZero(company.getTax(receiptItem.getTaxId())).plusQuantity(portionSize, company.getTax(receiptItem.getTaxId()));

					otherSideReceiptItems.add(onOtherSideItem);

					// The discount line is reattached to the copy's id so it still points at an
					// item on its new side.
					if (discountedItem != null) { // move the item with the discount
						receiptItems.remove(discountedItem);
						ReceiptItem discountedOnOther = discountedItem.changeParent(onOtherSideItem.getReceiptItemId());
						otherSideReceiptItems.add(discountedOnOther);
					}
					// Modifiers follow their parent for the same portion.
					ModifierHelper.moveModifiers(receiptItems, otherSideReceiptItems, newReceiptItem, onOtherSideItem, portionSize);

					// Drops a discount left without an item on this side; grouping the other side
					// merges the moved portion with an equal line already there.
					DiscountCalc.removeDiscountWithoutItemIfExists(receiptItems);
					GroupUtil.groupItems(otherSideReceiptItems);
					// Both tables are redrawn from the fields, whichever side was clicked, so both
					// stay in step.
					updateReceiptTable(toPaySplitItems, toPayReceiptTableSplit, toPayAmount, billItems, false);
					updateReceiptTable(billItems, billReceiptTable, totalBillAmount, toPaySplitItems, true);
				});
			}
			row.addView(quantity);
			row.addView(x);
			row.addView(price);
			row.addView(name);
			// In edit mode the base price is replaced by the edit buttons, which keeps the row
			// width down.
			if(!expandedTable) {
				row.addView(basePrice);
			}
			// Minus and plus buttons appear only in plain edit mode, not in the discount or exempt
			// sub-mode.
			if(expandedTable && !discountTable && !exemptTable) {
				// Add minus button
				Button buttonMinus = new Button(getContext());
				buttonMinus.setText("-");
				row.addView(buttonMinus);
				// A long press on minus opens a dialog to type the quantity; discount lines ignore
				// it.
				buttonMinus.setOnLongClickListener( v -> {
					if(receiptItem.getReceiptItemType() != ReceiptItemType.discount) {
						updateQuantityShowDialog(receiptItems, receiptItem, company, index);
					}
					return true;
				});

				// Lowers the quantity by one but never below zero, updates the modifiers to match
				// and drops any discount on this item or any discount left without its item.
				// Pressing minus on a discount line removes that discount.
				buttonMinus.setOnClickListener( v -> {
					if (receiptItem.getReceiptItemType() != ReceiptItemType.discount) {
						ReceiptItem newReceiptItem = receiptItem.plusQuantity(new BigDecimal(-1),
								company.getTax(receiptItem.getTaxId()));
						// A result of 0 is kept, e.g. 1 becomes 0 and the row stays on screen
						// until saving removes it.
						if (newReceiptItem.getQuantity().compareTo(BigDecimal.ZERO) >= 0) {
							receiptItems.set(index, newReceiptItem);
							ModifierHelper.updateQuantityForModifiers(newReceiptItem.getReceiptItemId(), newReceiptItem.getQuantity(), receiptItems);
						}
						DiscountCalc.removeDiscountForItemIfExists(receiptItem, receiptItems);
						DiscountCalc.removeDiscountWithoutItemIfExists(receiptItems);

					} else {
						// Removes by the row's list index; the modifier cleanup then drops
						// modifiers whose parent is gone.
						toPaySplitItems.remove(index);
						ModifierHelper.removeModifiersWithoutParent(receiptItems);
					}
					updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
				});

				// Discount lines get no plus button.
				if (receiptItem.getReceiptItemType() != ReceiptItemType.discount) {
					// Add plus button
					Button buttonPlus = new Button(getContext());
					buttonPlus.setText("+");
					row.addView(buttonPlus);
					// A long press on plus opens the same quantity dialog as minus.
					buttonPlus.setOnLongClickListener( v -> updateQuantityShowDialog(receiptItems, receiptItem, company, index));
					// Raises the quantity by one with no upper limit and, as with minus, clears
					// discounts that no longer fit.
					buttonPlus.setOnClickListener( v -> {
						ReceiptItem newReceiptItem = receiptItem
								.plusQuantity(new BigDecimal(1), company.getTax(receiptItem.getTaxId()));
						receiptItems.set(index, newReceiptItem);
						DiscountCalc.removeDiscountForItemIfExists(receiptItem, receiptItems);
						DiscountCalc.removeDiscountWithoutItemIfExists(receiptItems);
						ModifierHelper.updateQuantityForModifiers(newReceiptItem.getReceiptItemId(), newReceiptItem.getQuantity(), receiptItems);
						updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
					});
				}
			}
			// In discount sub-mode, a non-discount row gets a discount button only if neither it
			// nor the whole receipt already has a discount.
			if(expandedTable && discountTable && receiptItem.getReceiptItemType() != ReceiptItemType.discount) {
				if(!DiscountCalc.isReceiptItemDiscounted(receiptItem, toPaySplitItems)) {
					if(!DiscountCalc.isReceiptDiscount(toPaySplitItems)) {
						// add discount button
						Button addDiscount = new Button(getContext());
						addDiscount.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));
						addDiscount.setText(getResources().getString(R.string.button_discount));
						row.addView(addDiscount);
						addDiscount.setOnClickListener( v -> {
							// The dialog adds the discount to the list; its callback leaves the
							// discount sub-mode and redraws.
							DiscountCalc.showDiscountDialogForItem(receiptItem, toPaySplitItems, getActivity(), () -> {
								discountTable = false;
								updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
							});
						});
					}
				}
			}
			// add / remove exempt
			if(expandedTable && exemptTable) {
				// Only selected items get the exempt toggle; its label shows which way it will
				// switch.
				if(receiptItem.getReceiptItemType() == ReceiptItemType.selected) {
					Button addExempt = new Button(getContext());
					addExempt.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));
					row.addView(addExempt);
					// exempt
					addExempt.setText(receiptItem.getTaxType() == TaxType.TAX_EXEMPT ? "Remove exempt" : "Add exempt");
					// Removing exempt puts back the tax of the catalog item; adding sets the
					// exempt tax. Either way the tax part of discounts is recomputed.
					addExempt.setOnClickListener(v -> {
						// remove
						if(receiptItem.getTaxType() == TaxType.TAX_EXEMPT) {
							// If the item is not in the company catalog, or no exempt tax exists,
							// nothing changes apart from the redraw.
							Item item = company.getItemByItemId(receiptItem.getItemId());
							if(item != null) {
								ExemptUtil.updateReceiptItem(receiptItems, receiptItem.updateTax(company.getTax(item.getTaxId())));
								// tax distribution
								ExemptUtil.updateTaxDiscounts(receiptItems);
							}
						} else { // add
							Tax exemptTaxLabel = ExemptUtil.getExemptTax();
							if (exemptTaxLabel != null) {
								ExemptUtil.updateReceiptItem(receiptItems, receiptItem.updateTax(exemptTaxLabel));
								// tax distribution
								ExemptUtil.updateTaxDiscounts(receiptItems);
							}
						}
						updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
					});
				}
			}
		}
		// add discount for the whole receipt
		if(expandedTable && discountTable && !DiscountCalc.isAnyDiscount(toPaySplitItems)) {
			TableRow row = new TableRow(context);
			tableLayout.addView(row, rowIndex);

			Button addDiscount = new Button(getContext());
			addDiscount.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));
			addDiscount.setText(getResources().getString(R.string.button_discount));
			// Four spaces fill the quantity, x, price and name columns so the button lines up in
			// the column after them.
			row.addView(new Space(context));
			row.addView(new Space(context));
			row.addView(new Space(context));
			row.addView(new Space(context));
			row.addView(addDiscount);
			addDiscount.setOnClickListener( v -> {
				DiscountCalc.showDiscountDialogForReceipt(toPaySplitItems, getActivity(), () -> {
					discountTable = false;
					updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
				});
			});
		}

		// Total is the sum of each line's price to pay, rounded by the country rules before
		// formatting.
		textView.setText(DisplayCurrencyFormat.formatAmount(CountryService.getInstance().roundTotal(getTotal(receiptItems), false)));
		// Each redraw also updates the customer display.
		updateCustomerDisplay();
	}

	/**
	 * Call when updating bill
	 */
	private void updateCustomerDisplay() {
		// Sends both lists, both shown amounts and the bill name, so the amount texts must be set
		// before this is called.
		String billName = nameTextView.getText().toString();
		BillNotifySender billNotifySender = new BillNotifySender();
		billNotifySender.sendNotify(toPaySplitItems, billItems, toPayAmount.getText().toString(), totalBillAmount.getText().toString(), billName);
	}

	/**
	 * Sum of parameter receipt items
	 */
	private BigDecimal getTotal(List<ReceiptItem> receiptItems) {
		// An empty list gives zero.
		BigDecimal total = BigDecimal.ZERO;
		for(ReceiptItem receiptItem : receiptItems) {
			total = total.add(receiptItem.getPriceToPay());
		}
		return total;
	}

	/**
	 * Helper to change TextView properties
	 * @param left when true, text is aligned to the right
	 */
	private TextView createTextView(Context context, boolean left) {
		TextView textView = new TextView(context);

		TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 5 dp becomes pixels for the screen density, e.g. 10 px at density 2; margins apply on
		// all four sides.
		int margin = dpToPixel(context, 5);
		params.setMargins(margin, margin, margin, margin);

		textView.setLayoutParams(params);
		// Text size is given in dp units, so it scales with density but not with the user's font
		// scale.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		if(left) {
			textView.setGravity(Gravity.RIGHT);
		}
		return textView;
	}

	/**
	 * Converts dp to pixels; the cast drops any fraction, e.g. 7.5 becomes 7.
	 */
	private int dpToPixel(Context context, int dp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.bill_menu, menu);
		// Reads the bill from the arguments, not the field, which is enough for the bill type
		// checks here.
		Bill bill = (Bill)getArguments().getSerializable(PARAM_BILL);

		MenuItem removePermanentBillMenuItem = menu.findItem(R.id.menu_delete_permanent_bill);
		// Deleting shows only for permanent bills and is only enabled for users with the company
		// settings right.
		removePermanentBillMenuItem.setVisible(bill.getBillType() == BillType.permanent);
		boolean isManager = RightUtil.testRight(Right.companySettings);
		removePermanentBillMenuItem.setEnabled(isManager);

		MenuItem menuTaxExempt = menu.findItem(R.id.menu_tax_exempt);
		menuTaxExempt.setVisible(ExemptUtil.isExemptAllowed());

		MenuItem changeNumberMenu = menu.findItem(R.id.menu_change_number);
		MenuItem changeBillNameMenu = menu.findItem(R.id.menu_change_name);

		// Temporary bills can always be renumbered and renamed; permanent ones only by a manager.
		changeNumberMenu.setVisible(bill.getBillType() == BillType.temporary || isManager);
		changeBillNameMenu.setVisible(bill.getBillType() == BillType.temporary || isManager);
	}

	/**
	 * The discount sub-mode is set only after toEditMode succeeded, because entering edit mode
	 * clears it.
	 */
	private void showAddDiscount() {
		if(toEditMode()) {
			discountTable = true;
			updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Adding a discount needs both the discount right and the update right.
		boolean updateBill = RightUtil.testRight(Right.updateBill);
		boolean addDiscount = RightUtil.testRight(Right.addDiscount) && updateBill;

		switch (item.getItemId()) {
			case R.id.menu_change_color:
				changeBillColor();
				return true;

			case R.id.menu_edit:
				// Without the update right, another user can grant it in TestUserDialog; that sets
				// editTempAllowed for the rest of this fragment's life.
				if(updateBill || editTempAllowed) {
					toEditMode();
				} else {
					TestUserDialog dialog = TestUserDialog.create(new Right[]{Right.updateBill});
					dialog.setOnAllowed( right -> {
						editTempAllowed = true;
						toEditMode();
					});
					if(getActivity() != null) {
						dialog.show(getActivity());
					}
				}
				return true;

			case R.id.menu_print:
				printBill();
				return true;

			case R.id.menu_share:
				shareBill();
				return true;

			case R.id.menu_tax_exempt:
				// Exempt sub-mode is set only when edit mode could be entered, then the table is
				// redrawn with the toggles.
				if(toEditMode()) {
					exemptTable = true;
					updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
				}
				return true;

			case R.id.menu_add_discount:
				// Either right set is enough: the user's own rights or an earlier grant; a new
				// grant also allows editing.
				if(!addDiscount && !discountTempAllowed) {
					TestUserDialog dialog = TestUserDialog.create(new Right[] {Right.addDiscount, Right.updateBill}, true);
					dialog.setOnAllowed( right -> {
						discountTempAllowed = true;
						editTempAllowed = true;
						showAddDiscount();
					});
					if(getActivity() != null) {
						dialog.show(getActivity());
					}
				} else {
					showAddDiscount();
				}
				return true;

			case R.id.menu_add_buyer:
				changeCustomer();

				return true;

			case R.id.menu_change_number:
				changeBillNumber();
				return true;

			case R.id.menu_delete_permanent_bill:
				// Removes the bill with the current timestamp and closes the screen on success; on
				// failure only the progress bar hides.
				Bill bill = (Bill)getArguments().getSerializable(PARAM_BILL);
				progressBar.setVisibility(View.VISIBLE);
				PosApplication.get().getBillsStorage().removeBill(bill.getBillId(), timestamp.get(), () -> { // remove bill
					progressBar.setVisibility(View.GONE);
					NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
					navController.popBackStack();
				}, error -> {
					progressBar.setVisibility(View.GONE);
				});
				return true;

			case R.id.menu_change_name:
				renameBill();
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set or change bill's customer
	 */
	private void changeCustomer() {
		// The customer screen gets the bill id; the current customer id is put into the shared
		// CustomerModel first, and the observer set in onResume reloads this bill when that value
		// changes.
		Bundle args = new Bundle();
		args.putSerializable("BILL_ID", bill.getBillId());
		CustomerModel.getInstance(getActivity()).setCustomerId(bill.getCustomerData() == null ? null : bill.getCustomerData().getCustomerId());
		NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
		navController.navigate(R.id.customerFragment, args);
	}

	/**
	 * Set quantity for a receipt item
	 * @param receiptItems Bill or receipt
	 * @param company Company object with taxes
	 */
	private boolean updateQuantityShowDialog(List<ReceiptItem> receiptItems, ReceiptItem receiptItem, Company company, int position) {
		// The dialog starts at zero; its entry replaces the quantity instead of adding to it.
		QuantityDialog quantityDialog = QuantityDialog.create(BigDecimal.ZERO, getString(R.string.enter_quantity_for) + " " + receiptItem.getName(), null, false);
		quantityDialog.setOnEnterNumber( quantityText -> {
			try {
				// Text that is not a number throws, which is caught and only logged, leaving the
				// list as it was.
				BigDecimal newQuantity = new BigDecimal(quantityText);
				ReceiptItem newReceiptItem = receiptItem.updateQuantity(newQuantity,
						company.getTax(receiptItem.getTaxId()));
				// After the new quantity is set, discounts that no longer fit are removed and
				// modifiers follow, as with the plus button.
				receiptItems.set(position, newReceiptItem);
				DiscountCalc.removeDiscountForItemIfExists(receiptItem, receiptItems);
				DiscountCalc.removeDiscountWithoutItemIfExists(receiptItems);
				ModifierHelper.updateQuantityForModifiers(newReceiptItem.getReceiptItemId(), newReceiptItem.getQuantity(), receiptItems);
				updateReceiptTable(toPaySplitItems, toPayReceiptTableSimple, toPayAmount, null, false);
			} catch (Exception ex) {
				Log.e("prepare", "Cannot parse");
			}
		});
		if(getActivity() != null) {
			quantityDialog.show(getActivity());
		}
		// Always returns true so the long-click listener consumes the event.
		return true;
	}

	/**
	 * Asks for a new name; on success the shown name, the bill field and the customer display are
	 * updated, and on failure only the controls are re-enabled.
	 */
	private void renameBill() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		EditText nameEdit = new EditText(getContext());
		builder.setMessage(getResources().getString(R.string.bill_enter_bill_name));

		builder.setView(nameEdit);
		builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
			String billName = nameEdit.getText().toString();
			progressBar.setVisibility(View.VISIBLE);
			editNameButton.setEnabled(false);
			PosApplication.get().getBillsStorage().renameBill(bill.getBillId(), billName, timestamp.get(), () -> {
				nameTextView.setText(billName);
				// The bill field is rebuilt so later pay, print and share use the new name.
				bill = billNamed(billName, bill.getBillNum());
				progressBar.setVisibility(View.GONE);
				editNameButton.setEnabled(true);
				updateCustomerDisplay();
			}, error -> {
				progressBar.setVisibility(View.GONE);
				editNameButton.setEnabled(true);
			});
		});
		builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {});
		builder.show();
	}

	/** The shown bill under a new name and number, so pay, print and share use them. */
	private Bill billNamed(String name, int billNum) {
		return new Bill(bill.getBillId(), name, bill.getUserName(), bill.getTotal(), bill.getTimestamp(), bill.getBillType(), billNum, bill.getItems(), bill.getCustomerData(), bill.getColor());
	}

	/**
	 * Change bill number and rename bill
	 */
	private void changeBillNumber() {
		// The dialog starts from the shown name and returns both a name and a number.
		BillChangeNumDialog billChangeNumDialog = BillChangeNumDialog.create(nameTextView.getText().toString());
		if(billChangeNumDialog != null && getActivity() != null) {
			billChangeNumDialog.setOnNumberChange((billDialogName, newNumber) -> {
				progressBar.setVisibility(View.VISIBLE);
				// On success the field is rebuilt with the new name and number, and the number
				// appears in the view that matches the bill type.
				PosApplication.get().getBillsStorage().changeBillNum(bill.getBillId(), newNumber, billDialogName, timestamp.get(), () -> {
					nameTextView.setText(billDialogName);
					bill = billNamed(billDialogName, newNumber);
					hideBillNumber();
					if (bill.getBillType() == BillType.temporary) {
						billTemporaryNum.setText(Integer.toString(newNumber));
						billTemporaryNum.setVisibility(View.VISIBLE);
					} else {
						billPermanentNum.setText(Integer.toString(newNumber));
						billPermanentNum.setVisibility(View.VISIBLE);
					}
					PosApplication.get().getBillsStorage().getBills( bills -> {}, error -> {});

					progressBar.setVisibility(View.GONE);
					updateCustomerDisplay();
				}, error -> {
					progressBar.setVisibility(View.GONE);
				});
			});
			billChangeNumDialog.show(getActivity());
		}
	}

	/**
	 * Change bill color
	 */
	private void changeBillColor() {
		// Stores the chosen color and then recolors both list backgrounds with it.
		BillChangeColorDialog billChangeColorDialog = BillChangeColorDialog.create();
		if(billChangeColorDialog != null && getActivity() != null) {
			billChangeColorDialog.setOnColorChange( color -> {
				progressBar.setVisibility(View.VISIBLE);
				PosApplication.get().getBillsStorage().changeBillColor(bill.getBillId(), color, () -> {
					setBillColor(bill.getBillType(), color);
					PosApplication.get().getBillsStorage().getBills(bills -> {}, error -> {});
					progressBar.setVisibility(View.GONE);
				}, error -> {
					progressBar.setVisibility(View.GONE);
				});
			});
			billChangeColorDialog.show(getActivity());
		}
	}

	/**
	 * Shows the bill time as HH:MM after adding the delta time from the settings to the stored
	 * timestamp.
	 */
	private void refreshTime() {
		if(bill != null) {
			long timestampValue = timestamp.get() + PosApplication.get().getSettingsStorage().getDeltaTime();
			String textTime = Util.formatTimeHHMM(timestampValue);
			time.setText(textTime);
		}
	}

	private void refreshCustomer() {
		if(bill.getCustomerData() != null) {
			customerView.setText(bill.getCustomerData().getCustomerName());
			customerView.setVisibility(View.VISIBLE);
		} else {
			customerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the customer observer and the once-a-second timer while the screen is not shown,
		// so neither runs in the background.
		CustomerModel.getInstance(getActivity()).getCustomerId().removeObservers(BillFragment.this);
		refreshTimeHandler.removeCallbacks(refreshTime);
	}

	@Override
	public void onResume() {
		super.onResume();

		// LiveData hands its current value to a newly active observer, so each resume after a
		// customer id was set also reloads the bill.
		CustomerModel.getInstance(getActivity()).getCustomerId().observe(BillFragment.this, customerId -> {
			refreshBill();
		});

        // Starts the timer: this run updates the times now and schedules the next one.
        refreshTime.run();
	}

	/**
	 * Created with the thread that builds the fragment, so the posted runs go to that thread's
	 * looper.
	 */
	Handler refreshTimeHandler = new Handler();

	/**
	 * Updates the bill and order times and posts itself again every 1000 ms until onPause removes
	 * it.
	 */
	Runnable refreshTime = new Runnable() {
		@Override
		public void run() {
			refreshTime();
			refreshOrderTime();
			refreshTimeHandler.postDelayed(refreshTime, 1000);
		}
	};

	/**
	 * Pay a bill
	 * @param customerPoints Customer points after payment, or null
	 */
	private void payBill(BigDecimal customerPoints) {

		// Pay stays disabled until the storage callback ends, so a second tap cannot start a
		// second payment.
		progressBar.setVisibility(View.VISIBLE);
		payButton.setEnabled(false);
		// prepare paid bill
		Company company = PosApplication.get().getSettingsStorage().getCompany();
		// Each to-pay item is given the company's current tax for its tax id before the receipt is
		// built.
		List<ReceiptItem> updatedToPayReceiptItems = new ArrayList<>();
		for(ReceiptItem receiptItem : toPaySplitItems) {
			ReceiptItem newReceiptItem = receiptItem.updateTax(company.getTax(receiptItem.getTaxId()));
			updatedToPayReceiptItems.add(newReceiptItem);
		}
		// The receipt copies the items and carries the bill name, number and id, the customer id
		// and name when a customer is set, and the points after payment.
		Receipt receipt = ReceiptFactory.createValidReceipt(ReceiptFactory.copyReceiptItems(updatedToPayReceiptItems, false),
				null, bill.getName(), bill.getBillNum(), bill.getCustomerData() == null ? null : bill.getCustomerData().getCustomerId(),
				bill.getCustomerData() == null ? null : bill.getCustomerData().getCustomerName(), customerPoints, bill.getBillId());
		// Taken before the async call so the callback uses this activity for the view model and
		// navigation.
		FragmentActivity activity = requireActivity();
		// The bill is first written with billItems, what stays on it; only on success is the
		// receipt stored. Outside split mode that list is empty.
		PosApplication.get().getBillsStorage().updateBillItems(bill.getBillId(), billItems, timestamp.get(), false, false, newBills -> {
			progressBar.setVisibility(View.GONE);
			try {
				// store
				PosApplication.get().getDbStorage().getReceiptStorage().store(receipt);
				// The activity-wide ReceiptModel gets the new receipt id so the receipt screen can
				// find it.
				ReceiptModel receiptModel = new ViewModelProvider(activity).get(ReceiptModel.class);
				receiptModel.setReceiptId(receipt.getReceiptId());

				// send to server
				ReceiptSender.enqueueWork(getContext());
				// jump to receipt with created = true
				Bundle args = new Bundle();
				// The created flag tells the receipt screen that this receipt was just made.
				args.putBoolean("created", true);
				NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
				navController.navigate(R.id.action_billFragment_to_receiptFragment, args);
			} catch (DbInsertException ex) {
				// The event name includes the exception message.
				FirebaseAnalytics.getInstance(getContext()).logEvent("DbInsert error " + ex.getMessage(), null);
				Toast.makeText(getContext(), "Cannot store the receipt", Toast.LENGTH_LONG).show();
				// The items to pay stay on screen; the reload takes the bill's new timestamp, so paying again can
				// write the bill and store the receipt.
				payButton.setEnabled(true);
				refreshBill();
			}
		}, error -> {
			// When the bill write fails, no receipt is stored and pay can be tried again.
			progressBar.setVisibility(View.GONE);
			payButton.setEnabled(true);
		});
	}

	/**
	 * Builds a text version of the to-pay items under the bill name and number and offers it to
	 * other apps through the share chooser.
	 */
	private void shareBill() {
		Paper receipt = Paper.create();
		// add bill name
		receipt.append(new CenterCommand(new TextCommand(bill.getName(), true, FontSize.S2)));
		// Each heading is followed by a newline of its own here, while printBill puts the newline
		// inside the heading text.
		receipt.appendText("\n");
		// add bill number
		receipt.append(new CenterCommand(new TextCommand(Integer.toString(bill.getBillNum()), true, FontSize.S3)));
		receipt.appendText("\n");
		receipt.appendSeparator();
		receipt.appendText("\n");
		ReceiptItemPrint.generateReceiptItems(getResources(), toPaySplitItems, receipt);
		StringBuilder text = new StringBuilder();
		receipt.generateText(text, getContext());

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
		sendIntent.setType("text/plain");

		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_receipt_via)));
	}

	/**
	 * Print bill
	 */
	private void printBill() {
		// Lays out the same heading, separator and to-pay items as shareBill and sends them to the
		// printer.
		Paper receipt = Paper.create();
		// add bill name
		receipt.append(new CenterCommand(new TextCommand(bill.getName() + "\n", true, FontSize.S2)));
		// add bill number
		receipt.append(new CenterCommand(new TextCommand(Integer.toString(bill.getBillNum()) + "\n", true, FontSize.S3)));
		receipt.appendSeparator();
		receipt.appendText("\n");
		ReceiptItemPrint.generateReceiptItems(getResources(), toPaySplitItems, receipt);

		GeneralPrint.getInstance(getContext()).print(receipt);
	}

	private Button splitButton;

}
