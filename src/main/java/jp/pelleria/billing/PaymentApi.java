/*
 * Declares the form-encoded POST to api/payment/google that sends the session as a Cookie header
 * plus the signed purchase JSON, its signature and the bonus id, and emits the parsed
 * PaymentResponse.
 */
package jp.pelleria.billing;

import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface PaymentApi {
    @FormUrlEncoded
    @POST("api/payment/google")
    Observable<PaymentResponse> requestPayment(@retrofit2.http.Header("Cookie") String cookie,
                                        @retrofit2.http.Field("signedData") String signedData,
                                        @retrofit2.http.Field("signature") String signature,
                                        @retrofit2.http.Field("bonusId") int bonusId);
}
