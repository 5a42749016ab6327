/*
 * An activity in which the user places a pin on a map, directly or through address search,
 * confirms an editable address and returns both to the caller. onCreate binds the views and
 * restores saved state, or reads the start point from the intent's data URI, then starts the map;
 * map-dependent methods return early while map is still null. A LocationTracker follows the
 * lifecycle (resume connects, pause disconnects, destroy stops updates) and feeds device fixes to
 * the map. Geocoding runs in AsyncTasks that reach the activity through a retained TaskFragment,
 * which survives recreation and records which searching dialogs are open.
 */
package se.evrivik.lib.geo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.ConnectivityMonitor;
import se.evrivik.lib.common.log.Logger;

public class PickLocation extends AppCompatActivity implements View.OnClickListener {

    LocationTracker locationTracker;

    private MapView        mapView;
    /**
     * Stays null until the map is delivered after getMapAsync; onClick, updateMarker, moveCamera
     * and moveToLocation all do nothing until then.
     */
    GoogleMap          map;
    private EditText searchText;

    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton myPosButton;
    private ImageButton layersButton;
    private Button okButton;

    private GoogleApiClient apiClient;
    /**
     * Makes checkLocationProvider prompt at most once; it is saved and restored with the instance
     * state, so rotation does not prompt again.
     */
    private boolean                              locationProviderRequested;

    /**
     * Singleton from ConnectivityMonitor; every use is null-checked except the default branch of
     * showFragmentDialog.
     */
    private ConnectivityMonitor permissionHelper;

    private FusedLocationProviderClient locationClient;

    /**
     * Set from the marker and camera zoom when OK is pressed; returnResult builds the result URI
     * from it, so it must be set first.
     */
    private GeoPoint                   placeToConfirm;
    /**
     * The single pin on the map, created lazily by updateMarker and moved afterwards rather than
     * replaced.
     */
    Marker         marker;
    /**
     * Start position, taken from saved marker coordinates on recreation or from the intent's data
     * URI on a fresh start.
     */
    GeoPoint initialPlace;
    String             currentAddress;
    private TaskFragment taskFragment;

    private void requestLastLocation() {

        // The success listener is tied to this activity, so it is not invoked after the activity
        // stops.
        this.locationClient.getLastLocation().addOnSuccessListener(this, new LastLocationListener(this));
    }

    private void checkLocationProvider() {

        // Runs on every onResume, so this flag is what limits the prompt to once.
        if (this.locationProviderRequested) return;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            Logger.error("Location system service not available!");
            return;
        }

        // Passing false lets disabled providers be returned, so a best provider that is turned off
        // is still found and can trigger the prompt below.
        String providerName = locationManager.getBestProvider(criteria, false);

