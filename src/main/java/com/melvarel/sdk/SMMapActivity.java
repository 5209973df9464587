/*
 * Shows a map activity that plots the markers of the current in-app message. onCreate picks a
 * layout by SDK level, sets up the activity and requests the map asynchronously. onMapReady then
 * checks location permissions, enables the my-location layer if they are granted, adds one marker
 * per map marker and fits the camera to them after the map loads. The permission result callback
 * later switches the my-location layer on or off, so it relies on googleMap having been set in
 * onMapReady.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class SMMapActivity extends MainActivity implements OnMapReadyCallback {

    /*default*/ GoogleMap googleMap;

    void setupLayout(Bundle savedInstanceState, int layoutId){
        super.setupActivity(savedInstanceState, layoutId);
    }

    /*default*/ DeviceManager createDeviceManager(){
        return new DeviceManager();
    }

    /*default*/ MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map);
    }

    /*default*/ PermissionManager createPermissionManager(){
        return new PermissionManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DeviceManager deviceManager = createDeviceManager();
        // Devices at API 23 (M) or later use activity_map, and older ones use activity_map_old.
        int layoutId = (deviceManager.getSdkVersion() >= Build.VERSION_CODES.M? R.layout.activity_map: R.layout.activity_map_old);
        this.setupLayout(savedInstanceState, layoutId);
        // This activity is the callback, so googleMap stays null until onMapReady runs.
        this.getMapFragment().getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        PermissionManager permissionManager = createPermissionManager();
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        this.googleMap = map;
        // The request code comes from a resource integer that onRequestPermissionsResult compares
        // against; only a true result here enables the location layer right away.
        boolean permissionGranted = permissionManager.checkPermissions(this,
                findViewById(R.id.map),
                R.string.sm_permission_explanation_location,
                permissions,
                getResources().getInteger(R.integer.sm_permission_request_location));
        if (permissionGranted) {
            this.googleMap.setMyLocationEnabled(true);
        }

        // Set marker data to the map
        InternalInAppMessage message = this.inAppMessage;
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        // When there are no markers the map is shown without any; otherwise the camera moves to
        // their bounds once the map has loaded (a bounds update needs the map's size).
        if (message != null && message.mapMarkers != null) {
            // Every marker position is included in the builder, so the bounds cover all of them.
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (final SMMapMarker marker : message.mapMarkers) {
                LatLng latLng = new LatLng(marker.latitude, marker.longitude);
                builder.include(latLng);
                googleMap.addMarker(new MarkerOptions().title(marker.title)
                        .snippet(marker.description)
                        .position(latLng));
            }
            // Building bounds with no points throws, so the camera move is only scheduled when at
            // least one marker exists.
            if (message.mapMarkers.length > 0) {
                // The bounds update needs the map's laid-out size, hence the map-loaded callback;
                // 100 is the padding in pixels around the bounds.
                googleMap.setOnMapLoadedCallback(() ->
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100)));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home (up) button closes the activity; any other item goes to handleMenuAction and
        // then to handleOptionsItem, whose result is returned.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        else {
            handleMenuAction(itemId);
            return handleOptionsItem(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only when the request code matches and either of the first two results is
        // PERMISSION_GRANTED; any other case turns the location layer off.
        boolean granted = requestCode == getResources().getInteger(R.integer.sm_permission_request_location)
                && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults[1] == PackageManager.PERMISSION_GRANTED);
        googleMap.setMyLocationEnabled(granted);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflates menu_map through the base class helper.
        return super.onCreateOptionsMenu(menu, R.menu.menu_map);
    }
}
