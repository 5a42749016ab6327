/*
 * Shows the locations of one category as markers on a Google map and launches a plugin when a
 * marker's info window is tapped. onCreate takes the category, the selected location and the
 * launch URI from the arguments, plugin defaults and saved state, and asks for fine location
 * permission once. Each onResume schedules a category load, a location load and a map update on a
 * TaskManager. The update depends on both holders and on the view resource, and each load callback
 * fills its holder and completes its task. onPause resets both holders, and markers maps each
 * drawn marker id back to its Location for the click handler.
 */
package se.evrivik.lib.mfr.category;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.task.Resource;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.common.task.TaskManager;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.PluginLoader;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.CategoryMapPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

/**
 * Displays a map showing the location of all locations in a category.
 */
public class CategoryMapFragment extends PluginFragment<CategoryMapPlugin>
        implements com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * Request code for the location settings resolution; onActivityResult turns its result into
     * the state of the my-location layer.
     */
    static final int REQUEST_LOCATION_SETTINGS = RequestCodeRegistry.getRequestCode(
            "se.evrivik.lib.mfr.category.CategoryMapFragment.RequestLocationSettings");
    /**
     * Sent with the permission request and matched in onPermissionsGranted and onPermissionsDenied
     * to tell location replies apart from requests the base class handles.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS =
            RequestCodeRegistry.getRequestCode(
                    "se.evrivik.lib.mfr.category.CategoryMapFragment.RequestLocationPermissions");
    private static final String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Camera position restored from saved state; while it is non-null, the map update does not
     * refit the camera to the markers.
     */
    private CameraPosition cameraPosition;
    private CategoryHolder categoryHolder;
    /**
     * Category to show, used in the category load URL and as the filter key for locations.
     */
    private String categoryName;
    private MfrApplication app;

    /**
     * True once we have asked for permissions.
     */
    private boolean hasAskedForPermissions;

    /**
     * True once we have asked for location services.
     */
    private boolean hasAskedForLocation;
    /**
     * Set in onMapReady and null until then; each use checks it.
     */
    private GoogleMap map;

    /**
     * Maps google map marker IDs to Location instances.
     */
    final HashMap<String, Location> markers = new HashMap<>();
    /**
     * Runs the load tasks and the map update task scheduled in onResume.
     */
    TaskManager taskQueue;
    /**
     * Filled by the location load callback and reset in onPause.
     */
    private LocationHolder locationHolder;

    /**
     * Reset when the view is created; the map update waits for it.
     */
    Resource viewTasks;
    private com.google.android.gms.maps.SupportMapFragment mapFragment;
    private CompanyHeaderConnection repository;
    /**
     * Name of the location whose info window should end up open; it comes from the arguments, the
     * plugin or saved state.
     */
    String selectedLocationName;
    /**
     * URI template expanded with the tapped location's values in onInfoWindowClick; when it is
     * null, info window taps do nothing.
     */
    private String launchUri;

    /**
     * Checks if the system configuration allow fine location based position tracking,
     * prompting the user to configure location services if the system does not.
     */
    private void startLocationUpdates() {
        // Runs at most once, and the flag is kept in saved state. The flag is set before the
        // asynchronous check starts, so a later permission grant does not start a second check.
        // The settings client compares a balanced-power request with the device settings and
        // reports to the success or the failure listener.
        if (hasAskedForLocation) {
            return;
        }

        // Without an attached context nothing is checked and the flag stays false, so a later call
        // can still try.
        Context context = getContext();
        if (context == null) {
            return;
        }

        hasAskedForLocation = true;
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        LocationSettingsRequest settings = builder.build();

        com.google.android.gms.tasks.Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(context).checkLocationSettings(settings);
        task.addOnSuccessListener(new LocationSuccessListener(this));
        task.addOnFailureListener(new LocationFailureListener(this));
    }

    /**
     * Returns true if fine location access is available.
     */
    private boolean hasLocationPermission() {
        return checkPermissions(LOCATION_PERMISSIONS);
    }

    /**
     * Requests that the user allows fine location access.
     */
    private void requestLocationPermission() {
        // The flag is restored from saved state, so the prompt appears only once, even after
        // recreation. Replies arrive in onPermissionsGranted or onPermissionsDenied with
        // REQUEST_LOCATION_PERMISSIONS.
        if (hasAskedForPermissions) {
            return;
        }

        hasAskedForPermissions = true;
        requestPermissionsWithoutDialogs(LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSIONS);
    }

    /**
     * Forwards the destroy to the embedded map fragment before the base class handles it.
     */
    @Override
    public void onDestroy() {
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Clearing both holders makes the next onResume wait for new category and location data before
     * it redraws the map.
     */
    @Override
    public void onPause() {
        categoryHolder.reset();
        locationHolder.reset();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        // app is null only when onCreate found no plugin and popped back, so no tasks are
        // scheduled.
        if (app == null) {
            return;
        }

        // The two loads fill the holders; MapUpdateTask lists both holders and viewTasks as
        // dependencies, so it draws only once they are ready.
        taskQueue.schedule(new CategoryTask(repository, categoryHolder));
        taskQueue.schedule(new LocationTask(repository, locationHolder));
        taskQueue.schedule(new MapUpdateTask(categoryHolder, locationHolder, viewTasks));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    /**
     * Enables the location tracking UI.
     *
     * @param enabled If true then location tracking is enabled if access permission has
     *                been granted.
     */
    @SuppressLint("MissingPermission")
    void setMyLocationEnabled(boolean enabled) {

        // A request to enable becomes false without the permission, so the my-location layer and
        // its button turn on only when access is granted; calls before onMapReady do nothing.
        if (this.map != null) {
            if (enabled && !hasLocationPermission()) {
                enabled = false;
            }
            this.map.setMyLocationEnabled(enabled);
            this.map.getUiSettings().setMyLocationButtonEnabled(enabled);
        }
    }

    /**
     * A denied location request turns the my-location layer off; any other request code goes to
     * the base class.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onPermissionsDenied(String permissions[], int requestCode) {
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            if (map != null) {
                map.setMyLocationEnabled(false);
            }
        } else {
            super.onPermissionsDenied(permissions, requestCode);
        }
    }

    /**
     * The holders and the view resource are created before the plugin check, so onPause and
     * onResume can use them even when the fragment pops itself. The category name, the selected
     * location and the launch URI each come from the arguments first and fall back to the plugin;
     * getArguments must not be null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapsInitializer.initialize(getActivity());
        taskQueue = new TaskManager();
        categoryHolder = new CategoryHolder();
        locationHolder = new LocationHolder();
        viewTasks = new Resource();
        CategoryMapPlugin plugin = getPlugin();
        if (plugin == null) {
            popBackStackIfNeeded();
            return;
        }
        this.app = (MfrApplication) getActivity().getApplication();
        this.repository = app.getWebSettings();

        categoryName = getArguments().getString("category_name");
        if (categoryName == null) {
            categoryName = plugin.getCategoryQuery();
        }

        selectedLocationName = getArguments().getString("selected_location_name");
        if (selectedLocationName == null) {
            selectedLocationName = plugin.getSelectedLocationName();
        }

        launchUri = getArguments().getString("launch_uri");
        if (launchUri == null) {
            launchUri = plugin.getLaunchUri();
        }

        // Saved state wins over the arguments for the selected location and both flags. A missing
        // key restores null or false, for example the selected name when the map fragment was
        // absent at save time.
        if (savedInstanceState != null) {
            cameraPosition =
                    savedInstanceState.getParcelable(
                            "se.evrivik.lib.mfr.category.CategoryMapFragment.MapCameraPosition");
            selectedLocationName =
                    savedInstanceState.getString(
                            "se.evrivik.lib.mfr.category.CategoryMapFragment.SelectedLocationName");
            hasAskedForLocation =
                    savedInstanceState.getBoolean(
                            "se.evrivik.lib.mfr.category.CategoryMapFragment.HasAskedForLocation");
            hasAskedForPermissions =
                    savedInstanceState.getBoolean(
                            "se.evrivik.lib.mfr.category.CategoryMapFragment.HasAskedForPermissions");
        }

        // Runs on every create, but the restored flag stops a repeated prompt.
        requestLocationPermission();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (mapFragment != null) {
            mapFragment.onSaveInstanceState(state);

            if (map != null) {
                CameraPosition position = map.getCameraPosition();
                if (position != null) {
                    LatLng latLng = position.target;
                    // The camera is saved only when both target coordinates are nonzero. A map
                    // still at latitude 0, longitude 0 is therefore not saved, and the next map
                    // update fits the markers instead.
                    if (latLng != null
                            && latLng.latitude != 0
                            && latLng.longitude != 0d) {
                        state.putParcelable(
                                "se.evrivik.lib.mfr.category.CategoryMapFragment.MapCameraPosition",
                                position);
                    }
                }
            }

            // Stored only when the map fragment exists.
            state.putString("se.evrivik.lib.mfr.category.CategoryMapFragment.SelectedLocationName",
                    selectedLocationName);
        }

        // Both flags are always saved, so recreation does not prompt the user again.
        state.putBoolean("se.evrivik.lib.mfr.category.CategoryMapFragment.HasAskedForLocation",
                hasAskedForLocation);
        state.putBoolean("se.evrivik.lib.mfr.category.CategoryMapFragment.HasAskedForPermissions",
                hasAskedForPermissions);
    }

    /**
     * A granted location permission first starts the device settings check, then turns on the
     * my-location layer; other request codes go to the base class.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onPermissionsGranted(String permissions[], int requestCode) {
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            startLocationUpdates();
            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        } else {
            super.onPermissionsGranted(permissions, requestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Resetting viewTasks makes the map update wait for the new view before it draws.
        viewTasks.reset();
        View view = inflater.inflate(R.layout.category_map_fragment, container, false);

        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ScrollLayoutListener(this));

        // The layout must hold the map fragment under MfrViewIds.map. The map is requested
        // asynchronously and arrives in onMapReady, and its view stays hidden until MapUpdateTask
        // shows it.
        mapFragment = ((com.google.android.gms.maps.SupportMapFragment) getChildFragmentManager()
                .findFragmentById(MfrViewIds.map));
        mapFragment.getMapAsync(this);
        mapFragment.getView().setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The layer turns on only for RESULT_OK; a cancel or any other code turns it off.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            // -1 is Activity.RESULT_OK
            setMyLocationEnabled(resultCode == -1);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Enables my-location, subject to the permission, and registers this fragment for info window
     * clicks and a MarkerClickListener for marker clicks.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        if (this.map != null) {
            setMyLocationEnabled(true);
            this.map.setOnInfoWindowClickListener(this);
            this.map.setOnMarkerClickListener(new MarkerClickListener(this));
        }
    }

    /**
     * Looks up the tapped marker's Location and expands the launch URI with that location's
     * encoded category and location names and labels. It then launches the plugin registered for
     * the resulting URI, with the URI's parameters copied into a Bundle. Markers with no entry in
     * the map are ignored.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (launchUri != null) {
            Location location = markers.get(marker.getId());
            if (location != null) {
                HashMap<String, String> values = new HashMap<>();
                // Each value is URI-encoded so it fits into the URI; for example, the label "Main
                // St" becomes "Main%20St".
                values.put("CATEGORY_NAME", Uri.encode(location.getCategoryName()));
                values.put("CATEGORY_LABEL", Uri.encode(location.getCategoryLabel()));
                values.put("SELECTED_LOCATION_NAME", Uri.encode(location.getName()));
                values.put("SELECTED_LOCATION_LABEL", Uri.encode(location.getLabel()));
                String compiledUri = shared.lib.util.core.CommonUtils.expandTokens(launchUri, values);

                Uri uri = Uri.parse(compiledUri);
                // When no plugin matches, the URI is logged and nothing is launched.
                Plugin plugin = app.getPluginByUri(uri);
                if (plugin != null) {
                    Bundle params = new Bundle();
                    PluginLoader.copyUriParams(uri, params);
                    StatsEvents.startPluginUri(plugin.getId(), "category_map", uri);
                    app.getPluginRegistry().launch(plugin, params);
                } else {
                    Logger.error("Plugin not found for map marker action: " + compiledUri);
                }
            }
        }
    }

    /**
     * Displays the category locations on the map.
     */
    private class MapUpdateTask extends Task {
        private final CategoryHolder categoryHolder;
        private final LocationHolder locationHolder;

        public MapUpdateTask(CategoryHolder categoryHolder, LocationHolder locationHolder,
                             Resource viewTasks) {
            this.categoryHolder = categoryHolder;
            this.locationHolder = locationHolder;
            // The update waits for the category data, the location data and the view resource.
            this.setDependencies(new Resource[]{categoryHolder, locationHolder, viewTasks});
        }

        @Override
        public void onDependenciesReady() {
            // The marker map is cleared before any early return, so old marker ids never resolve
            // to locations.
            markers.clear();

            if (mapFragment == null) {
                return;
            }

            View view = mapFragment.getView();
            if (view == null) {
                return;
            }

            GoogleMap map = CategoryMapFragment.this.map;
            if (map != null) {
                // Removes the markers of the earlier draw before new ones are added.
                map.clear();

                // Filters a copy, so the list held in locationHolder stays unchanged; only
                // locations that CategoryFilter accepts for categoryName and the loaded categories
                // remain.
                List<Location> allLocations =
                        new ArrayList<>(locationHolder.getLocations());
                CategoryFilter<Location> filter = new CategoryFilter<>();
                filter.update(categoryName, categoryHolder.getCategories());
                filter.filter(allLocations);
                if (!allLocations.isEmpty()) {

                    LatLngBounds.Builder bounds = LatLngBounds.builder();
                    boolean hasSelection = false;
                    for (Location location : allLocations) {
                        MarkerOptions markerOptions =
                                new MarkerOptions();
                        markerOptions.position(new LatLng(location.getLatitude(),
                                location.getLongitude()));
                        markerOptions.title(location.getCategoryLabel());
                        markerOptions.snippet(CategoryMapFragment.this.getString(
                                R.string.category_map_marker_snippet_fmt,
                                new Object[]{location.getLabel(), location.getAddress()}));
                        Marker marker = map.addMarker(markerOptions);
                        markers.put(marker.getId(), location);

                        // The first marker always opens its info window, and any later marker
                        // named selectedLocationName opens its own. With locations A, B and C and
                        // B selected, A opens and then B, so B's window is the one left shown,
                        // since the map shows one info window at a time. If no name matches, A's
                        // window stays shown.
                        if (!hasSelection || location.getName().equals(selectedLocationName)) {
                            marker.showInfoWindow();
                            hasSelection = true;
                        }

                        bounds.include(marker.getPosition());
                    }

                    // Without a restored camera, the markers' bounds are fitted into a box half
                    // the map view's width and height, with no padding; a 1080 by 1920 view gives
                    // a 540 by 960 box.
                    if (cameraPosition == null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                                view.getWidth() / 2, view.getHeight() / 2, 0));
                        // Caps the zoom at 15, so a single marker or close markers do not zoom in
                        // further.
                        if (map.getCameraPosition().zoom > 15) {
                            map.moveCamera(CameraUpdateFactory.zoomTo(15.0F));
                        }
                    }
                }
            }
            // The map view, hidden in onCreateView, becomes visible even when no locations pass
            // the filter or the map is not ready.
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tracks that the location data is being fetched.
     */
    class LocationTask extends Task {
        final LocationHolder locationHolder;
        private Uri uri;
        private DataProvider<Location> loader;

        /**
         * The load URL is formatted from the server host and the client id. The loader is obtained
         * for Location with its store and the repository connection, using the application
         * context.
         */
        public LocationTask(CompanyHeaderConnection repository, LocationHolder locationHolder) {
            this.locationHolder = locationHolder;
            this.setDependency(locationHolder);

            uri = Uri.parse(
                    CategoryMapFragment.this.getString(R.string.mfr_location_load_url_fmt,
                            new Object[]{app.getServerHost(), app.getClientId()}));

            loader =
                    DataProvider.getOrCreate(CategoryMapFragment.this.getActivity().getApplicationContext(),
                            Location.class,
                            Location.getStore(),
                            repository);
        }

        /**
         * Loads from the cache or the server and registers LocationLoadCallback, which stores the
         * list in the holder and completes this task.
         */
        @Override
        public void onDependenciesReady() {
            loader.load(uri, LoadListener.CacheOrServer);
            loader.addListener(new LocationLoadCallback(this));
        }
    }

    /**
     * Holds the loaded locations; the list is null until the callback sets it.
     */
    public static class LocationHolder extends Resource {
        private List<Location> locations;

        /**
         * Sets the location data.
         */
        public void setLocations(List<Location> locations) {
            this.locations = locations;
        }

        public List<Location> getLocations() {
            return locations;
        }
    }

    /**
     * Tracks the category data.
     */
    class CategoryTask extends Task {
        final CategoryHolder categoryHolder;
        private final Uri uri;
        private final DataProvider<Category> loader;

        /**
         * The URL also includes categoryName, so each category loads its own list.
         */
        public CategoryTask(
                CompanyHeaderConnection repository,
                CategoryHolder categoryHolder
        ) {
            this.categoryHolder = categoryHolder;
            this.setDependency(categoryHolder);

            uri = Uri.parse(CategoryMapFragment.this.getString(R.string.mfr_category_load_url_fmt,
                    new Object[]{app.getServerHost(),
                            app.getClientId(),
                            categoryName}));

            loader = DataProvider.getOrCreate(CategoryMapFragment.this.getActivity().getApplicationContext(),
                    Category.class,
                    Category.getStore(),
                    repository);
        }

        /**
         * Loads from the cache or the server and registers CategoryTaskLoadCallback, which stores
         * the categories and completes this task.
         */
        @Override
        public void onDependenciesReady() {
            loader.load(uri, LoadListener.CacheOrServer);
            loader.addListener(new CategoryTaskLoadCallback(this));
        }
    }

    /**
     * Stores the categories used for filtering.
     */
    public static class CategoryHolder extends Resource {
        /**
         * Null until the category callback sets it.
         */
        private List<Category> categories;

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        public List<Category> getCategories() {
            return categories;
        }
    }
}
