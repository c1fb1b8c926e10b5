/*
 * Holds one decrypted financial record: a title and amount read from a JSON object by parseJson,
 * plus an id the caller sets.
 */
package com.altelio.financial.model;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class FinancialEntry {

    public int id = -1;
    public String title = null;
    private float amount = -1f;

    public float getAmount() {
        return amount;
    }

    public boolean parseJson(JSONObject json) {
        if (json == null) {
            return false;
        }
        String titleName = "Title";
        String messageName = "Message";
        String amountName = "KEY_STRING";
        String paymentNumberName = "payment";

        boolean parseError = false;
        try {
            // Fields are set in order until the first missing or mistyped key. For example,
            // without "Message" the title is set, amount stays -1 and the method returns false.
            title = json.getString(titleName);
            json.getString(messageName);
            double amountD = json.getDouble(amountName);
            // BigDecimal.valueOf goes through the double's canonical decimal string before
            // narrowing to float.
            amount = BigDecimal.valueOf(amountD).floatValue();
            // The message and payment values are discarded, but both keys must be present for a
            // true result.
            json.getInt(paymentNumberName);
        } catch (JSONException e) {
            parseError = true;
        }
        return !parseError;
    }

}
