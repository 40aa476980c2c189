/*
 * Serves as the object that page JavaScript calls into through a WebView. Each method marked
 * @JavascriptInterface logs its call and passes its arguments unchanged to the matching listener,
 * or does nothing when that listener has not been set. Listeners are plain fields replaced through
 * the setters, and four callback interfaces cover certification, product selection, charge
 * confirmation and payment results. The WebView invokes these methods on a thread of its own, not
 * the UI thread, so listeners must hand any view work over themselves.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp.WebCertification;

import android.content.Context;
import android.webkit.JavascriptInterface;

import kr.ne.pridania.aar.LogHelper;

public class SignUpBridge {
    private static final String TAG = SignUpBridge.class.getSimpleName();
    private Context context = null;
    /**
     * Receives confirmCert results; a host sets it before the page can report certification.
     */
    private CertificationNotifyInterface certificationNotifyInterface;

    private ProductInfoInterface notifyProductInfoInterface;
    private ConfirmChargeInterface confirmChargeInterface;
    private PaymentInfoInterface paymentInfoInterface;

    public SignUpBridge(Context c) {
        context = c;
    }

    public void setCertificationNotifyInterface(CertificationNotifyInterface certificationNotifyInterface) {
        this.certificationNotifyInterface = certificationNotifyInterface;
    }

    public void setProductInfoInterface(ProductInfoInterface notifyProductInfoInterface) {
        this.notifyProductInfoInterface = notifyProductInfoInterface;
    }

    public void setConfirmChargeInterface(ConfirmChargeInterface confirmChargeInterface) {
        this.confirmChargeInterface = confirmChargeInterface;
    }

    public void setPaymentInfoInterface(PaymentInfoInterface paymentInfoInterface) {
        this.paymentInfoInterface = paymentInfoInterface;
    }

    /**
     * Implemented by the web-view host to receive the four certification fields.
     */
    public interface CertificationNotifyInterface {
        public void notifyCertificationResult(String code, String name, String phone, String birthday);
    }

    public interface ProductInfoInterface {
        public void notifyProductInfo(String productId);
    }

    public interface ConfirmChargeInterface {
        public void notifyConfirmCharge(String productId);
    }

    /**
     * Groups payment, PayPal, product-URL and card auto-payment callbacks, all delivered through
     * the single paymentInfoInterface field.
     */
    public interface PaymentInfoInterface {
        public void notifyPaymentInfo(String resl_cd,
                                      String product_nm,
                                      String hope_phone,
                                      String tot_price,
                                      String price_per_month,
                                      String tran_amt,
                                      String service_user_id,
                                      String approve_num,
                                      String timeout_url,
                                      String pay_method,
                                      String imp_uid,
                                      String benefit,
                                      String price,
                                      String product_code,
                                      String payment_log,
                                      String call_number);

        public void notifyPayPalInfo(String resl_cd,
                                     String product_nm,
                                     String hope_phone,
                                     String tran_amt,
                                     String user_id,
                                     String approve_num,
                                     String timeout_url,
                                     String logId,
                                     String tot_amt,
                                     String pay_method,
                                     String imp_uid,
                                     String benefit,
                                     String price,
                                     String product_code,
                                     String call_number);

        public void notifyProductInfo(String url);
        public void notifyCardAutoPayment();
        public void notifyConfirmCardAutoPayment();
    }

    @JavascriptInterface
    public void receiveId(String html){
        LogHelper.d(TAG, "receiveId = " + html);
    }

    @JavascriptInterface
    public void confirmCert(String code, String name, String phone, String birthday) {
        LogHelper.d(TAG, "confirmCert" + " >>>>>>>>>> ");
        LogHelper.d(TAG, "code = " + code);
        LogHelper.d(TAG, "name = " + name);
        LogHelper.d(TAG, "phone = " + phone);
        LogHelper.d(TAG, "birthday = " + birthday);

        if (certificationNotifyInterface != null) {
            certificationNotifyInterface.notifyCertificationResult(code, name, phone, birthday);
        }
    }

    @JavascriptInterface
    public void productInfo(String productId) {
        LogHelper.d(TAG, "productInfo = " + productId);

        if (notifyProductInfoInterface != null) {
            notifyProductInfoInterface.notifyProductInfo(productId);
        }
    }

    @JavascriptInterface
    public void confirmCharge(String productId) {
        LogHelper.d(TAG, "confirmCharge = " + productId);

        if (confirmChargeInterface != null) {
            confirmChargeInterface.notifyConfirmCharge(productId);
        }
    }

    @JavascriptInterface
    public void paymentInfo(String resl_cd,
                            String product_nm,
                            String login_id,
                            String tot_amt,
                            String tran_amt,
                            String tran_point,
                            String product_id,
                            String resl_cd_eng,
                            String refund_url,
                            String pay_method,
                            String imp_uid,
                            String benefit,
                            String amount_tax_free,
                            String product_code,
                            String tran_id,
                            String hope_phone) {

        LogHelper.d(TAG, "paymentInfo");

        if (paymentInfoInterface != null) {
            paymentInfoInterface.notifyPaymentInfo(
                    resl_cd, product_nm, login_id, tot_amt, tran_amt, tran_point,
                    product_id, resl_cd_eng,refund_url, pay_method, imp_uid, benefit,
                    amount_tax_free, product_code, tran_id, hope_phone);
        }
    }

    @JavascriptInterface
    public void paypalInfo(String resl_cd,
                           String product_nm,
                           String hope_phone,
                           String tran_amt,
                           String user_id,
                           String approve_num,
                           String timeout_url,
                           String logId,
                           String tot_amt,
                           String pay_method,
                           String imp_uid,
                           String benefit,
                           String price,
                           String product_code,
                           String call_number) {

        LogHelper.d(TAG, "paypalInfo");

        if (paymentInfoInterface != null) {
            paymentInfoInterface.notifyPayPalInfo(resl_cd, product_nm, hope_phone,
                    tran_amt, user_id, approve_num,
                    timeout_url, logId, tot_amt,
                    pay_method, imp_uid, benefit,
                    price, product_code, call_number);
        }
    }

    @JavascriptInterface
    public void productUrl(String url) {

        LogHelper.d(TAG, "productUrl");

        if (paymentInfoInterface != null) {
            paymentInfoInterface.notifyProductInfo(url);
        }
    }

    @JavascriptInterface
    public void cardAutoPayment() {

        LogHelper.d(TAG, "notifyCardAutoPayment");

        if (paymentInfoInterface != null) {
            paymentInfoInterface.notifyCardAutoPayment();
        }
    }

    @JavascriptInterface
    public void confirmCardAutoPayment() {

        LogHelper.d(TAG, "confirmCardAutoPayment");

        if (paymentInfoInterface != null) {
            paymentInfoInterface.notifyConfirmCardAutoPayment();
        }
    }
}
