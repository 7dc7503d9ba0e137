/*
 * Runs one in-app payment through the mp library's PaymentActivity. onCreate builds a
 * PaymentRequest from the extras MainActivity put in the intent and starts it, and
 * onPaymentResponse maps the billing status onto one of four MainActivity callbacks and then
 * closes the screen. The static getNonConsumablePaymentStatus asks the library directly and
 * reports the answer through the main activity. Every result goes through
 * MainActivity.GetMainActivity(), so the main activity must exist when a response or status query
 * arrives.
 */
package com.solvito;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mp.MpUtils;
import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

/**
 * Pays for the product that MainActivity put in the intent extras, reports the result to the main
 * activity and finishes.
 */
public class MyFortumoActivivy extends PaymentActivity
{
    private static final String TAG = "Abs_MyFortumoActivivy";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Log.d(TAG, "onCreate productName = [" + intent.getStringExtra("productName") + "]");
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setService(intent.getStringExtra("serviceId"), intent.getStringExtra("appSecret"));
        builder.setProductName(intent.getStringExtra("productName"));
        builder.setDisplayString(intent.getStringExtra("displayString"));
        // An absent "consumable" extra makes the product consumable.
        builder.setConsumable(intent.getBooleanExtra("consumable", true));
        makePayment(builder.build());
    }

    @Override
    protected void onPaymentResponse(PaymentResponse response)
    {
        String product = response.getProductName();
        Log.d(TAG, "onPaymentResponse status " + response.getBillingStatus() + " " + product);
        MainActivity mainActivity = MainActivity.GetMainActivity();
        switch (response.getBillingStatus()) {
            case MpUtils.MESSAGE_STATUS_BILLED:
                mainActivity.onFortumoPaymentSuccess(product);
                break;
            case MpUtils.MESSAGE_STATUS_PENDING:
                mainActivity.onFortumoPaymentPending(product);
                break;
            case MpUtils.MESSAGE_STATUS_CANCELED:
                mainActivity.onFortumoPaymentCanceled(product);
                break;
            // Any status other than billed, pending or canceled counts as a failure.
            default:
                mainActivity.onFortumoPaymentFailed(product);
                break;
        }
        // Finishes after reporting, so the payment screen closes whatever the outcome.
        finish();
    }

    /**
     * The status goes to the main activity's callback rather than being returned, so callers read
     * it there.
     */
    public static void getNonConsumablePaymentStatus(String serviceId, String appSecret, String productName)
    {
        MainActivity mainActivity = MainActivity.GetMainActivity();
        int status = MpUtils.getNonConsumablePaymentStatus(mainActivity, serviceId, appSecret, productName);
        mainActivity.onFortumoPaymentStatusResponse(status, productName);
    }
}
