package mp;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Fortumo SDK's billing service (billing is not rebuilt here). It answers
 * unpaid: a payment fails unless a test's own call to setNextBillingStatus says otherwise for the
 * next payment. A billed non-consumable product is remembered for the status query.
 */
public class MpUtils {

	public static final int MESSAGE_STATUS_NOT_SENT = 0;
	public static final int MESSAGE_STATUS_PENDING = 1;
	public static final int MESSAGE_STATUS_BILLED = 2;
	public static final int MESSAGE_STATUS_FAILED = 3;
	public static final int MESSAGE_STATUS_CANCELED = 4;

	private static int sNextBillingStatus = MESSAGE_STATUS_FAILED;
	private static final Set<String> sBilledNonConsumables = new HashSet<String>();

	/** For tests only: the status that the next payment gets. */
	public static synchronized void setNextBillingStatus(int status) {
		sNextBillingStatus = status;
	}

	static synchronized int bill(PaymentRequest request) {
		int status = sNextBillingStatus;
		sNextBillingStatus = MESSAGE_STATUS_FAILED;
		if (status == MESSAGE_STATUS_BILLED && !request.isConsumable()) {
			sBilledNonConsumables.add(request.getServiceId() + "/" + request.getProductName());
		}
		return status;
	}

	public static synchronized int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
		return sBilledNonConsumables.contains(serviceId + "/" + productName) ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_NOT_SENT;
	}
}
