package mp;

/**
 * Stand-in for the Fortumo SDK's payment response: the billing status of one product.
 */
public class PaymentResponse {

	private final int mBillingStatus;
	private final String mProductName;

	PaymentResponse(int billingStatus, String productName) {
		mBillingStatus = billingStatus;
		mProductName = productName;
	}

	public int getBillingStatus() {
		return mBillingStatus;
	}

	public String getProductName() {
		return mProductName;
	}
}
