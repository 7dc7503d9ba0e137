package mp;

/**
 * Stand-in for the Fortumo SDK's payment request.
 */
public class PaymentRequest {

	private String mServiceId;
	private String mProductName;
	private String mDisplayString;
	private boolean mConsumable;

	public String getServiceId() {
		return mServiceId;
	}

	public String getProductName() {
		return mProductName;
	}

	public String getDisplayString() {
		return mDisplayString;
	}

	public boolean isConsumable() {
		return mConsumable;
	}

	public static class PaymentRequestBuilder {

		private final PaymentRequest mRequest = new PaymentRequest();

		/**
		 * This stub drops appSecret, whereas the Fortumo SDK builder keeps the secret in the
		 * request it builds.
		 */
		public PaymentRequestBuilder setService(String serviceId, String appSecret) {
			mRequest.mServiceId = serviceId;
			return this;
		}

		public PaymentRequestBuilder setProductName(String productName) {
			mRequest.mProductName = productName;
			return this;
		}

		public PaymentRequestBuilder setDisplayString(String displayString) {
			mRequest.mDisplayString = displayString;
			return this;
		}

		public PaymentRequestBuilder setConsumable(boolean consumable) {
			mRequest.mConsumable = consumable;
			return this;
		}

		public PaymentRequest build() {
			return mRequest;
		}
	}
}
