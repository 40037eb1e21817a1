package com.velrorio.yicfjmmy.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 位置详情：用高德静态地图显示 extras "latitude"/"longitude" 所在的位置。
 */
public class LocationDetailActivity extends BaseActivity {

    /**
     * 高德静态地图的最大边长（像素）
     */
    private static final int MAX_MAP_SIZE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        int w = Math.min(DensityUtil.getWidthInPx(this), MAX_MAP_SIZE);
        int h = Math.min(DensityUtil.getHeightInPx(this) - DensityUtil.dip2px(this, 80), MAX_MAP_SIZE);
        String url = "http://restapi.amap.com/v3/staticmap?location=" + longitude + "," + latitude + "&zoom=15&size="
                + w + "*" + h + "&markers=mid,,A:" + longitude + "," + latitude + "&key=YOUR_AMAP_KEY&scale=1";
        ((SimpleDraweeView) findViewById(R.id.location_img)).setImageURI(Uri.parse(url));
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
