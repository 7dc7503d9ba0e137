package mp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Stand-in for the Fortumo SDK's payment screen. makePayment shows the request's display string
 * and sends the request to the billing stand-in; its answer arrives on the main thread a second
 * later, as from a server. Backing
 * out before the answer cancels the payment. Exactly one response reaches onPaymentResponse.
 */
public class PaymentActivity extends Activity {

	private static final long BILLING_DELAY_MILLIS = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PaymentRequest mPendingRequest;

	protected final void makePayment(final PaymentRequest request) {
		TextView screen = new TextView(this);
		screen.setText(request.getDisplayString());
		setContentView(screen);
		mPendingRequest = request;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mPendingRequest == request) {
					respond(MpUtils.bill(request));
				}
			}
		}, BILLING_DELAY_MILLIS);
	}

	@Override
	public void onBackPressed() {
		if (mPendingRequest != null) {
			respond(MpUtils.MESSAGE_STATUS_CANCELED);
		}
		super.onBackPressed();
	}

	private void respond(int billingStatus) {
		PaymentRequest request = mPendingRequest;
		mPendingRequest = null;
		onPaymentResponse(new PaymentResponse(billingStatus, request.getProductName()));
	}

	protected void onPaymentResponse(PaymentResponse response) {
	}
}
