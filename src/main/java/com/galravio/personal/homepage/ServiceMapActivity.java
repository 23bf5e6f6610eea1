/*
 * Shows one chosen location on a full-screen map. The caller passes a title and a LatLng in the
 * intent extras. onCreate sets up the header and status bar, then centres the camera on that point
 * and drops a marker there. Each lifecycle callback forwards to the MapView so the map follows the
 * activity's state.
 */
package com.galravio.personal.homepage;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_service_map)
public class ServiceMapActivity extends BaseActivity {

    @ViewInject(R.id.service_map_linear)
    LinearLayout linear;
    @ViewInject(R.id.activity_service_map_mv)
    MapView mapView;

    private AMap aMap;
    private LatLng latLng;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init(true, getIntent().getExtras().getString("title"), null,null);
        // The immersive status bar is applied only on API 19 and newer; older versions keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        // The MapView must receive onCreate before initOverview asks it for its map and moves the
        // camera.
        mapView.onCreate(savedInstanceState);
        initOverview();
    }

    /**
     * 定位到选中位置并添加标记
     */
    private void initOverview() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        latLng = (LatLng) getIntent().getExtras().get("selectLatLng");
        // Uses zoom level 17 and zero tilt, and keeps the map's current bearing, so only the
        // position and zoom change.
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 17, 0, aMap.getCameraPosition().bearing)));
        aMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_blue_1)))
                        .position(latLng));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

}
