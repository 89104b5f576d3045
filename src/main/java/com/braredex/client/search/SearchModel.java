/*
 * Holds the current search text as observable LiveData, starting as an empty string, and publishes
 * each value passed to setFindText.
 */
package com.braredex.client.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchModel extends ViewModel {
    private MutableLiveData<String> findText = new MutableLiveData<>("");

    public LiveData<String> getFindText() {
        return findText;
    }

    public void setFindText(String string) {
        findText.setValue(string);
    }
}
