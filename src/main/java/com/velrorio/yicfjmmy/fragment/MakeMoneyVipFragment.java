/*
 * Shows the signed-in user's avatar, nickname and membership state, lists the member price plans,
 * and lets the user buy the selected plan with Alipay or WeChat Pay. Prices come from the
 * AppManager cache or from MemberPriceListTask, and both fill the one mMemberPrices list the
 * adapter reads. A pay click goes through requestPay and CreateOrderTask, then to startAliPay or
 * startWXPay. The Alipay result comes back through MyHandler, and the WeChat result comes back
 * through onWXPayResult, which onResume registers. Both success paths run
 * MemberPayStatusQueryTask, which copies the new membership fields into the client user and
 * refreshes the header.
 */
package com.velrorio.yicfjmmy.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.PayResult;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.MakeMoneyMemberPriceAdapter;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.listener.PaySuccessListener;
import com.velrorio.yicfjmmy.listener.WXPayResultListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.MemberPayStatus;
import com.velrorio.yicfjmmy.model.MemberPrice;
import com.velrorio.yicfjmmy.model.OrderPay;
import com.velrorio.yicfjmmy.net.CreateMemberOrderRequest;
import com.velrorio.yicfjmmy.net.MemberPayStatusQueryRequest;
import com.velrorio.yicfjmmy.net.MemberPriceListRequest;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fragment that handles plan selection, the pay-button clicks and the WeChat Pay result callback
 * for the membership purchase screen.
 */
public class MakeMoneyVipFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, WXPayResultListener.OnWXPayResultListener {

    private ListView mMakeMoneyMemberPriceList;

    /**
     * This list instance is handed to the adapter, so it is only ever cleared and refilled in
     * place, followed by notifyDataSetChanged; adapter positions index straight into it.
     */
    private List<MemberPrice> mMemberPrices;

    private MakeMoneyMemberPriceAdapter mMakeMoneyMemberPriceAdapter;

    private RelativeLayout mWXPayLay;

    private RelativeLayout mAlipayLay;

    /**
     * Created once with the view and used afterwards for the WeChat install check, registerApp and
     * sendReq.
     */
    private IWXAPI msgApi;

    private View rootView;

    private SimpleDraweeView mAvatar;

    private TextView mNickname;

    private TextView mMemberInfo;

    private TextView mVipTag;

    /**
     * The WeChat callback delivers only an error code, so the order number is kept here from
     * startWXPay until onWXPayResult needs it for the status query.
     */
    private String mWXOrderSn;