        if (providerName != null && !locationManager.isProviderEnabled(providerName)) {

            Logger.info("Best location provider, '" + providerName + "', is disabled, asking user to enable it.");

            this.locationProviderRequested = true;

            // Type 2 opens ProviderDialog, which asks the user to enable location.
            this.showFragmentDialog(2);
        }
    }

    /**
     * Despite its name, consults only the connectivity monitor: dialog type 100 is shown when a
     * connectivity manager exists, the device is not online but reports an active network, and the
     * monitor has not already requested data.
     */
    private void checkLocationPermission() {

        if (this.permissionHelper == null || this.permissionHelper.isDataRequested()) {
            return;
        }

        if (this.permissionHelper.hasConnectivityManager() && !this.permissionHelper.isOnline() && this.permissionHelper.hasActiveNetwork()) {

            this.showFragmentDialog(100);
        }
    }

    /**
     * Disables both buttons until the map exists; afterwards zoom out needs a zoom above 1.0 and
     * zoom in a zoom below the map's maximum, so at zoom 1.0 only zoom in is enabled.
     */
    final void updateZoomButtons() {

        if (this.mapView == null) return;

        if (this.map == null) {
            this.zoomInButton.setEnabled(false);
            this.zoomOutButton.setEnabled(false);
        } else {
            boolean zoomOut = this.map.getCameraPosition().zoom > 1.0f;
            boolean zoomIn  = this.map.getCameraPosition().zoom < this.map.getMaxZoomLevel();

            this.zoomInButton.setEnabled(zoomIn);
            this.zoomOutButton.setEnabled(zoomOut);
        }
    }

    public void clearPlaceToConfirm() {
        this.placeToConfirm = null;
    }

    @Override
    public void onClick(View view) {

        // Every button is ignored until the map is ready, including OK.
        if (this.mapView == null || this.map == null) {
            return;
        }

        int id = view.getId();

        if (id == ViewIds.pick_location_mypos_button) {
            this.requestLastLocation();
        } else if (id == ViewIds.pick_location_layers_button) {
            // Only satellite switches back to normal; any other map type switches to satellite.
            this.map.setMapType((this.map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
        } else if (id == ViewIds.pick_location_ok_button) {

            if (this.marker == null) {
                Toast.makeText(this, R.string.pick_location_no_place_selected_message, Toast.LENGTH_SHORT).show();
            } else {
                // Captures the pin and the current camera zoom together, so the returned point
                // carries the zoom level the user was viewing.
                this.placeToConfirm = new GeoPoint(this.marker.getPosition().latitude, this.marker.getPosition().longitude, this.map.getCameraPosition().zoom);
                this.currentAddress = this.searchText.getText().toString();
                // Type 1 opens ConfirmAddressDialog prefilled with currentAddress, the search text
                // copied just above.
                this.showFragmentDialog(1);
            }
        } else if (id == ViewIds.pick_location_zoom_in) {
            this.map.animateCamera(CameraUpdateFactory.zoomIn());
            this.updateZoomButtons();
        } else if (id == ViewIds.pick_location_zoom_out) {
            this.map.animateCamera(CameraUpdateFactory.zoomOut());
            this.updateZoomButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Initialised before the layout is inflated, so map classes are usable when the MapView is
        // created.
        MapsInitializer.initialize(this);

        this.setContentView(R.layout.pick_location);

        this.permissionHelper = ConnectivityMonitor.getInstance();

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // Looking the retained fragment up by tag reuses the instance that survived recreation, so
        // running geocode tasks keep a live reference to it.
        this.taskFragment = (TaskFragment) fragmentManager.findFragmentByTag("TaskFragment");

        if (this.taskFragment == null) {
            this.taskFragment = new TaskFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(this.taskFragment, "TaskFragment");
            transaction.commit();
        }

        this.searchText = this.findViewById(ViewIds.pick_location_search_text);

        this.zoomInButton = this.findViewById(ViewIds.pick_location_zoom_in);
        this.zoomOutButton = this.findViewById(ViewIds.pick_location_zoom_out);
        this.myPosButton = this.findViewById(ViewIds.pick_location_mypos_button);
        this.layersButton = this.findViewById(ViewIds.pick_location_layers_button);
        this.okButton = this.findViewById(ViewIds.pick_location_ok_button);

        // Must run after the buttons are found: the LocationTracker constructor disables
        // myPosButton.
        this.locationTracker = new LocationTracker();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        builder.addConnectionCallbacks(new ConnectionCallbacksListener(this));
        builder.addOnConnectionFailedListener(new ConnectionFailedListener(this));
        builder.addApi(LocationServices.API);

        this.apiClient = builder.build();

        if (savedInstanceBundle != null) {
            this.placeToConfirm = savedInstanceBundle.getParcelable("PlaceToConfirm");
            this.currentAddress = savedInstanceBundle.getString("CurrentPointStr");
            this.locationProviderRequested = savedInstanceBundle.getBoolean("LocationProviderRequested");

            // NaN defaults detect that no coordinates were saved, which happens when no marker
            // existed at save time.
            double latitude  = savedInstanceBundle.getDouble("Latitude", Double.NaN);
            double longitude = savedInstanceBundle.getDouble("Longitude", Double.NaN);

            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                this.initialPlace = new GeoPoint(latitude, longitude);
            }

            if (this.permissionHelper != null) {
                this.permissionHelper.restoreState(savedInstanceBundle);
            }
        } else {
            Uri uri = getIntent().getData();

            if (uri != null) {
                // A fresh start opens at zoom 15 when the intent carries a location URI.
                this.initialPlace = new GeoPoint(uri, 15.0f);
            }

            this.currentAddress = getIntent().getStringExtra("Address");
        }

        // The map's own saved state is handed to MapView.onCreate inside initMap.
        Bundle mapViewState = (savedInstanceBundle != null) ? savedInstanceBundle.getBundle("MapView") : null;

        this.initMap(mapViewState);

        // Has to be set before onResume connects the tracker, whose callbacks use locationClient.
        this.locationClient = LocationServices.getFusedLocationProviderClient(this);

        this.searchText.setOnEditorActionListener(new SearchEditorListener(this));

        this.zoomInButton.setOnClickListener(this);
        this.zoomOutButton.setOnClickListener(this);
        this.myPosButton.setOnClickListener(this);
        this.layersButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {

        if (this.mapView != null) {
            this.mapView.onDestroy();
        }

        // Removes location updates, disconnects the tracker's client and drops the map's listener.
        this.locationTracker.stop();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disconnects only; location updates stay registered, and the paused flag keeps them from
        // reaching the map.
        this.locationTracker.pause();

        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.mapView != null) {
            this.mapView.onResume();
        }

        this.locationTracker.resume();

        // Both checks run on every resume; their own flags keep the dialogs from repeating.
        this.checkLocationPermission();
        this.checkLocationProvider();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map state goes into its own bundle under "MapView", the key onCreate reads back.
        if (this.mapView != null) {
            Bundle mapViewState = new Bundle();

            this.mapView.onSaveInstanceState(mapViewState);
            outState.putBundle("MapView", mapViewState);
        }

        outState.putParcelable("PlaceToConfirm", this.placeToConfirm);
        outState.putString("CurrentPointStr", this.currentAddress);

        // Coordinates are written only when a pin exists; onCreate treats their absence as no
        // initial place.
        if (this.marker != null) {
            outState.putDouble("Latitude", this.marker.getPosition().latitude);
            outState.putDouble("Longitude", this.marker.getPosition().longitude);
        }

        outState.putBoolean("LocationProviderRequested", this.locationProviderRequested);

        if (this.permissionHelper != null) {
            this.permissionHelper.saveState(outState);
        }
    }

    void updateMarker(LatLng position) {

        if (this.mapView == null || this.map == null) {
            return;
        }

        // The first call creates the pin and later calls move it, so the map never holds more than
        // one pin from this method.
        if (this.marker == null) {
            MarkerOptions options = new MarkerOptions();

            options.position(position);
            options.icon(BitmapDescriptorFactory.fromResource(DrawableIds.map_pin));
            // Anchors the bottom centre of the pin image on the position, so the pin's tip marks
            // the point.
            options.anchor(0.5f, 1.0f);

            this.marker = this.map.addMarker(options);
        } else {
            this.marker.setPosition(position);
        }
    }

    /**
     * Follows the device location for the map through its own Google API client, separate from the
     * activity's apiClient. As a LocationSource it receives the map's listener in activate; fused
     * location updates come in through LocationTrackerCallback and are forwarded by
     * onLocationChanged. The activity drives connect, disconnect and stop from its lifecycle
     * methods.
     */
    class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationSource {

        private final GoogleApiClient      apiClient;
        private final LocationRequest locationRequest;

        private final LocationTrackerCallback locationCallback;

        private boolean                     paused;

        private LocationSource.OnLocationChangedListener externalListener;

        public LocationTracker() {
            this.locationCallback = new LocationTrackerCallback(this);

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(PickLocation.this);

            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);

            this.apiClient = builder.build();

            LocationRequest locationRequest = LocationRequest.create();

            // Asks for a location update every 5000 ms.
            locationRequest.setInterval(5000L);

            // High accuracy is requested only when fine location is granted; otherwise the request
            // keeps its default priority.
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }

            this.locationRequest = locationRequest;

            // The my-position button stays disabled until the first location arrives in
            // onLocationChanged.
            PickLocation.this.myPosButton.setEnabled(false);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Updates are dropped while suspended; the next onConnected requests them again.
            PickLocation.this.locationClient.removeLocationUpdates(this.locationCallback);
        }

        public void pause() {
            this.apiClient.disconnect();
            this.paused = true;
        }

        @Override
        public void onConnected(Bundle bundle) {

            // Nothing is requested without coarse location permission, so the my-position button
            // then stays disabled.
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // The last known location is fetched only when no pin exists yet, so a restored or
                // picked place is not replaced.
                if (PickLocation.this.marker == null) {
                    PickLocation.this.requestLastLocation();
                }

                // Delivers updates on the main looper, so the callbacks may touch views directly.
                PickLocation.this.locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, getMainLooper());
            }
        }

        @Override
        public void deactivate() {
            this.externalListener = null;
        }

        @Override
        public void onLocationChanged(Location location) {

            // Forwards only while the map has activated this source and the activity is not
            // paused.
            if (this.externalListener != null && !this.paused) {
                this.externalListener.onLocationChanged(location);
            }

            // Enabled on every fix, whether or not it was forwarded.
            PickLocation.this.myPosButton.setEnabled(true);
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Logger.error("Connection to Google API failed when attempting to get current location");
        }

        @Override
        public void activate(LocationSource.OnLocationChangedListener listener) {
            this.externalListener = listener;
        }

        public void stop() {

            PickLocation.this.locationClient.removeLocationUpdates(this.locationCallback);
            this.apiClient.disconnect();

            this.deactivate();
        }

        public void resume() {
            // Connecting is asynchronous; location updates start in onConnected.
            this.apiClient.connect();
            this.paused = false;
        }

        private class LocationTrackerCallback extends LocationCallback {

            private final LocationTracker tracker;

            LocationTrackerCallback(LocationTracker tracker) {
                this.tracker = tracker;
            }

            @Override
            public void onLocationResult(LocationResult result) {
                super.onLocationResult(result);

                // One result can hold several fixes; each is forwarded in order, so the last one
                // is what the map shows.
                for (Location location : result.getLocations()) {
                    this.tracker.onLocationChanged(location);
                }
            }
        }
    }

    /**
     * Looks up the first location matching a free-text query and moves the map there. It holds the
     * application context and the TaskFragment rather than the activity, and fetches the current
     * activity only when finished. That way a result that arrives after recreation reaches the new
     * activity. doInBackground returns null on success or a message to show.
     */
    private static class GeocodeAddressTask extends AsyncTask<Void, Void, String> {

        private final TaskFragment taskFragment;
        private final String               query;
        private final Context              appContext;
        private       Address              foundAddress;

        public GeocodeAddressTask(Context context, TaskFragment taskFragment, String query) {
            this.taskFragment = taskFragment;
            this.query = query;
            this.appContext = context.getApplicationContext();
        }

        @Override
        protected String doInBackground(Void... voids) {

            String errorMessage;

            try {
                // The Geocoder lookup blocks, which is why it runs in doInBackground; at most one
                // result is asked for.
                List<Address> addresses = new Geocoder(this.appContext).getFromLocationName(this.query, 1);

                if (addresses == null || addresses.isEmpty()) {
                    errorMessage = this.taskFragment.getString(R.string.pick_location_address_not_found_message);
                } else {
                    Address address = addresses.get(0);

                    if (address.hasLatitude() && address.hasLongitude()) {
                        errorMessage = null;
                        this.foundAddress = address;
                    } else {

                        // An address without coordinates counts as not found.

                        errorMessage = this.taskFragment.getString(R.string.pick_location_address_not_found_message);
                    }
                }
            } catch (IOException error) {
                Logger.warn("Could not lookup location '" + this.query + "'", error);
                // A failed lookup gets a different message from an address that was simply not
                // found.
                errorMessage = taskFragment.getString(R.string.pick_location_search_failed_message);
            }

            return errorMessage;
        }

        @Override
        protected void onPreExecute() {
            // The tag is registered before the dialog is shown, so SearchingDialog.onResume sees
            // an active search and stays open.
            this.taskFragment.setSearching("SearchingAddressDialog", true);
            SearchingDialog searchingDialog = new SearchingDialog();
            searchingDialog.show(this.taskFragment.getFragmentManager(), "SearchingAddressDialog");
        }

        @Override
        protected void onPostExecute(String errorMessage) {

            try {
                PickLocation pickLocation = this.taskFragment.getPickLocation();

                // If the activity is detached the result is discarded, but the finally block still
                // clears the tag and closes the dialog.
                if (pickLocation == null) return;

                if (errorMessage == null) {
                    LatLng place = new LatLng(this.foundAddress.getLatitude(), this.foundAddress.getLongitude());

                    pickLocation.moveToLocation(place);
                } else {
                    Toast.makeText(this.appContext, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } finally {
                this.taskFragment.setSearching("SearchingAddressDialog", false);

                SearchingDialog fragment = (SearchingDialog) this.taskFragment.getFragmentManager().findFragmentByTag("SearchingAddressDialog");

                // A dialog that is not resumed is left alone; with its tag cleared, it dismisses
                // itself in its next onResume.
                if (fragment != null && fragment.isResumed()) {
                    fragment.dismiss();
                }
            }
        }
    }

    /**
     * Looks up an address for a map position and puts it into the search field. It follows the
     * same pattern as GeocodeAddressTask, under its own dialog tag "SearchingCoordinateDialog", so
     * the two searches are tracked separately.
     */
    private static class ReverseGeocodeTask extends AsyncTask<Void, Void, String> {

        private final TaskFragment taskFragment;
        private final LatLng               position;
        private final Context              appContext;
        private       String               resultAddress;

        public ReverseGeocodeTask(Context context, TaskFragment taskFragment, LatLng position) {
            this.taskFragment = taskFragment;
            this.position = position;
            this.appContext = context.getApplicationContext();
        }

        @Override
        protected String doInBackground(Void... voids) {

            String errorMessage;

            try {
                List<Address> addresses = new Geocoder(this.appContext).getFromLocation(this.position.latitude, this.position.longitude, 1);

                if (addresses == null || addresses.isEmpty()) {
                    errorMessage = this.taskFragment.getString(R.string.pick_location_coordinate_not_found_message);
                } else {
                    StringBuilder addressBuffer = new StringBuilder();

                    Address address = addresses.get(0);

                    // Joins every address line with ", "; a street line and a town line become
                    // "street, town". An address with no lines reports -1 here, which leaves the
                    // result empty.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {

                        if (addressBuffer.length() > 0) addressBuffer.append(", ");

                        addressBuffer.append(address.getAddressLine(i));
                    }

                    this.resultAddress = addressBuffer.toString();
                    errorMessage = null;
                }
            } catch (IOException error) {
                Logger.warn("Could not lookup position '" + this.position + "'", error);
                errorMessage = this.taskFragment.getString(R.string.pick_location_search_failed_message);
            }

            return errorMessage;
        }

        @Override
        protected void onPreExecute() {
            this.taskFragment.setSearching("SearchingCoordinateDialog", true);
            SearchingDialog searchingDialog = new SearchingDialog();
            searchingDialog.show(this.taskFragment.getFragmentManager(), "SearchingCoordinateDialog");
        }

        @Override
        protected void onPostExecute(String errorMessage) {

            try {
                PickLocation pickLocation = this.taskFragment.getPickLocation();

                if (pickLocation == null) return;

                if (errorMessage == null) {
                    // setCurrentAddress updates both the stored address and the search field.
                    pickLocation.setCurrentAddress(this.resultAddress);
                } else {
                    Toast.makeText(this.appContext, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } finally {
                this.taskFragment.setSearching("SearchingCoordinateDialog", false);

                SearchingDialog fragment = (SearchingDialog) this.taskFragment.getFragmentManager().findFragmentByTag("SearchingCoordinateDialog");

                if (fragment != null && fragment.isResumed()) {
                    fragment.dismiss();
                }
            }
        }
    }

    boolean hasPermission(String permission) {
        // Also accepts permissions held by the calling process, not just this app.
        return this.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 1: confirm address, 2: enable location provider, other types come from the connectivity monitor.
    private void showFragmentDialog(final int type) {

        final DialogFragment fragment;

        switch (type) {
            case 2:
                fragment = ProviderDialog.newInstance();
                break;
            case 1:
                fragment = ConfirmAddressDialog.newInstance(this.currentAddress);
                break;
            default:
                // Other types, such as 100 from checkLocationPermission, come from the
                // connectivity monitor, which may return no dialog.
                fragment = this.permissionHelper.createDialog(type);
        }

        if (fragment != null) {
            // Shown without a tag, so these dialogs cannot be found by findFragmentByTag.
            fragment.show(this.getSupportFragmentManager(), null);
        }
    }

    private void initMap(final Bundle savedInstanceState) {

        // The view is set up only while no map exists; MapReadyCallback receives the map
        // asynchronously.
        if (this.map == null) {
            this.mapView = this.findViewById(ViewIds.pick_location_map);
            this.mapView.onCreate(savedInstanceState);
            this.mapView.getMapAsync(new MapReadyCallback(this));
        }
    }

    public void returnResult(final String address) {

        // Requires placeToConfirm, which is set by the OK button, and a non-null address.
        Intent resultIntent = new Intent(Intent.ACTION_PICK, this.placeToConfirm.getGeoUri());

        // An empty address is left out of the result rather than sent as an empty extra.
        if (address.length() > 0) {
            resultIntent.putExtra("Address", address);
        }

        this.setResult(RESULT_OK, resultIntent);
        this.finish();
    }

    public void setCurrentAddress(final String address) {

        this.currentAddress = address;
        this.searchText.setText(address);
    }

    public void searchAddress(final String query) {
        // Every call starts a new task; earlier tasks are not cancelled.
        GeocodeAddressTask geocodeAddressTask = new GeocodeAddressTask(this.getApplicationContext(), this.taskFragment, query);
        geocodeAddressTask.execute();
    }

    /**
     * Unlike moveToLocation, always applies the given zoom.
     */
    void moveCamera(LatLng position, float zoom) {

        if (this.mapView == null || this.map == null) {
            return;
        }

        this.updateMarker(position);

        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
    }

    void moveToLocation(LatLng position) {

        if (this.mapView == null || this.map == null) {
            return;
        }

        this.updateMarker(position);

        CameraUpdate cameraUpdate;

        // Zooms in to at least 15 but keeps a closer view: from zoom 10 the camera goes to 15,
        // while at 17 it only pans.
        if (this.map.getCameraPosition().zoom < 15.0f) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 15.0f);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLng(position);
        }

        this.map.animateCamera(cameraUpdate);
    }

    public void reverseGeocode(final LatLng position) {
        ReverseGeocodeTask task = new ReverseGeocodeTask(this.getApplicationContext(), this.taskFragment, position);
        task.execute();
    }

    /**
     * A headless fragment kept across configuration changes by setRetainInstance, so AsyncTasks
     * can hold it instead of the activity. onAttach and onDetach keep pickLocation pointing at the
     * current activity or null. searchingTasks holds the tags of searching dialogs that should
     * stay open.
     */
    public static class TaskFragment extends Fragment {

        private final ArrayList<String> searchingTasks = new ArrayList<>();

        private PickLocation pickLocation;

        public TaskFragment() {
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.pickLocation = null;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // Assumes it is only ever attached to a PickLocation; any other host would fail this
            // cast.
            this.pickLocation = (PickLocation) context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            this.setRetainInstance(true);
        }

        public PickLocation getPickLocation() {
            return pickLocation;
        }

        public void setSearching(String tag, boolean searching) {

            if (searching) {
                // Tags are kept unique, so one removal clears a tag however many times it was
                // added.
                if (!this.searchingTasks.contains(tag)) {
                    this.searchingTasks.add(tag);
                }
            } else {
                this.searchingTasks.remove(tag);
            }
        }

        public boolean isSearching(String tag) {
            return this.searchingTasks.contains(tag);
        }
    }

    /**
     * Lets the user edit the address before the pick is returned; the field starts with the
     * address passed to newInstance and keeps user edits across recreation.
     */
    static public class ConfirmAddressDialog extends DialogFragment {

        public EditText addressField;

        public ConfirmAddressDialog() {
        }

        public static ConfirmAddressDialog newInstance(String defaultAddress) {

            ConfirmAddressDialog fragment = new ConfirmAddressDialog();

            Bundle args = new Bundle();
            args.putString("defaultAddress", defaultAddress);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saves the edited text so recreation shows the user's edits rather than the original
            // default.
            outState.putString("se.evrivik.lib.geo.PickLocation.ConfirmAddressDialog.AddressString", this.addressField.getText().toString());

            super.onSaveInstanceState(outState);
        }

        void hideKeyboard(EditText view) {
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Returns quietly if the input method service is unavailable.
            if (imm == null) {
                return;
            }

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            this.addressField = new EditText(this.getContext());
            this.addressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            if (savedInstanceState != null) {
                this.addressField.setText(savedInstanceState.getString("se.evrivik.lib.geo.PickLocation.ConfirmAddressDialog.AddressString"));
            } else {

                Bundle args = this.getArguments();

                // Without saved state, the arguments set in newInstance are required here.
                this.addressField.setText(args.getString("defaultAddress"));
            }

            return new AlertDialog.Builder(this.getActivity())
                    .setTitle(R.string.pick_location_confirm_dialog_title)
                    .setView(this.addressField)
                    .setNegativeButton(getString(R.string.pick_location_confirm_dialog_cancel_label), new ConfirmClickListener(this))
                    .setPositiveButton(getString(R.string.pick_location_confirm_dialog_ok_label), new SearchClickListener(this))
                    .create();
        }
    }

    /**
     * A progress dialog shown during a geocode lookup; the user cannot cancel it, so it stays
     * until the lookup ends.
     */
    public static class SearchingDialog extends DialogFragment {

        public SearchingDialog() {
        }

        @Override
        public void onResume() {

            super.onResume();

            TaskFragment fragment = (TaskFragment) this.getFragmentManager().findFragmentByTag("TaskFragment");

            // Stays open while its tag is still marked as searching, or when the TaskFragment
            // cannot be found. Otherwise the search ended while the dialog was not resumed, so it
            // closes itself.
            if (fragment == null || fragment.isSearching(this.getTag())) {
                return;
            }

            this.dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new ProgressDialog(this.getActivity());
            dialog.setTitle(R.string.pick_location_searching_label);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public static class ProviderDialog extends DialogFragment {

        public ProviderDialog() {
        }

        /**
         * Asks the user to turn on location; yes is handled by LocationSettingsClickListener,
         * while no only closes the dialog.
         */
        static public ProviderDialog newInstance() {
            return new ProviderDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(this.getActivity())
                    .setTitle(R.string.request_location_provider_title)
                    .setMessage(R.string.request_location_provider_message)
                    .setPositiveButton(R.string.yes_button_label, new LocationSettingsClickListener(this))
                    .setNegativeButton(R.string.no_button_label, null)
                    .create();
        }
    }
}
