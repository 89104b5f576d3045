/*
 * Records, per company and prompt type, the last day a check was made, storing it as an epoch day
 * in private shared preferences. todayShown reports whether a check already happened today and
 * marks today in the same call.
 */
package com.braredex.client.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import com.braredex.client.PosApplication;
import com.braredex.client.settings.company.CompanyId;

import org.threeten.bp.LocalDate;

public class OnceDayHelper {
    private static OnceDayHelper instance;

    public OnceDayHelper(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("OnceDayPreferences", Context.MODE_PRIVATE);
    }

    public enum Type {activation, emailConfirm};

    private Context context;
    private SharedPreferences sp;

    /**
     * Returns false on the first call of a day and true on later calls that day. For example, if
     * yesterday is stored, the call gives false, stores today, and the next call gives true.
     */
    public boolean todayShown(Type type) {
        LocalDate now = LocalDate.now();

        LocalDate saved = getDate(type);

        setDate(type, now);

        return saved != null && now.equals(saved);
    }

    private void setDate(Type type, LocalDate date) {
        long epoc = date.toEpochDay();

        SharedPreferences.Editor editor = sp.edit();

        editor.putLong(toName(type), epoc);

        // apply writes to disk asynchronously, but later reads see the new value at once.
        editor.apply();
    }

    private LocalDate getDate(Type type) {
        if(sp.contains(toName(type))) {
            long epoc = sp.getLong(toName(type), 0);
            LocalDate date = LocalDate.ofEpochDay(epoc);
            return date;
        }

        return null;
    }

    private String toName(Type type) {
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();

        // The key is the company id, "_" and the type name, so each company keeps its own dates.
        // Without a company, the key starts with "_".
        return (companyId != null ? companyId.getId().toString() : "") + "_"+ type.name();
    }
}