    /**
     * Receives the Alipay result that the background payment thread posts, so the toasts and the
     * follow-up query run on the handler's looper thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    private static final int SDK_PAY_FLAG = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated, wired and filled only on the first call; later calls reuse the
        // cached rootView and keep its state, including the selected plan.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_make_money_vip, null);
            setupViews();
            setupEvent();
            setupData();
            // Uses the WeChat app id held by the client user when it is present, and otherwise the
            // literal fallback; startWXPay registers with the same choice.
            if (AppManager.getClientUser() != null && !TextUtils.isEmpty(AppManager.getClientUser().WX_PAY_APP_ID)) {
                msgApi = WXAPIFactory.createWXAPI(getActivity(), AppManager.getClientUser().WX_PAY_APP_ID);
            } else {
                msgApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID");
            }
        }
        // A cached view can still be attached to the previous container, and a view that already
        // has a parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void setupViews() {
        mMakeMoneyMemberPriceList = (ListView) rootView.findViewById(R.id.member_price_list);
        mWXPayLay = (RelativeLayout) rootView.findViewById(R.id.wxpay_lay);
        mAlipayLay = (RelativeLayout) rootView.findViewById(R.id.alipay_lay);
        mAvatar = (SimpleDraweeView) rootView.findViewById(R.id.avatar);
        mNickname = (TextView) rootView.findViewById(R.id.nickname);
        mMemberInfo = (TextView) rootView.findViewById(R.id.member_info);
        mVipTag = (TextView) rootView.findViewById(R.id.vip_tag);
    }

    private void setupEvent() {
        mMakeMoneyMemberPriceList.setOnItemClickListener(this);
        mWXPayLay.setOnClickListener(this);
        mAlipayLay.setOnClickListener(this);
    }

    private void setupData() {
        try {
            // The list must exist before the adapter is built on it. Any exception in this block
            // is printed, and the steps after it are skipped.
            mMemberPrices = new ArrayList<>();
            mAvatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(AppManager.getClientUser().avatarUrl)));
            mNickname.setText(AppManager.getClientUser().nickname);
            setMemberInfo();
            mMakeMoneyMemberPriceAdapter = new MakeMoneyMemberPriceAdapter(getContext(), mMemberPrices);
            mMakeMoneyMemberPriceList.setAdapter(mMakeMoneyMemberPriceAdapter);
            // A non-empty cache is copied in directly, and only an absent or empty cache triggers
            // the network request.
            if (AppManager.getMakeMoneyMemberPrices() != null && AppManager.getMakeMoneyMemberPrices().size() > 0) {
                mMemberPrices.clear();
                mMemberPrices.addAll(AppManager.getMakeMoneyMemberPrices());
                mMakeMoneyMemberPriceAdapter.notifyDataSetChanged();
            } else {
                new MemberPriceListTask().request(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMemberInfo() {
        // Members see their deadline formatted with DateUtil's default pattern and the VIP tag;
        // everyone else sees a hint and the tag is hidden.
        if (AppManager.getClientUser().isMakeMoneyMember) {
            mMemberInfo.setText(String.format(getString(R.string.memebr_deadline),
                    DateUtil.formatDateByFormat(new Date(AppManager.getClientUser().deadline), DateUtil.DEFAULT_PATTERN)));
            mVipTag.setVisibility(View.VISIBLE);
        } else {
            mMemberInfo.setText(R.string.no_make_money_member_tips);
            mVipTag.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection lives in the adapter, which highlights it, and getMemberId reads it back
        // when a pay button is clicked.
        mMakeMoneyMemberPriceAdapter.setSelPosition(position);
        mMakeMoneyMemberPriceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alipay_lay:
                requestPay("alipay");
                break;

            case R.id.wxpay_lay:
                requestPay("wxpay");
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing when no plan id is available. For example, an empty price list gives -1, so the
     * click has no effect and shows no message.
     */
    private void requestPay(String payPlatform) {
        int memberId = getMemberId();
        if (memberId > 0) {
            // WeChat installation is checked before the progress dialog is shown, so this early
            // return never leaves a dialog open.
            if (payPlatform.equals("wxpay") && !msgApi.isWXAppInstalled()) {
                ToastUtil.showMessage(R.string.no_install_wx);
                return;
            }
            ProgressDialogUtils.instance(getContext()).show(R.string.dialog_request_create_order);
            new CreateOrderTask().request(memberId, payPlatform);
        }
    }

