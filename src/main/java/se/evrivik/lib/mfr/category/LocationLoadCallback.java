/*
 * Receives the loaded locations for a LocationTask, stores them in the task's holder, then
 * completes the task so the waiting map update can run.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class LocationLoadCallback extends ResultCallback<Location> {

    final CategoryMapFragment.LocationTask task;

    LocationLoadCallback(CategoryMapFragment.LocationTask task) {
        this.task = task;
    }

    @Override
    public void onLoaded(List<Location> locations) {
        task.locationHolder.setLocations(locations);
        task.complete();
    }
}
