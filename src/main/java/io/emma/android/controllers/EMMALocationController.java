/*
 * Tracks the device location for the SDK. Once the fine-location permission check passes, it asks
 * the device controller to track NETWORK and GPS precision. startTrackingLocation(precision) seeds
 * a fix from the last known location, then registers for hourly updates. onLocationChanged keeps
 * the better fix, measured by age and accuracy. It then starts an AsyncTask that reverse-geocodes
 * the fix into city, country and state, and notifies the registered listener both before and after
 * geocoding. A state flag stops tracking from restarting once a later fix has arrived or location
 * has been disabled.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import io.emma.android.interfaces.EMMAUserLocationChangedInterface;
import io.emma.android.model.EMMALocationPrecision;
import io.emma.android.model.EMMAUserLocationInfo;
import io.emma.android.utils.EMMALog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class EMMALocationController extends EMMABaseController implements LocationListener {

	/**
	 * 3,600,000 ms. It serves as the minimum interval for provider updates and as the age gap at
	 * which isBetterLocation prefers a newer fix regardless of accuracy.
	 */
	private static final int MINUTES60 = 1000 * 60 * 60;
	/**
	 * The best fix accepted so far; null until the first one arrives.
	 */
	private Location currentLocation;

	private LocationManager locationManager;

	/**
	 * Null until the first start or stop call. Null is treated like kEMMALocationStarted, so the
	 * first startTrackingLocation(precision) call proceeds.
	 */
	private EMMALocationState locationState;

	/**
	 * Replaced with a new object when reverse geocoding finishes, so the listener may receive
	 * different instances over time.
	 */
	private EMMAUserLocationInfo userLocation;

	private EMMAUserLocationChangedInterface userLocationChangedListener;

	/**
	 * DEFAULT CONTRUCTOR
	 * 
	 * @param emmaController
	 *            IS THE INSTANCE OF EMMA CONTROLLER USED
	 */
	public EMMALocationController(EMMAController emmaController) {
		super(emmaController);
		// Uses the application context, not an activity context, so the manager is not tied to a
		// single screen.
		locationManager = (LocationManager) emmaController.getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);

		userLocation = new EMMAUserLocationInfo();

	}

	/**
	 * THIS METHOD IS USED TO RETURN THE LAST LOCATION INFORMATION
	 * 
	 * @return THE LAST LOCATION AVAILABLE
	 */
	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * THIS METHOD IS USED TO START LOCATION TRACKING CHECKING THE
	 * ACCESS_FINE_LOCATION PERMISSION
	 */
	public void startTrackingLocation(boolean showAlert) {

		// Tracking is requested only when checkPermission returns true. NETWORK is requested
		// before GPS.
		if (getEMMAController().getPermissionsController().checkPermission(showAlert,
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")) {

			getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.NETWORK);
			getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.GPS);
		}
	}

	public void startTrackingLocationWithPermission(){
		// The listener is registered before the permission check below runs, so it is already in
		// place for whatever result that check reports.
		getEMMAController().getPermissionsController().setPermissionsListener(new EMMAPermissionsController.EMMAPermissionsCallback() {
			@Override
			public void onPermissionGranted(String permission){
				if(permission.equals("android.permission.ACCESS_FINE_LOCATION")){
					getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.NETWORK);
					getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.GPS);
				}
			}

			@Override
			public void onPermissionDenied(String permission){
				EMMALog.i("User denied location permission");

			}

			@Override
			public void onPermissionWaitingForAction(String permission){
				EMMALog.i("Waiting to accept permissions");
			}
		});


		// Passes true for showAlert, so this path may prompt the user.
		startTrackingLocation(true);
	}

	/**
	 * Stops the location service
	 */
	public void stopTrackingLocation() {
		// Marking the state as found makes every later startTrackingLocation(precision) call
		// return early. removeUpdates unregisters this listener from all providers.
		locationState = EMMALocationState.kEMMALocationFound;
		locationManager.removeUpdates(this);

	}

	/**
	 * THIS METHOD STARTS LOCATION TRACKING
	 */
	public void startTrackingLocation(EMMALocationPrecision precision) {
		// NONE sets the disabled state, which also makes every later call with GPS or NETWORK
		// return early.
		if (precision == EMMALocationPrecision.NONE) {
			locationState = EMMALocationState.kEMMALocationDisabled;
			return;
		}

		if (locationState == EMMALocationState.kEMMALocationDisabled
				|| locationState == EMMALocationState.kEMMALocationFound) {
			return;
		}

		locationState = EMMALocationState.kEMMALocationStarted;

		Location location = null;

		// Reading the last known location can throw, for example when the provider is unavailable.
		// The failure is logged and the code still goes on to request updates.
		try {
			if (precision == EMMALocationPrecision.GPS) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (precision == EMMALocationPrecision.NETWORK) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception e) {
			EMMALog.d("Not able to use gps");
		}

		// Seeding with the cached fix gives a location immediately, without waiting for the first
		// provider update.
		if (location != null) {
			onLocationChanged(location);
		}

		try {
			// Minimum time is one hour and minimum distance is 0 metres, so updates are limited by
			// time only.
			switch (precision) {
			case GPS:
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINUTES60, 0, this);
				break;
			case NETWORK:
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINUTES60, 0, this);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			EMMALog.e("Error finding location");
		}
	}

	/**
	 * THIS METHOD IS CALLED WHEN THE LOCATION HAS A CHANGE
	 */
	@Override
	public void onLocationChanged(Location loc) {
		// Captured before currentLocation is updated. The first fix leaves tracking running; any
		// later fix, whether accepted or not, stops it.
		boolean hadNoLocation = getCurrentLocation() == null;

		// When the fix is accepted, listeners are notified at once with the coordinates only, and
		// again when geocoding completes.
		if (isBetterLocation(loc, getCurrentLocation())) {
			currentLocation = loc;

			userLocation.setLocation(currentLocation);

			reverseGeocoding();
			notifyUserLocationChanges();
		}

		if (!hadNoLocation) {
			stopTrackingLocation();
		}
	}

	/**
	 * Does nothing until setUserLocationUpdatedCallback has supplied a listener.
	 */
	private void notifyUserLocationChanges() {

		if (userLocationChangedListener != null) {
			userLocationChangedListener.userLocationChangedListener(userLocation);
		}

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Started allows new fixes. Disabled and Found both block further
	 * startTrackingLocation(precision) calls.
	 */
	private enum EMMALocationState {
		kEMMALocationStarted, kEMMALocationDisabled, kEMMALocationFound
	}

	/** Determines whether one Location reading is better than the current Location fix */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > MINUTES60;
		boolean isSignificantlyOlder = timeDelta < -MINUTES60;

		// If it's been more than an hour since the current location, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than an hour older, it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Within the hour, a fix is better only when it is more accurate
		return location.hasAccuracy() && (!currentBestLocation.hasAccuracy() || location.getAccuracy() < currentBestLocation.getAccuracy());
	}

	/**
	 * Geocodes a snapshot of currentLocation taken when the task starts. The callback then
	 * replaces userLocation and notifies the listener again.
	 */
	void reverseGeocoding() {
		new EMMAReverseGeocodeTask(new EMMAReverseGeolocationState() {
			@Override
			public void onReverseGeolocationFound(EMMAUserLocationInfo emmaUserLocationInfo) {
				userLocation = emmaUserLocationInfo;
				notifyUserLocationChanges();
			}
		}).execute(getCurrentLocation());
	}

	interface EMMAReverseGeolocationState {
		public void onReverseGeolocationFound(EMMAUserLocationInfo emmaUserLocationInfo);
	}

	/**
	 * doInBackground runs off the main thread, since Geocoder lookups can block on network access;
	 * onPostExecute runs on the main thread.
	 */
	class EMMAReverseGeocodeTask extends AsyncTask<Location, Void, EMMAUserLocationInfo> {

		/**
		 * Locale.ENGLISH makes the returned place names English, whatever the device locale.
		 */
		private Geocoder geocoder = new Geocoder(getEMMAController().getApplicationContext(), Locale.ENGLISH);
		private EMMAReverseGeolocationState stateListener;

		public EMMAReverseGeocodeTask(EMMAReverseGeolocationState stateListener) {
			this.stateListener = stateListener;
		}

		@Override
		protected EMMAUserLocationInfo doInBackground(Location... params) {
			// Starts with only the location set, so on geocoder failure or an empty result, the
			// listener still receives coordinates with no city, country or state.
			EMMAUserLocationInfo userLocation = new EMMAUserLocationInfo();
			userLocation.setLocation(params[0]);
			List<Address> addresses = null;

			try {
				// Asks for at most one address.
				addresses = geocoder.getFromLocation(userLocation.getLocation().getLatitude(), userLocation
						.getLocation().getLongitude(), 1);
			} catch (IOException ioException) {
				EMMALog.e("Geocoding Service not available", ioException);
			} catch (IllegalArgumentException illegalArgumentException) {
				EMMALog.e("Invalid location used", illegalArgumentException);
			}

			if (addresses != null && addresses.size() != 0) {
				Address address = addresses.get(0);

				// These Address getters may return null when the geocoder has no value for that
				// field.
				userLocation.setCity(address.getLocality());
				userLocation.setCountry(address.getCountryName());
				userLocation.setState(address.getAdminArea());
			}

			return userLocation;
		}

		@Override
		protected void onPostExecute(EMMAUserLocationInfo emmaUserLocationInfo) {
			super.onPostExecute(emmaUserLocationInfo);

			stateListener.onReverseGeolocationFound(emmaUserLocationInfo);
		}
	}

	/**
	 * Replaces any previous listener; passing null stops notifications.
	 */
	public void setUserLocationUpdatedCallback(EMMAUserLocationChangedInterface userLocationUpdatedCallback) {
		this.userLocationChangedListener = userLocationUpdatedCallback;
	}
}
