/*
 * Shows the signed-in user's avatar, nickname and membership state, lists the membership plans for
 * sale, and carries a purchase from plan choice to refreshed membership. A buy click opens a
 * payment-method dialog; the chosen platform code goes to CreateOrderTask, whose reply is handed
 * to the Alipay, WeChat or UnionPay start method. Each platform reports back by its own route:
 * Alipay through MyHandler, WeChat through the shared WXPayResultListener set in onResume, and
 * UnionPay through onActivityResult. Each success route starts MemberPayStatusQueryTask, which
 * writes isMember and deadline back to the client user, redraws the member line and notifies
 * PaySuccessListener. The saved order numbers and the shared retry counter link the start of a
 * payment to its later status query.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.PayResult;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.MemberPriceAdapter;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.listener.PaySuccessListener;
import com.velrorio.yicfjmmy.listener.WXPayResultListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.MemberPayStatus;
import com.velrorio.yicfjmmy.model.MemberPrice;
import com.velrorio.yicfjmmy.model.OrderPay;
import com.velrorio.yicfjmmy.model.PayInfo;
import com.velrorio.yicfjmmy.net.CreateMemberOrderRequest;
import com.velrorio.yicfjmmy.net.MemberPayStatusQueryRequest;
import com.velrorio.yicfjmmy.net.MemberPriceListRequest;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MemberCenterActivity extends BaseActivity implements WXPayResultListener.OnWXPayResultListener {

    /**
     * Used as Message.what for the Alipay result posted from the worker thread, and the only case
     * MyHandler handles.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * The WeChat API object is built in onCreate, where the app id is registered, and the id again
     * right before each payment request.
     */
    IWXAPI msgApi;
    private SimpleDraweeView mAvatar;
    private TextView mNickname;
    private TextView mMemberInfo;
    private ListView mMemberPriceList;
    private List<MemberPrice> mMemberPrices;
    private MemberPriceAdapter mMemberPriceAdapter;
    private ImageView mVipListBanner;
    private TextView mVipTag;

    /**
     * Saved in startUnionpay because onActivityResult receives only the pay_result string, not the
     * order, yet the status query needs it.
     */
    private String mUnionpayOrderSn;
    /**
     * Saved in startWXPay because onWXPayResult receives only an error code; the status query
     * after a WeChat success reads it from here.
     */
    private String mWXOrderSn;

    /**
     * Built during field initialisation, so it binds to the looper of the thread creating the
     * activity, the main thread, and Alipay results posted to it run on the UI thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Shared by every status query task of this screen: it counts re-sent queries and goes back to
     * 0 when the limit is hit. With the limit of 3 one payment gets at most 4 query attempts
     * (first try plus counts 0, 1, 2).
     */
    public int mQueryRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is created without an app id; the id is registered a few lines down, once the
        // views are set up.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        setContentView(R.layout.activity_member_center);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        setupViews();
        setupData();
        // Prefers the WeChat app id delivered with the client user and falls back to the fixed id
        // when there is no user or the field is empty; startWXPay repeats the same choice.
        if (AppManager.getClientUser() != null && !TextUtils.isEmpty(AppManager.getClientUser().WX_PAY_APP_ID)) {
            msgApi.registerApp(AppManager.getClientUser().WX_PAY_APP_ID);
        } else {
            msgApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    private void setupViews() {
        mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
        mNickname = (TextView) findViewById(R.id.nickname);
        mMemberInfo = (TextView) findViewById(R.id.member_info);
        mMemberPriceList = (ListView) findViewById(R.id.member_price_list);
        mVipListBanner = (ImageView) findViewById(R.id.vip_list_banner);
        mVipTag = (TextView) findViewById(R.id.vip_tag);

        // Sizes the banner to full screen width while keeping the image's aspect ratio.
        // inJustDecodeBounds reads only the image size without building a bitmap. Example: a
        // 750x300 image on a 1080 px screen gives a ratio of 2.5 and a height of 432 px. If the
        // banner's parent is not a LinearLayout the cast throws, the catch logs it, and the banner
        // keeps its layout size.
        try {
            // 获取banner原图大小
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.mipmap.vip_list_banner, options);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVipListBanner.getLayoutParams();
            lp.width = DensityUtil.getWidthInPx(this);
            lp.height = (int) (lp.width / (options.outWidth / (double) options.outHeight));
            mVipListBanner.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupData() {
        mMemberPrices = new ArrayList<>();
        mAvatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(AppManager.getClientUser().avatarUrl)));
        mNickname.setText(AppManager.getClientUser().nickname);
        setMemberInfo();
        // Anonymous subclass so the row's buy button leads straight to the payment dialog for that
        // row's plan; a null item is ignored.
        mMemberPriceAdapter = new MemberPriceAdapter(this, mMemberPrices) {
            @Override
            public void onClickBuy(int position) {
                MemberPrice mp = (MemberPrice) mMemberPriceAdapter.getItem(position);
                if (mp != null) {
                    showPayTypeDialog(mp);
                }
            }
        };
        mMemberPriceList.setAdapter(mMemberPriceAdapter);

        // Prices already cached in AppManager are copied in with no network call; otherwise a
        // progress dialog is shown and MemberPriceListTask fills both this list and the cache.
        if (AppManager.getMemberPrices() != null && AppManager.getMemberPrices().size() > 0) {
            mMemberPrices.clear();
            mMemberPrices.addAll(AppManager.getMemberPrices());
            mMemberPriceAdapter.notifyDataSetChanged();
        } else {
            ProgressDialogUtils.instance(this).show(R.string.dialog_request_load_data);
            new MemberPriceListTask().request(0);
        }
    }

    private void setMemberInfo() {
        // deadline goes to the Date(long) constructor, so it is read as milliseconds since the
        // epoch. The VIP tag is shown only for members.
        if (AppManager.getClientUser().isMember) {
            mMemberInfo.setText(String.format(
                    getString(R.string.memebr_deadline),
                    DateUtil.formatDateByFormat(new Date(AppManager.getClientUser().deadline), DateUtil.DEFAULT_PATTERN)
            ));
            mVipTag.setVisibility(View.VISIBLE);
        } else {
            mMemberInfo.setText(R.string.no_member_tips);
            mVipTag.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWXPayResult(int errCode) {
        // Codes 0, -1 and -2 give success, failure and cancel; any other code does nothing. Only
        // success starts a status query, using the order number saved in startWXPay.
        if (errCode == 0) {
            ToastUtil.showMessage(R.string.pay_success);
            ProgressDialogUtils.instance(this).show(R.string.dialog_request_query_pay_order);
            new MemberPayStatusQueryTask(mWXOrderSn, "wxpay")
                    .request(mWXOrderSn, "wxpay");
        } else if (errCode == -1) {
            ToastUtil.showMessage(R.string.pay_failure);
        } else if (errCode == -2) {
            ToastUtil.showMessage(R.string.pay_cancel);
        }
    }

    /**
     * Three cases. If the client user carries a non-empty payInfos list, its names are offered and
     * the picked entry's code goes to the server. With no list and closeWXPay set, an Alipay order
     * is created without a dialog. Otherwise the fixed pay_channels array is shown, and its order
     * must match the switch below: 0 Alipay, 1 WeChat, 2 UnionPay; any other index sends an empty
     * platform code.
     */
    private void showPayTypeDialog(final MemberPrice mp) {
        if (AppManager.getClientUser().payInfos != null &&
                AppManager.getClientUser().payInfos.size() > 0) {
            String[] names = new String[AppManager.getClientUser().payInfos.size()];
            for (int i = 0; i < AppManager.getClientUser().payInfos.size(); i++) {
                PayInfo pay = AppManager.getClientUser().payInfos.get(i);
                names[i] = pay.name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pay_method);
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes payInfos directly, which works because names was filled from
                    // the same list in the same order.
                    PayInfo pay = AppManager.getClientUser().payInfos.get(which);
                    String payPlatform = pay.code;
                    ProgressDialogUtils.instance(MemberCenterActivity.this).show(R.string.dialog_request_create_order);
                    new CreateOrderTask().request(mp.id, payPlatform);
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
            if (AppManager.getClientUser().closeWXPay) {
                ProgressDialogUtils.instance(this).show(R.string.dialog_request_create_order);
                new CreateOrderTask().request(mp.id, "alipay");

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.pay_method);
                builder.setItems(getResources().getStringArray(R.array.pay_channels),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String payPlatform = "";
                                switch (which) {
                                    case 0:
                                        payPlatform = "alipay";
                                        break;
                                    case 1:
                                        payPlatform = "wxpay";
                                        //先判断是否安装微信APP
                                        if (!msgApi.isWXAppInstalled()) {
                                            ToastUtil.showMessage(R.string.no_install_wx);
                                            return;
                                        }

                                        break;
                                    case 2:
                                        payPlatform = "unionpay";
                                        break;
                                    default:
                                        break;
                                }
                                ProgressDialogUtils.instance(MemberCenterActivity.this).show(R.string.dialog_request_create_order);
                                new CreateOrderTask().request(mp.id, payPlatform);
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
     * payInfo is a JSON object of string fields. orderId is kept for the later status query and tn
     * is passed to the UnionPay control, whose result comes back through onActivityResult. A parse
     * failure is caught and logged and no payment starts; the progress dialog is already dismissed
     * by then.
     */
    private void startUnionpay(String payInfo) {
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
     * Copies the server's prepay fields into a PayReq and sends it to WeChat; the outcome comes
     * back through WXPayResultListener to onWXPayResult. Unlike startUnionpay there is no catch,
     * so a JSON parse exception propagates to the caller.
     */
    private void startWXPay(String payInfo, String orderSn) {
        mWXOrderSn = orderSn;
        Gson gson = new Gson();
        Map<String, String> map = gson.fromJson(payInfo, new TypeToken<Map<String, String>>() {
        }.getType());
        PayReq req = new PayReq();
        req.appId = map.get("appid"); //应用ID
        req.partnerId = map.get("mch_id");//商户号
        req.prepayId = map.get("prepay_id");//预支付码
        req.packageValue = "Sign=WXPay";
        req.nonceStr = map.get("nonce_str");//随机字符串
        req.timeStamp = map.get("timeStamp");//时间戳
        req.sign = map.get("appSign");//签名
        // The app id is registered again right before sendReq, with the same choice of id as in
        // onCreate.
        if (AppManager.getClientUser() != null && !TextUtils.isEmpty(AppManager.getClientUser().WX_PAY_APP_ID)) {
            msgApi.registerApp(AppManager.getClientUser().WX_PAY_APP_ID);
        } else {
            msgApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        msgApi.sendReq(req);
    }

    /**
     * payV2 blocks until the user finishes in the Alipay flow, so it runs on its own thread. The
     * result map and the order number go to mHandler, and the reply is handled there on the main
     * thread.
     */
    private void startAliPay(final String payInfo, final String orderSn) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MemberCenterActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                Bundle bundle = new Bundle();
                // The order number travels in the message bundle because the handler has no other
                // link to the order this result belongs to.
                bundle.putString("orderSn", orderSn);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        };
        // 在子线程中调用支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Finds the plan whose id equals the paid memberId and shows its paySuccessTips in a gray
     * message; with no matching plan or empty tips, no dialog appears. Exceptions, such as a null
     * result field, are logged and swallowed.
     */
    private void showPaySuccess(MemberPayStatus result) {
        try {
            String tips = "";
            for (int i = 0; i < mMemberPrices.size(); i++) {
                MemberPrice mp = mMemberPrices.get(i);
                if (result.memberId == mp.id) {
                    tips = mp.paySuccessTips;
                    break;
                }
            }
            if (!TextUtils.isEmpty(tips)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.tips);

                SpannableString message = new SpannableString(tips);
                message.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), 0, message.length(), 0);

                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with non-null data is treated as a UnionPay control result.
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            String msg = "";
            /*
            * 支付控件返回字符串:
            * success:支付成功
            * fail:支付失败
            * cancel:取消支付
            */
            String payResult = data.getExtras().getString("pay_result");
            // Only success starts the status query, using mUnionpayOrderSn from startUnionpay. A
            // pay_result other than the three values leaves msg empty and an empty toast is shown.
            if (payResult.equalsIgnoreCase("success")) {
                ProgressDialogUtils.instance(this).show(R.string.dialog_request_query_pay_order);
                new MemberPayStatusQueryTask(mUnionpayOrderSn, "unionpay")
                        .request(mUnionpayOrderSn, "unionpay");
                msg = "支付成功！";
            } else if (payResult.equalsIgnoreCase("fail")) {
                msg = "支付失败";
            } else if (payResult.equalsIgnoreCase("cancel")) {
                msg = "取消支付！";
            }
            ToastUtil.showMessage(msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
        // Set on every resume and cleared only in onDestroy, so a WeChat result that arrives while
        // this screen is paused behind WeChat still reaches onWXPayResult.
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
        // Clearing the singleton's reference keeps it from calling into, or holding, a destroyed
        // activity.
        WXPayResultListener.getInstance().setPayResultListener(null);
    }

    /**
     * Dismisses the create-order progress and hands payInfo to the start method matching
     * payPlatform. A null result or an unknown platform ends with nothing started. The WeChat
     * install check is repeated here because the server-list dialog path does not check it before
     * ordering.
     */
    class CreateOrderTask extends CreateMemberOrderRequest {
        @Override
        public void onPostExecute(OrderPay result) {
            ProgressDialogUtils.instance(MemberCenterActivity.this).dismiss();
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
            ProgressDialogUtils.instance(MemberCenterActivity.this).dismiss();
        }
    }

    /**
     * Keeps orderSn and platform so a retry can send the same query again from a new task. A null
     * result is handled like an error: it retries while mQueryRetryCount is under 3 and keeps the
     * progress dialog open across retries.
     */
    class MemberPayStatusQueryTask extends MemberPayStatusQueryRequest {
        private String orderSn;
        private String platform;

        MemberPayStatusQueryTask(String orderSn, String platform) {
            this.orderSn = orderSn;
            this.platform = platform;
        }

        @Override
        public void onPostExecute(MemberPayStatus result) {
            if (result != null) {
                ProgressDialogUtils.instance(MemberCenterActivity.this).dismiss();
                // The client user is updated before setMemberInfo, which reads these fields back,
                // and before listeners elsewhere are told about the payment.
                AppManager.getClientUser().isMember = result.isMember;
                AppManager.getClientUser().deadline = result.deadline;
                setMemberInfo();
                PaySuccessListener.getInstance().notifyPaySuccess();
                showPaySuccess(result);
            } else {
                if (mQueryRetryCount < 3) {
                    new MemberPayStatusQueryTask(orderSn, platform)
                            .request(orderSn, platform);
                    mQueryRetryCount++;
                } else {
                    ProgressDialogUtils.instance(MemberCenterActivity.this).dismiss();
                    mQueryRetryCount = 0;
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            if (mQueryRetryCount < 3) {
                new MemberPayStatusQueryTask(orderSn, platform)
                        .request(orderSn, platform);
                mQueryRetryCount++;
            } else {
                mQueryRetryCount = 0;
                ProgressDialogUtils.instance(MemberCenterActivity.this).dismiss();
                ToastUtil.showMessage(error);
            }

        }
    }

    /**
     * A non-empty result replaces the screen's list and is also appended to AppManager's cache, so
     * a later visit takes the cached branch of setupData. A null or empty result leaves the list
     * unchanged.
     */
    class MemberPriceListTask extends MemberPriceListRequest {
        @Override
        public void onPostExecute(List<MemberPrice> result) {
            try {
                ProgressDialogUtils.instance(MemberCenterActivity.this).dismiss();
                if (result != null && result.size() > 0) {
                    mMemberPrices.clear();
                    mMemberPrices.addAll(result);
                    AppManager.getMemberPrices().addAll(result);
                    mMemberPriceAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
            ProgressDialogUtils.instance(MemberCenterActivity.this).dismiss();
        }
    }

    /**
     * Holds the activity only weakly, so a pending Alipay message does not keep a closed screen
     * alive; the activity serves only as the context for the progress dialog.
     */
    private class MyHandler extends Handler {
        private final WeakReference<MemberCenterActivity> mActivity;

        public MyHandler(MemberCenterActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MemberCenterActivity activity = mActivity.get();
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the result map posted by startAliPay; PayResult wraps it to read
                    // the result status.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String orderSn = msg.getData().getString("orderSn");
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showMessage(R.string.pay_success);
                        ProgressDialogUtils.instance(activity).show(R.string.dialog_request_query_pay_order);
                        new MemberPayStatusQueryTask(orderSn, "alipay")
                                .request(orderSn, "alipay");
                    } else {
                        // “8000”表示支付结果待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showMessage(R.string.pay_confirmation);
                        } else {
                            // 其他值视为支付失败
                            ToastUtil.showMessage(R.string.pay_failure);
                        }
                    }
                    break;
                }
            }
        }
    }
}
