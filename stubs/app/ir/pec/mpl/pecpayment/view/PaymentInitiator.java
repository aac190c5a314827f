// Stand-in for the payment SDK's PaymentInitiator activity (billing). It takes no payment: it
// finishes at once with result code 2 (errorType, OrderID), which the app treats as not paid.
// Only a test's own call to setAnswerPaid(true) makes it answer result code 1 instead; the app
// then still verifies the order with the server.
package ir.pec.mpl.pecpayment.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentInitiator extends Activity {

    private static final int RESULT_PAID = 1;
    private static final int RESULT_NOT_PAID = 2;
    private static final int ERROR_NOT_PAID = 1;

    private static boolean answerPaid = false;

    /** For tests only: makes the next payments answer paid (true) or not paid (false). */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        int orderId = request.getIntExtra("OrderID", 0);

        Intent result = new Intent();
        if (answerPaid) {
            result.putExtra("enData", request.getStringExtra("Token"));
            result.putExtra("message", "");
            result.putExtra("status", 0);
            result.putExtra("OrderID", orderId);
            setResult(RESULT_PAID, result);
        } else {
            result.putExtra("errorType", ERROR_NOT_PAID);
            result.putExtra("OrderID", orderId);
            setResult(RESULT_NOT_PAID, result);
        }
        finish();
    }
}
