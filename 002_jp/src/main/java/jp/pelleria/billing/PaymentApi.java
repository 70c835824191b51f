package jp.pelleria.billing;

import j.z.e_2;
import j.z.o;

import k.c_2;

/**
 * Sends the cookie, the signed purchase JSON, its signature and the bonus id to
 * api/payment/google.
 */
public interface PaymentApi {
    @e_2
    @o("api/payment/google")
    c_2<PaymentResponse> requestPayment(@j.z.i_2("Cookie") String cookie,
                                        @j.z.c_2("signedData") String signedData,
                                        @j.z.c_2("signature") String signature,
                                        @j.z.c_2("bonusId") int bonusId);
}
