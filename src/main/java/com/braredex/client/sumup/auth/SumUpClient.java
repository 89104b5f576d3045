/*
 * Client for SumUp: the OAuth authorization-code flow, token refresh, starting a payment in the
 * SumUp app and looking up a transaction. Tokens and the pending auth state live in a
 * SharedPreferences file per company, so each company id has its own connection. The flow is
 * authorize, which opens the browser, then the redirect delivers a code to processAuthCode, which
 * stores both tokens. After that, prepareToken returns a valid access token, refreshing it when
 * expired. getTransaction uses that token to query the payment that makePayment tagged with a
 * foreign transaction id.
 */
package com.braredex.client.sumup.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.braredex.client.PosApplication;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SumUpClient {
    /**
     * Keys inside the per-company preferences file returned by getSP.
     */
    private static final String TOKEN_VALIDITY = "tokenValidity";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String TOKEN_TYPE = "tokenType";
    private static final String TOKEN = "token";
    private static final String AUTH_STATE = "authState";

    public static final String affiliateKey="YOUR_SUMUP_AFFILIATE_KEY";
    private final Context context;

    private  final static String appId="com.braredex.client";
    private final static String scope="transactions.history";
    private  final static String clientId="YOUR_SUMUP_CLIENT_ID";
    private  final static String clientSecret="YOUR_SUMUP_CLIENT_SECRET";

    public SumUpClient(Context context) {
        // A null context falls back to the application context, so startActivity and preferences
        // still have a context.
        this.context=context==null? PosApplication.get().getAppContext():context;
    }

    public void authorize() {
        // The callback must bring this value back, so a code from another authorization is refused.
        String state = UUID.randomUUID().toString();
        // commit writes synchronously, so the state is stored before the browser opens and the
        // redirect can arrive.
        getSP().edit().putString(AUTH_STATE, state).commit();

        // The redirect URI must bring code and state back to the app, where the callback activity
        // reads them.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://api.sumup.com/authorize?scope=" +scope+
                        "&response_type=code" +
                        "&client_id="+clientId+
                        "&state="+state+
                        "&redirect_uri=ecallback://braredex"));

        context.startActivity(intent);


    }

    /**
     * True only for the state sent by the last authorize; it is used up either way.
     */
    public boolean isAuthState(String state) {
        // The stored state is removed before the comparison, so a second call with the same value
        // returns false.
        String sent = getSP().getString(AUTH_STATE, null);
        getSP().edit().remove(AUTH_STATE).commit();
        return sent != null && sent.equals(state);
    }

    public boolean isAuthorized() {
        // Only the refresh token is checked; the stored access token may be expired, and
        // prepareToken renews it.
        return getRefreshToken()!=null;
    }

    public void makePayment(ReceiptId receiptId, BigDecimal total) throws DbInsertException {
        // The transaction row is created before the SumUp app is launched. If the insert fails,
        // DbInsertException propagates and no payment starts.
        TransactionId tId = TransactionId.fromUUID(UUID.randomUUID());

        PosApplication.get().getDbStorage().getCardTransactionStorage().createTransaction(tId, receiptId, TransactionSource.sumUp);

        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        String title=receipt.getReceiptIdForCardPayment();

        // foreign-tx-id carries the same id stored above, so getTransaction can later find this
        // payment by it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "sumupmerchant://pay/1.0?affiliate-key="+affiliateKey+
                        "&app-id="+appId+
                        "&total="+total+
                        "&currency="+receipt.getCurrency().getCurrencyCode()+
                        "&foreign-tx-id="+tId.getId().toString()+
                        "&title="+title+
                        "&skip-screen-success=true"+
                        "&callback=ecallback://payment"));
        context.startActivity(intent);
    }

    /**
     * Does network I/O on the calling thread, so it must run off the main thread. It returns null
     * when not authorized or when the request fails.
     */
    public JSONObject getTransaction(TransactionId tId) {
        Token token = prepareToken();
        if (token==null) return null;

        JSONObject ret = HttpRequest.sendSimple("https://api.sumup.com/v0.1/me/transactions?foreign_transaction_id="+tId.getId().toString(), null, token, context);
        return ret;

    }

    /**
     *
     * @return  prepared and ready to use Token
     */
    public Token prepareToken() {
        String rToken = getRefreshToken();
        if (rToken==null){
            return null;
        }
        Token token = getToken();
        // validTo is already set 60 seconds early by countValidTo, so a token reused here is not
        // about to expire at the server. A stored validity of 0 always counts as expired.
        if (token.getValidTo()>System.currentTimeMillis()){
            return token;
        }

        // Refresh grant; the existing refresh token is kept, since only the access token is stored
        // from the reply.
        String postData = "grant_type=refresh_token&client_id=" +
                clientId +
                "&client_secret=" +
                clientSecret +
                "&scope=" +
                scope +
                "&refresh_token=" + rToken;

        JSONObject json = HttpRequest.sendSimple("https://api.sumup.com/token", postData, null, context);
        if (json != null) {
            try {
                String t = json.getString("access_token");
                long expires = json.getLong("expires_in");
                String type = json.getString("token_type");
                token = new Token(t, type, Token.countValidTo(expires));
                setToken(token);
                return token;
            } catch (JSONException e) {
                String apiKey= PosApplication.get().getSettingsStorage().getApiKey();
                PosApplication.get().getConnectorService().logError(apiKey, "sumup", "Token refresh error "+e.getMessage(), e);
                return null;
            }

        } else {
            // A failed HTTP call has already been logged by HttpRequest.
            return null;
        }


    }

    protected void processAuthCode(String code, SumUpCallBack<Token> callback) {
        // The exchange runs on a new thread and the callback is invoked on that thread, not the UI
        // thread.
        new Thread(() -> {
            String postData = "grant_type=authorization_code&client_id=" +
                    clientId +
                    "&client_secret=" +
                    clientSecret +
                    "&code=" + code;

            JSONObject json = HttpRequest.sendSimple("https://api.sumup.com/token", postData, null, context);
            if (json != null) {
                try {
                    String t = json.getString("access_token");
                    long expires = json.getLong("expires_in");
                    String type = json.getString("token_type");
                    // All four fields are read before anything is stored, so a reply lacking any
                    // of them stores nothing and reports null.
                    String refreshToken = json.getString("refresh_token");
                    Token token = new Token(t, type, Token.countValidTo(expires));
                    setToken(token);
                    setRefreshToken(refreshToken);
                    callback.onFinish(token);
                } catch (JSONException e) {
                    String apiKey= PosApplication.get().getSettingsStorage().getApiKey();
                    PosApplication.get().getConnectorService().logError(apiKey, "sumup", "Process auth code error "+e.getMessage(), e);
                    callback.onFinish(null);
                }

            } else {
                callback.onFinish(null);
            }


        }).start();


    }

    private void setToken(Token token) {
        SharedPreferences sp = getSP();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TOKEN, token.getToken());
        editor.putString(TOKEN_TYPE, token.getType());
        editor.putLong(TOKEN_VALIDITY, token.getValidTo());
        // commit rather than apply, so a following getToken on any thread sees the new values.
        editor.commit();
    }

    public void disconnect() {
        SharedPreferences sp = getSP();
        SharedPreferences.Editor editor = sp.edit();
        // Only the refresh token is removed. The stored access token stays but is unusable,
        // because prepareToken returns null without a refresh token.
        editor.remove(REFRESH_TOKEN);
        editor.commit();
    }

    public interface SumUpCallBack<T> {
        /**
         * Receives the result, or null on any failure.
         */
        void onFinish(T token);
    }

    private void setRefreshToken(String refreshToken) {
        SharedPreferences sp = getSP();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(REFRESH_TOKEN, refreshToken);
        editor.commit();
    }
    
    private String getRefreshToken() {
        SharedPreferences sp = getSP();
        String refreshToken = sp.getString(REFRESH_TOKEN, null);
        return refreshToken;
    }
    
    private Token getToken() {
        SharedPreferences sp = getSP();
        String t = sp.getString(TOKEN, null);
        // No stored access token gives null rather than a Token with empty fields.
        if (t==null){
            return null;
        }
        String type = sp.getString(TOKEN_TYPE, null);
        long validity = sp.getLong(TOKEN_VALIDITY, 0);

        return new Token(t, type, validity);
    }


    private final static String PREFS_NAME_BY_COMPANY="SumupStorage_";

    private SharedPreferences getSP(){

        // The file name is the prefix plus the company UUID from settings, so changing company
        // switches to a separate set of tokens.
        String companyUuid = PosApplication.get().getSettingsStorage().getCompanyId().getId().toString();

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME_BY_COMPANY+companyUuid, Context.MODE_PRIVATE);
        return sp;
    }
}
