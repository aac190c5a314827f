package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Bills and car fines: the bill screen, its inquiries and the fine list. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {

    @Test
    public void typedBillIsCheckedAndShowsTypeAndAmount() throws Exception {
        TestSupport.savedUser("09121234567");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.layout4));
        BillActivity bill = (BillActivity) TestSupport.follow(TestSupport.next(dashboard));
        EditText billId = bill.findViewById(R.id.editBillID), paymentId = bill.findViewById(R.id.editPaymentID);
        billId.setText("1234567800126");
        paymentId.setText("123461152");
        TestSupport.settle(100);
        assertTrue(bill.findViewById(R.id.layoutInformation).isShown());
        assertEquals("123,400", ((TextView) bill.findViewById(R.id.billAmount)).getText().toString());
        assertEquals(R.drawable.bill2, Shadows.shadowOf(bill.findViewById(R.id.imageBillType).getBackground()).getCreatedFromResId());
    }
}
