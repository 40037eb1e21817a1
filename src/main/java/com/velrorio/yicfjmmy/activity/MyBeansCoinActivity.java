/*
 * Shows the user's coin balance and the coin price packages, and runs a purchase through one of
 * three payment channels. A tap on a package opens a pay-method choice, and CreateOrderTask asks
 * the server for an order. The returned payPlatform picks the launch path. For "alipay", a worker
 * thread hands its result to MyHandler. For "wxpay", msgApi sends the request and the result
 * returns through WXPayResultListener into onWXPayResult. For "unionpay", the result comes back in
 * onActivityResult. Each success path starts BeansCoinPayStatusQueryTask, which retries through
 * the shared mQueryRetryCount and then writes the server's coin count into the client user and the
 * balance view.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.PayResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.BeansCoinPriceAdapter;
import com.velrorio.yicfjmmy.listener.WXPayResultListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.BeansCoinPayStatus;
import com.velrorio.yicfjmmy.model.BeansCoinPrice;
import com.velrorio.yicfjmmy.model.OrderPay;
import com.velrorio.yicfjmmy.model.PayInfo;
import com.velrorio.yicfjmmy.net.BeansCoinPayStatusQueryRequest;
import com.velrorio.yicfjmmy.net.BeansCoinPriceListRequest;
import com.velrorio.yicfjmmy.net.CreateBeansCoinOrderRequest;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的贝母币页面
 */
public class MyBeansCoinActivity extends BaseActivity implements WXPayResultListener.OnWXPayResultListener {
    /**
     * The msg.what value that startAliPay puts on its result message and that handleMessage
     * matches; any other value is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    private ListView mBeansCoinPriceList;
    private BeansCoinPriceAdapter mBeansCoinPriceAdapter;
    private TextView mBalance;
    private List<BeansCoinPrice> mBeansCoinPrices;
    /**
     * Created in onCreate before any order can exist, and registered again in startWXPay just
     * before each request is sent.
     */
    IWXAPI msgApi;
    /**
     * Set by startWXPay before the request goes out. The result callback delivers only an errCode,
     * so onWXPayResult reads the order number from here.
     */
    private String mWXOrderSn;
    /**
     * Taken from the "orderId" key of the order's payInfo in startUnionpay and read back in
     * onActivityResult. The result intent does not carry it.
     */
    private String mUnionpayOrderSn;
    /**
     * Created with the activity, so handleMessage runs on the thread that built the activity, not
     * on the payment worker thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgApi = WXAPIFactory.createWXAPI(this, null);
        setContentView(R.layout.activity_my_beans_coin);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        setupViews();
        setupEvent();
        setupData();

        // Uses the client user's WX_PAY_APP_ID when the user exists and the id is non-empty;
        // otherwise it registers the fixed literal. startWXPay repeats the same choice.
        if(AppManager.getClientUser() != null && !TextUtils.isEmpty(AppManager.getClientUser().WX_PAY_APP_ID)) {
            msgApi.registerApp(AppManager.getClientUser().WX_PAY_APP_ID);
        } else {
            msgApi.registerApp("YOUR_WX_APP_ID");
        }
    }

    /**
     * Reaches the activity through a WeakReference and dispatches payment results by msg.what.
     */
    private class MyHandler extends Handler {
        private final WeakReference<MyBeansCoinActivity> mActivity;

