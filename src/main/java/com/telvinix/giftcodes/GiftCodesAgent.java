/*
 * Shows a dialog for entering a gift code, prefilled with the user's bonus code from the services
 * agent. init must run first: the stored context and callback are read through getters that throw
 * NullPointerException while either is unset. The dialog is built inside a Runnable posted through
 * the callback's postToMainThread.
 */
package com.telvinix.giftcodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telvinix.PostCallback;
import com.telvinix.alawarservices.AlawarServicesAgent;
import com.telvinix.diag.Log;

public class GiftCodesAgent {
    private GiftCodesAgent() {
    }; // Do nothing

    // ///////////////////////////////////////////////////////////////
    // Internal logic
    // ///////////////////////////////////////////////////////////////

    private final static String TAG = "TelvinixGiftCodeAgent";

    private static Context s_Context = null;
    private static PostCallback s_Callback = null;

    public static void init(Context context, PostCallback callback) {
        s_Context = context;
        s_Callback = callback;
    }

    /**
     * Fails early with a clear message instead of letting a null context reach the Android view
     * constructors.
     */
    private static Context getContext() {
        if (s_Context == null) {
            throw new NullPointerException("GiftCodeAgent wasn't inititalized.");
        }
        return s_Context;
    }

    private static PostCallback getCallback() {
        if (s_Callback == null) {
            throw new NullPointerException("GiftCodeAgent wasn't inititalized.");
        }
        return s_Callback;
    }

    // ////////////////////////////////////////////////////////////////
    // Public interface
    // ////////////////////////////////////////////////////////////////

    public static String getUserGiftCode() {
        return AlawarServicesAgent.getUserBonusCode();
    }

    /**
     * The code is read on the calling thread before posting. getContext is called only when the
     * posted Runnable runs, so a missing init shows up there rather than in this call.
     */
    public static void enterGiftCode(String prompt) {
        Log.d(TAG, "Show input field to enter gift code");

        final String code = GiftCodesAgent.getUserGiftCode();
        getCallback().postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Set up the input
                final EditText textEdit = new EditText(getContext());
                // Prefills the field, so the current code is shown and can be edited.
                textEdit.setText(code);

                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setTitle(prompt);
                alert.setView(textEdit);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
            }
        });
    }
}
