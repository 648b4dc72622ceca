/*
 * Lists places to choose from, starting with the fixed NO_LOCATION row, and fills in the rest from
 * one location fix. onCreate sets up the list and starts the location client with the address and
 * the nearby POI list requested. The first callback stops the client. For GPS, network or offline
 * fixes it then appends the address and each POI name through addPlace and refreshes the adapter.
 * Tapping any row, including the first, returns its text.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.belvaren.zscj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择所在位置：定位一次，列出当前地址和附近地点供选择，第一行“不显示定位”。
 * 选中一行后以 RESULT_OK 返回，extra "selectedPoint" 为该行文字；返回键不带结果。
 */
public class Locator extends MyBaseActivity implements BDLocationListener {

    /** 发布页把这一行文字当作“不带位置” */
    private static final String NO_LOCATION = "不显示定位";

    private LocationClient mLocationClient;
    private TextView mLocateState;
    /**
     * The adapter is built directly on this list, so additions show after notifyDataSetChanged.
     * Index 0 is always NO_LOCATION because addPlace only appends.
     */
    private final List<String> mPlaces = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locator);

        findViewById(R.id.last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLocateState = (TextView) findViewById(R.id.locateState);
        ListView placeList = (ListView) findViewById(R.id.placeList);
        mPlaces.add(NO_LOCATION);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mPlaces);
        placeList.setAdapter(mAdapter);
        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The position maps straight into mPlaces because the adapter shows that same
                // list.
                data.putExtra("selectedPoint", mPlaces.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        option.setIsNeedLocationPoiList(true);
        // Uses the application context so the client does not hold a reference to this activity.
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(this);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Stopping at the first result means only one fix is ever used.
        mLocationClient.stop();
        int type = location.getLocType();
        // Any other type, such as a failure code, leaves only the NO_LOCATION row.
        if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
                && type != BDLocation.TypeOffLineLocation) {
            mLocateState.setText("定位失败，无法获取附近地点");
            return;
        }
        addPlace(location.getAddrStr());
        List<Poi> pois = location.getPoiList();
        if (pois != null) {
            for (Poi poi : pois) {
                addPlace(poi.getName());
            }
        }
        mAdapter.notifyDataSetChanged();
        // A size above 1 means at least one real place was added besides NO_LOCATION. Otherwise
        // the status line stays visible to explain why the list is empty.
        if (mPlaces.size() > 1) {
            mLocateState.setVisibility(View.GONE);
        } else {
            mLocateState.setText("附近没有可选的地点");
        }
    }

    private void addPlace(String name) {
        // Skips null and empty names and duplicates, for example a POI named the same as the
        // address. This also keeps NO_LOCATION from appearing twice.
        if (!TextUtils.isEmpty(name) && !mPlaces.contains(name)) {
            mPlaces.add(name);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the client again in case no location arrived before the page closed.
        mLocationClient.stop();
        super.onDestroy();
    }
}