        public MyHandler(MyBeansCoinActivity activity) {
            mActivity = new WeakReference<MyBeansCoinActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyBeansCoinActivity activity = mActivity.get();
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String orderSn = msg.getData().getString("orderSn");
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        ToastUtil.showMessage(R.string.pay_success);

                        // The query task dismisses this progress dialog when it succeeds or gives
                        // up, and it refreshes the balance on success.
                        ProgressDialogUtils.instance(activity).show(R.string.dialog_request_query_pay_order);
                        new BeansCoinPayStatusQueryTask(orderSn, "alipay").request(orderSn, "alipay");
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showMessage(R.string.pay_confirmation);
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            ToastUtil.showMessage(R.string.pay_failure);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Must run before setupData, which writes the balance into mBalance.
     */
    private void setupViews() {
        mBeansCoinPriceList = (ListView) findViewById(R.id.beans_coin_price_list);
        mBalance = (TextView) findViewById(R.id.balance);
    }

    private void setupEvent() {

    }

    /**
     * Called through WXPayResultListener, which onResume points at this activity. Code 0 shows
     * success and queries mWXOrderSn, -1 shows failure and -2 shows cancel. Any other code shows
     * nothing.
     */
    @Override
    public void onWXPayResult(int errCode) {
        if (errCode == 0) {
            //提示已经去支付
            ToastUtil.showMessage(R.string.pay_success);

            ProgressDialogUtils.instance(this).show(R.string.dialog_request_query_pay_order);
            new BeansCoinPayStatusQueryTask(mWXOrderSn, "wxpay").request(mWXOrderSn, "wxpay");
        } else if (errCode == -1) {
            ToastUtil.showMessage(R.string.pay_failure);
        } else if (errCode == -2) {
            ToastUtil.showMessage(R.string.pay_cancel);
        }
    }

    /**
     * The adapter is bound to mBeansCoinPrices, which is later refilled in place so
     * notifyDataSetChanged can redraw it. The buy callback looks up the package by its row
     * position.
     */
    private void setupData() {
        mBeansCoinPrices = new ArrayList<>();
        mBeansCoinPriceAdapter = new BeansCoinPriceAdapter(this, mBeansCoinPrices) {
            @Override
            public void onClickBuy(final int position) {
                final BeansCoinPrice bcp = (BeansCoinPrice) mBeansCoinPriceAdapter.getItem(position);
                if (bcp != null) {
                    showPayTypeDialog(bcp);
                }
            }
        };
        mBalance.setText(String.valueOf(AppManager.getClientUser().beansCoinNum));
        mBeansCoinPriceList.setAdapter(mBeansCoinPriceAdapter);
        // Fetches from the server only when the cached price list in AppManager is null or empty;
        // otherwise it copies the cache and skips the request.
        if (AppManager.getBeansCoinPrice() == null || AppManager.getBeansCoinPrice().size() <= 0) {
            ProgressDialogUtils.instance(this).show(R.string.dialog_request_load_data);
            new BeansCoinPriceListTask().request();
        } else {
            mBeansCoinPrices.clear();
            mBeansCoinPrices.addAll(AppManager.getBeansCoinPrice());
            mBeansCoinPriceAdapter.notifyDataSetChanged();
        }
    }

    /***
     * 显示支付方式选择窗口
     */
    private void showPayTypeDialog(final BeansCoinPrice bcp) {
        // When the client user has server-supplied payInfos, the dialog lists their names in
        // order. The chosen index selects the same PayInfo, and its code becomes the payPlatform
        // sent with the order.
        if (AppManager.getClientUser().payInfos != null && AppManager.getClientUser().payInfos.size() > 0) {
            final String[] names = new String[AppManager.getClientUser().payInfos.size()];

            for (int i = 0; i < AppManager.getClientUser().payInfos.size(); i++) {
                PayInfo pay = AppManager.getClientUser().payInfos.get(i);
                names[i] = pay.name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pay_method);
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PayInfo pay = AppManager.getClientUser().payInfos.get(which);
                    String payPlatform = pay.code;

                    //请求网络，创建贝母币订单
                    ProgressDialogUtils.instance(MyBeansCoinActivity.this).show(R.string.dialog_request_create_order);
                    new CreateOrderTask().request(bcp.id, payPlatform);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            //默认
            if (AppManager.getClientUser().closeWXPay) {
                ProgressDialogUtils.instance(MyBeansCoinActivity.this).show(R.string.dialog_request_create_order);
                new CreateOrderTask().request(bcp.id, "alipay");
                return;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.pay_method);
                // Falls back to the pay_channels array. Index 0 maps to "alipay", 1 to "wxpay" and
                // 2 to "unionpay". For "wxpay", the missing-app check returns before any order is
                // created.
                builder.setItems(getResources().getStringArray(R.array.pay_channels), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String payPlatform = "";
                        switch (which) {
                            case 0:
                                payPlatform = "alipay";
                                break;
                            case 1:
                                payPlatform = "wxpay";
                                if (!msgApi.isWXAppInstalled()) {
                                    ToastUtil.showMessage(R.string.no_install_wx);
                                    return;
                                }
                                break;
                            case 2:
                                payPlatform = "unionpay";
                                break;
                        }

                        //请求网络，创建订单
                        ProgressDialogUtils.instance(MyBeansCoinActivity.this).show(R.string.dialog_request_create_order);
                        new CreateOrderTask().request(bcp.id, payPlatform);

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * 用订单支付信息中的流水号启动银联支付控件
     */
    private void startUnionpay(String payInfo) {
        // Parses the JSON payInfo into a string map. "orderId" is kept for the later status query,
        // and "tn" goes to startPay. Any exception, such as bad JSON, is printed and no payment
        // starts.
        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(payInfo, new TypeToken<Map<String, String>>() {
            }.getType());
            mUnionpayOrderSn = map.get("orderId");

            UPPayAssistEx.startPay(this, null, null, map.get("tn"), "00");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * payV2 runs on a new thread. Its result map and the orderSn are wrapped in an SDK_PAY_FLAG
     * message, so the toasts and the status query happen in handleMessage.
     */
    private void startAliPay(final String payInfo, final String orderSn) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MyBeansCoinActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                Bundle bundle = new Bundle();
                bundle.putString("orderSn", orderSn);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * Stores orderSn first so onWXPayResult can query it. Then it copies the server's JSON keys
     * into the PayReq fields, with packageValue fixed, before sending.
     */
    private void startWXPay(String payInfo, String orderSn) {
        mWXOrderSn = orderSn;

        Gson gson = new Gson();
        Map<String, String> map = gson.fromJson(payInfo, new TypeToken<Map<String, String>>() {
        }.getType());

        PayReq req = new PayReq();
        req.appId = map.get("appid");
        req.partnerId = map.get("mch_id");
        req.prepayId = map.get("prepay_id");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = map.get("nonce_str");
        req.timeStamp = map.get("timeStamp");
        req.sign = map.get("appSign");

        if(AppManager.getClientUser() != null && !TextUtils.isEmpty(AppManager.getClientUser().WX_PAY_APP_ID)) {
            msgApi.registerApp(AppManager.getClientUser().WX_PAY_APP_ID);
        } else {
            msgApi.registerApp("YOUR_WX_APP_ID");
        }
        msgApi.sendReq(req);
    }

    /**
     * this is callback method ,when finish unionpay
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String str = "";
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }
        String msg = "";
        /*
         * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
        str = data.getExtras().getString("pay_result");

        if (str.equalsIgnoreCase("success")) {
            // 结果result_data为成功时，去商户后台查询一下再展示成功
            msg = "支付成功！";

            ProgressDialogUtils.instance(this).show(R.string.dialog_request_query_pay_order);
            new BeansCoinPayStatusQueryTask(mUnionpayOrderSn, "unionpay").request(mUnionpayOrderSn, "unionpay");
        } else if (str.equalsIgnoreCase("fail")) {
            msg = "支付失败！";
        } else if (str.equalsIgnoreCase("cancel")) {
            msg = "取消支付！";

        }
        ToastUtil.showMessage(msg);


    }


    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(this.getClass().getName()); //统计页面
        MobclickAgent.onResume(this);         //统计时长
        // Registration happens on every resume and is cleared in onDestroy, so WeChat results
        // reach this screen only while it is registered.
        WXPayResultListener.getInstance().setPayResultListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WXPayResultListener.getInstance().setPayResultListener(null);
    }

    /**
     * Shared by every query task. A failed or empty response retries while the count is below 3.
     * Trace: the first request fails, so the count goes 0→1 with a retry; failures continue 1→2
     * and 2→3. The fourth failure sees 3, resets to 0 and stops. That makes at most four requests
     * per purchase.
     */
    public int mQueryRetryCount = 0;

    /**
     * Holds orderSn and platform so each retry can rebuild the identical request.
     */
    class BeansCoinPayStatusQueryTask extends BeansCoinPayStatusQueryRequest {
        private String orderSn;
        private String platform;

        BeansCoinPayStatusQueryTask(String orderSn, String platform) {
            this.orderSn = orderSn;
            this.platform = platform;
        }

        @Override
        public void onPostExecute(BeansCoinPayStatus result) {
            ProgressDialogUtils.instance(MyBeansCoinActivity.this).dismiss();
            if (result != null) {
                // Writes bensNum into the shared client user so later reads of AppManager see the
                // new balance, then shows it.
                AppManager.getClientUser().beansCoinNum = result.bensNum;
                mBalance.setText(String.valueOf(AppManager.getClientUser().beansCoinNum));
            } else if (mQueryRetryCount < 3) {
                new BeansCoinPayStatusQueryTask(orderSn, platform).request(orderSn, platform);
                mQueryRetryCount++;
            } else {
                ProgressDialogUtils.instance(MyBeansCoinActivity.this).dismiss();
                mQueryRetryCount = 0;
            }
        }

        @Override
        public void onErrorExecute(String error) {
            /***
             * 支付订单查询接口:
             * 若不成功，则再次发起订单查询(最多3次)。
             */

            if (mQueryRetryCount < 3) {
                new BeansCoinPayStatusQueryTask(orderSn, platform).request(orderSn, platform);
                mQueryRetryCount++;
            } else {
                mQueryRetryCount = 0;
                ProgressDialogUtils.instance(MyBeansCoinActivity.this).dismiss();
                ToastUtil.showMessage(error);
            }
        }
    }


    /**
     * A non-empty result replaces the visible list and is appended to the AppManager cache.
     * setupData on a later visit then skips the request. A null or empty result only dismisses the
     * progress dialog.
     */
    class BeansCoinPriceListTask extends BeansCoinPriceListRequest {

        @Override
        public void onPostExecute(final List<BeansCoinPrice> result) {
            try {
                ProgressDialogUtils.instance(MyBeansCoinActivity.this).dismiss();

                if (result != null && result.size() > 0) {
                    mBeansCoinPrices.clear();
                    mBeansCoinPrices.addAll(result);

                    AppManager.getBeansCoinPrice().addAll(result);
                    mBeansCoinPriceAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
            ProgressDialogUtils.instance(MyBeansCoinActivity.this).dismiss();
        }

    }


    /***
     * 创建订单task
     */
    class CreateOrderTask extends CreateBeansCoinOrderRequest {
        /**
         * Dispatches on the server's payPlatform. "wxpay" checks again that the app is installed,
         * and any other platform value starts nothing.
         */
        @Override
        public void onPostExecute(OrderPay result) {
            ProgressDialogUtils.instance(MyBeansCoinActivity.this).dismiss();

            if (result != null) {
                if (result.payPlatform.equals("alipay")) {
                    startAliPay(result.payInfo, result.orderNum);
                } else if (result.payPlatform.equals("wxpay")) {
                    if (msgApi.isWXAppInstalled()) {
                        startWXPay(result.payInfo, result.orderNum);
                    } else {
                        ToastUtil.showMessage(R.string.no_install_wx);
                    }
                } else if (result.payPlatform.equals("unionpay")) {
                    startUnionpay(result.payInfo);
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
            ProgressDialogUtils.instance(MyBeansCoinActivity.this).dismiss();
        }
    }

}
