/*
 * Declares a dialog fragment subclass that adds no members of its own.
 */
package com.braredex.client.bill.fragment;

import androidx.fragment.app.DialogFragment;

public class ChangeNameDialog extends DialogFragment {
}
