package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.fragment.AppDownloadListFragment;
import com.velrorio.yicfjmmy.fragment.MakeMoneyVipFragment;
import com.velrorio.yicfjmmy.listener.MakeMoneyBalanceListener;
import com.velrorio.yicfjmmy.listener.ToMakeMoneyMemberListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 下载赚钱：余额、应用下载列表、赚钱会员，菜单进入账单。
 */
public class MakeMoneyActivity extends BaseActivity implements MakeMoneyBalanceListener.OnMakeMoneyBalanceListener,
        ToMakeMoneyMemberListener.OnToMakeMoneyMemberListener {

    /**
     * 赚钱会员页在 ViewPager 中的位置
     */
    private static final int VIP_PAGE = 1;

    private TextView mBalance;
    private TextView mThatDayMoney;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_money);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        mBalance = (TextView) findViewById(R.id.balance);
        mThatDayMoney = (TextView) findViewById(R.id.that_day_money);
        mViewPager = TabFragmentPagerAdapter.setupTabs(this,
                new Fragment[]{new AppDownloadListFragment(), new MakeMoneyVipFragment()},
                new CharSequence[]{getString(R.string.make_money_tab_app), getString(R.string.make_money_tab_vip)});
        MakeMoneyBalanceListener.getInstance().setOnMakeMoneyBalanceListener(this);
        ToMakeMoneyMemberListener.getInstance().setOnToMakeMoneyMemberListener(this);
        onMakeMoneyBalanceChange();
    }

    @Override
    public void onMakeMoneyBalanceChange() {
        mBalance.setText(String.format(getString(R.string.make_money_balance_format), AppManager.getClientUser().makeMoneyBalance));
        mThatDayMoney.setText(String.format(getString(R.string.make_money_that_day_format), AppManager.getClientUser().thatDayMoney));
    }

    @Override
    public void onToMakeMoneyMemberChange() {
        mViewPager.setCurrentItem(VIP_PAGE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.make_money_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bill) {
            startActivity(new Intent(this, MakeMoneyBillActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MakeMoneyBalanceListener.getInstance().setOnMakeMoneyBalanceListener(null);
        ToMakeMoneyMemberListener.getInstance().setOnToMakeMoneyMemberListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
