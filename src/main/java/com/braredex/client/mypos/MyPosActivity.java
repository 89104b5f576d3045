/*
 * A screen that charges a stored receipt's card total through the MyPosInterface implementation
 * obtained from MyPosFactory. onCreate loads the receipt named by the "receiptId" extra and shows
 * its card total. One button lets the operator set the amount between the original total and twice
 * it; another records a card transaction and then starts the payment. The request code and the
 * generated transaction UUID survive recreation through the saved state, so onActivityResult can
 * match the reply and update that transaction. On a success status it updates the receipt's
 * payment, returns TRANSACTION_OK and finishes.
 */
package com.braredex.client.mypos;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.dialog.NumDialog;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;

import java.math.BigDecimal;
import java.util.Random;
import java.util.UUID;

public class MyPosActivity extends AppCompatActivity {

    /**
     * The result code passed to setResult after a successful payment.
     */
    public static final int TRANSACTION_OK = 1001;
    /**
     * Drawn randomly from 0 to 9999 once, then restored from saved state; onActivityResult ignores
     * replies carrying any other code.
     */
    private int REQUEST_CODE;

    /**
     * amount is what gets charged; originalAmount bounds price changes. Both stay null when no
     * receipt id arrives.
     */
    BigDecimal amount;
    BigDecimal originalAmount;
    TextView amountView;
    Button paymentButton;
    Button changePriceButton;

    /**
     * Only the UUID is saved in the state bundle; the id is rebuilt from it after recreation.
     */
    TransactionId foreignTransactionId;
    private UUID foreignTransactionUuid;
    ReceiptId receiptId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pos);
        amountView = this.findViewById(R.id.amount);
        paymentButton = this.findViewById(R.id.cardPayment);
        changePriceButton = this.findViewById(R.id.changePrice);
        Random r = new Random();
        // State is restored only when the requestCode key exists; otherwise a new code is drawn.
        if (savedInstanceState != null && savedInstanceState.containsKey("requestCode")) {
            REQUEST_CODE = savedInstanceState.getInt("requestCode");
            String uuid = savedInstanceState.getString("foreignTransactionUuid");
            if (uuid != null) {
                foreignTransactionUuid = UUID.fromString(uuid);
                foreignTransactionId = TransactionId.fromUUID(foreignTransactionUuid);
            }
        } else {
            REQUEST_CODE = r.nextInt(10000);
        }

        // Each click makes a fresh UUID and stores the transaction row before the payment starts,
        // so the row exists when the result comes back. If the insert fails, no payment is
        // started.
        paymentButton.setOnClickListener(view -> {
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
            CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
            foreignTransactionUuid = UUID.randomUUID();
            foreignTransactionId = TransactionId.fromUUID(foreignTransactionUuid);
            try {
                cardTransactionStorage.createTransaction(foreignTransactionId, receiptId, TransactionSource.mypos);
                MyPosInterface myPos = MyPosFactory.getMyPos();
                String orderId = receipt.getReceiptIdForCardPayment();
                myPos.makeCardPayment(this, amount, receipt.getCurrency(), foreignTransactionId, orderId, this, REQUEST_CODE);
            }
            catch (DbInsertException e) {
                Toast.makeText(this, "Cannot store the card transaction", Toast.LENGTH_LONG).show();
            }
        });


        // NumDialog.create may return null, in which case nothing is shown.
        changePriceButton.setOnClickListener(view -> {
            NumDialog d = NumDialog.create(null, null,
                    getResources().getString(R.string.enter_price));
            if (d != null) {
                d.setOnEnterNumber(value -> {
                    try {
                        // Only a plain number is accepted. Other expressions are ignored, and
                        // parse errors show a message, so the amount stays unchanged.
                        Node node = Parser.processNode(value, null);
                        if (node instanceof ConstNode) {
                            BigDecimal newValue = ((ConstNode) node).getValue();
                            // With an original total of 10, values from 10 to 20 inclusive are
                            // accepted; 9.99 or 20.01 shows a message and keeps the current
                            // amount.
                            if (newValue.compareTo(originalAmount) < 0) {
                                Toast.makeText(MyPosActivity.this, R.string.card_price_lower, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (newValue.compareTo(originalAmount.multiply(new BigDecimal(2))) > 0) {
                                Toast.makeText(MyPosActivity.this, R.string.card_price_higher, Toast.LENGTH_LONG).show();
                                return;
                            }
                            amount = newValue;
                            showAmount(newValue);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(MyPosActivity.this, R.string.error_invalid_expression, Toast.LENGTH_LONG).show();
                    }
                });
                d.show(MyPosActivity.this);
            }
        });

        Intent intent = getIntent();
        String receiptIdStr = intent.getStringExtra("receiptId");
        receiptId = ReceiptId.fromString(receiptIdStr);
        if (receiptId != null) {
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
            // The amount to pay is the receipt total computed for the card payment type.
            BigDecimal amountToPay = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
            originalAmount = amountToPay;
            amount = amountToPay;
            showAmount(amountToPay);
        }
        else {
            amountView.setText("");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // amount is not saved, so after recreation onCreate recomputes it from the receipt and a
        // changed price is lost.
        outState.putInt("requestCode", REQUEST_CODE);
        if (foreignTransactionUuid != null) {
            outState.putString("foreignTransactionUuid", foreignTransactionUuid.toString());
        }
    }

    private void showAmount(BigDecimal amount) {
        amountView.setText(DisplayCurrencyFormat.formatAmount(amount));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyPosInterface myPos = MyPosFactory.getMyPos();

            // Replies with another request code pass through untouched.
            if (requestCode == REQUEST_CODE) {

                if (resultCode == RESULT_OK) {
                    // RESULT_OK without data counts as cancelled, and the stored transaction is
                    // not updated.
                    if (data == null) {
                        Toast.makeText(this, R.string.transaction_cancelled, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A missing status extra counts as the implementation's failed status.
                    int status = data.getIntExtra("status",myPos.getFailedStatus());
                    String statusText = data.getStringExtra("status_text");
                    // The status text is stored whatever the status, with an empty string as the
                    // second argument, and the sender work is then queued.
                    PosApplication.get().getDbStorage().getCardTransactionStorage().updateTransaction(foreignTransactionId, "", statusText);
                    CardTransactionSender.enqueueWork(this);
                    // Any status other than success leaves the activity open with no message.
                    if (status == myPos.getSuccessStatus() ) {
                        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
                        Util.afterSuccessfulCardTransactionUpdatePayment(this, receipt);
                        Util.afterSuccessfulCardTransaction(this, receiptId, false);
                        setResult(TRANSACTION_OK);
                        finish();
                    }
                }
                else {
                    // Any result code other than RESULT_OK marks the receipt's card transaction as
                    // failed.
                    Util.afterFailCardTransaction(receiptId);
                    Toast.makeText(this, R.string.transaction_cancelled, Toast.LENGTH_SHORT).show();
                }
            }
    }
}
