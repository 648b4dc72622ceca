// Stand-in for the third-party payment SDK (Alipay / WeChat Pay) that a balance top-up pays
// through. The real SDK can't be had here; this plain stand-in takes no money and always answers
// unpaid.
package com.belvaren.billing;

import android.content.Context;

public class Payment {

    /**
     * Pays an order placed with the backend.
     * @param payType "1" Alipay, "2" WeChat
     * @return true when paid; this stand-in always returns false (unpaid)
     */
    public static boolean pay(Context context, String payType, String orderNumber, String money) {
        return false;
    }
}