    /**
     * Defaults to the first plan's id, then replaces it with the id at the adapter's selected
     * position. With ids [11, 12, 13] and selection 2 it returns 13. If the selected position is
     * out of range, the exception is caught and the first plan's id, 11, is kept.
     */
    private int getMemberId() {
        int memberId = -1;
        try {
            if (mMemberPrices != null && mMemberPrices.size() > 0) {
                memberId = mMemberPrices.get(0).id;
                if (mMakeMoneyMemberPriceAdapter != null) {
                    int postion = mMakeMoneyMemberPriceAdapter.getSelPosition();
                    memberId = mMemberPrices.get(postion).id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memberId;
    }

    /**
     * 微信支付结果
     */
    @Override
    public void onWXPayResult(int errCode) {
        // Success starts a status query with the stored order number. Failure and cancel only show
        // a toast, and any other code is ignored.
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            ToastUtil.showMessage(R.string.pay_success);
            ProgressDialogUtils.instance(getContext()).show(R.string.dialog_request_query_pay_order);
            new MemberPayStatusQueryTask().request(mWXOrderSn, "wxpay");
        } else if (errCode == BaseResp.ErrCode.ERR_COMM) {
            ToastUtil.showMessage(R.string.pay_failure);
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ToastUtil.showMessage(R.string.pay_cancel);
        }
    }

    /**
     * 微信支付
     */
    private void startWXPay(String payInfo, String orderSn) {
        mWXOrderSn = orderSn;
        Gson gson = new Gson();
        // payInfo is expected to be a JSON object whose values are strings. Its keys are copied
        // into the PayReq fields, and a missing key leaves that field null.
        Map<String, String> map = gson.fromJson(payInfo, new TypeToken<Map<String, String>>(){}.getType());
        PayReq req = new PayReq();
        req.appId = map.get("appid");
        req.partnerId = map.get("mch_id");
        req.prepayId = map.get("prepay_id");
        // The WeChat SDK expects this fixed package value for app payments rather than a value
        // taken from the server response.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = map.get("nonce_str");
        req.timeStamp = map.get("timeStamp");
        req.sign = map.get("appSign");
        // The app is registered with the same id used to create msgApi before the request is sent.
        if (AppManager.getClientUser() != null && !TextUtils.isEmpty(AppManager.getClientUser().WX_PAY_APP_ID)) {
            msgApi.registerApp(AppManager.getClientUser().WX_PAY_APP_ID);
        } else {
            msgApi.registerApp("YOUR_WX_APP_ID");
        }
        msgApi.sendReq(req);
    }

    /**
     * 支付宝支付
     */
    private void startAliPay(final String payInfo, final String orderSn) {
        // payV2 blocks until the Alipay flow finishes, so it runs on a new thread. The raw result
        // map and the order number travel back to mHandler inside one Message.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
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

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on every resume points the shared WeChat result listener at this fragment
        // while it is visible.
        WXPayResultListener.getInstance().setPayResultListener(this);
        // The page-start call here is paired with the page-end call in onPause, so the analytics
        // time covers the visible period.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    /**
     * 支付宝支付结果处理
     */
    private class MyHandler extends Handler {

        /**
         * The weak reference keeps a pending payment message from holding the fragment itself
         * strongly.
         */
        private final WeakReference<MakeMoneyVipFragment> mFragment;

        public MyHandler(MakeMoneyVipFragment activity) {
            mFragment = new WeakReference<MakeMoneyVipFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MakeMoneyVipFragment fragment = mFragment.get();
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // msg.obj is the Map that payV2 returned, which PayResult wraps to expose the
                    // status string.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String orderSn = msg.getData().getString("orderSn");
                    String resultStatus = payResult.getResultStatus();
                    // Status "9000" shows success and queries the order. Status "8000" shows the
                    // pending-confirmation message, and every other status shows failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showMessage(R.string.pay_success);
                        ProgressDialogUtils.instance(fragment.getContext()).show(R.string.dialog_request_query_pay_order);
                        new MemberPayStatusQueryTask().request(orderSn, "alipay");
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showMessage(R.string.pay_confirmation);
                        } else {
                            ToastUtil.showMessage(R.string.pay_failure);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 查询支付订单
     */
    class MemberPayStatusQueryTask extends MemberPayStatusQueryRequest {

        @Override
        public void onPostExecute(MemberPayStatus result) {
            // The dialog opened before the query is dismissed first, whatever the result, and a
            // null result changes nothing.
            ProgressDialogUtils.instance(getContext()).dismiss();
            if (result != null) {
                try {
                    AppManager.getClientUser().isMember = result.isMember;
                    AppManager.getClientUser().deadline = result.deadline;
                    AppManager.getClientUser().isMakeMoneyMember = result.isMakeMoneyMember;
                    // Pay-success listeners are notified before this screen's header is refreshed
                    // from the updated client user.
                    PaySuccessListener.getInstance().notifyPaySuccess();
                    ToastUtil.showMessage(R.string.member_open_success);
                    setMemberInfo();
                    // Finds the bought plan by id and stores its highestMoney as makeMoneyDay.
                    // When no plan matches, makeMoneyDay keeps its old value.
                    for (MemberPrice mp : mMemberPrices) {
                        if (mp.id == result.memberId) {
                            AppManager.getClientUser().makeMoneyDay = mp.highestMoney;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(getContext()).dismiss();
            ToastUtil.showMessage(error);
        }
    }

    /**
     * 创建订单
     */
    class CreateOrderTask extends CreateMemberOrderRequest {

        @Override
        public void onPostExecute(OrderPay result) {
            // The branch follows the platform string the server returned. A platform other than
            // "alipay" or "wxpay" only closes the dialog.
            ProgressDialogUtils.instance(getContext()).dismiss();
            if (result != null) {
                if (result.payPlatform.equals("alipay")) {
                    startAliPay(result.payInfo, result.orderNum);
                } else if (result.payPlatform.equals("wxpay")) {
                    // WeChat installation is checked again because the app could have been removed
                    // while the order was being created.
                    if (msgApi.isWXAppInstalled()) {
                        startWXPay(result.payInfo, result.orderNum);
                    } else {
                        ToastUtil.showMessage(R.string.no_install_wx);
                    }
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
            ProgressDialogUtils.instance(getContext()).dismiss();
        }
    }

    /**
     * 会员价格列表
     */
    class MemberPriceListTask extends MemberPriceListRequest {

        @Override
        public void onPostExecute(List<MemberPrice> result) {
            try {
                // A null or empty result leaves the shown list untouched. Otherwise the plans
                // replace the list and are also added to the AppManager list that setupData checks
                // before it requests prices.
                if (result != null && result.size() > 0) {
                    mMemberPrices.clear();
                    mMemberPrices.addAll(result);
                    AppManager.getMakeMoneyMemberPrices().addAll(result);
                    mMakeMoneyMemberPriceAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // On error only a toast is shown. The list stays empty, so getMemberId returns -1 and
            // the pay buttons do nothing.
            ToastUtil.showMessage(error);
        }
    }
}
