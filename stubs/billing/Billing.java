/*
 * Stand-in for the app store's billing service. No store can be reached here, and nothing is
 * bought: every purchase is answered unpaid.
 */
package billing;

import android.app.Activity;

public final class Billing {

    /** Asks the store to buy the product; returns whether it was paid. */
    public static boolean purchase(Activity activity, String productId) {
        return false;
    }
}
