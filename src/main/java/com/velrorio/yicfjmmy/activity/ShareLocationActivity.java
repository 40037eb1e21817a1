package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.model.AMapIPLocation;
import com.velrorio.yicfjmmy.model.AMapPoi;
import com.velrorio.yicfjmmy.net.AMapAroundSearchRequest;
import com.velrorio.yicfjmmy.net.AMapIpLocationRequest;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择位置：定位（失败时用 IP 定位），列出周边 POI，点选后返回 latitude、longitude、address、title_name。
 */
public class ShareLocationActivity extends BaseActivity implements AMapLocationListener, AdapterView.OnItemClickListener {

    private List<AMapPoi> mPois = new ArrayList<>();
    private PoiAdapter mAdapter;
    private AMapLocationClient locationClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        ListView listView = (ListView) findViewById(R.id.poi_list);
        mAdapter = new PoiAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        ProgressDialogUtils.instance(this).show(R.string.dialog_request_load_data);
        initLocation();
    }

    private void initLocation() {
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationOption.setOnceLocation(true);
        locationOption.setNeedAddress(true);
        locationClient.setLocationListener(this);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            new AMapAroundSearchTask().request(location.getLongitude(), location.getLatitude());
        } else {
            new AMapIpLocationTask().request();
        }
    }

    /**
     * IP定位：以返回矩形区域 "lng1,lat1;lng2,lat2" 的中心点搜索周边
     */
    class AMapIpLocationTask extends AMapIpLocationRequest {
        @Override
        public void onPostExecute(AMapIPLocation result) {
            try {
                String[] corners = result.rectangle.split(";");
                String[] p1 = corners[0].split(",");
                String[] p2 = corners[1].split(",");
                double longitude = (Double.parseDouble(p1[0]) + Double.parseDouble(p2[0])) / 2;
                double latitude = (Double.parseDouble(p1[1]) + Double.parseDouble(p2[1])) / 2;
                new AMapAroundSearchTask().request(longitude, latitude);
            } catch (Exception e) {
                e.printStackTrace();
                onErrorExecute("");
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(ShareLocationActivity.this).dismiss();
            ToastUtil.showMessage(R.string.share_location_failure);
        }
    }

    class AMapAroundSearchTask extends AMapAroundSearchRequest {
        @Override
        public void onPostExecute(List<AMapPoi> aMapPois) {
            ProgressDialogUtils.instance(ShareLocationActivity.this).dismiss();
            mPois.clear();
            if (aMapPois != null) {
                mPois.addAll(aMapPois);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(ShareLocationActivity.this).dismiss();
            ToastUtil.showMessage(R.string.share_location_failure);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            AMapPoi poi = mPois.get(position);
            // poi.location 为 "经度,纬度"
            String[] location = poi.location.split(",");
            Intent intent = new Intent();
            intent.putExtra("longitude", Double.parseDouble(location[0]));
            intent.putExtra("latitude", Double.parseDouble(location[1]));
            intent.putExtra("address", TextUtils.isEmpty(poi.address) ? poi.name : poi.address);
            intent.putExtra("title_name", poi.name);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PoiAdapter extends ArrayAdapter<AMapPoi> {

        PoiAdapter() {
            super(ShareLocationActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, mPois);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            AMapPoi poi = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(poi.name);
            ((TextView) view.findViewById(android.R.id.text2)).setText(poi.address);
            return view;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProgressDialogUtils.instance(this).dismiss();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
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
