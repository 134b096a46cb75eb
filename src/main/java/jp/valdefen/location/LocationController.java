/*
 * Collects position fixes from a LocationClient and a compass heading from the magnetometer and
 * accelerometer, keeping the latest values in public fields for callers to read. Fixes arrive
 * through clientListener into applyLocation, which drops any not newer by at least a whole second,
 * records the rest, rebuilds the geomagnetic model used for declination and notifies the update
 * listener. Sensor events are processed only once a fix has built that model; each azimuth goes
 * into a ten-slot ring of unit vectors whose vector mean gives the magnetic heading, which
 * declination turns into a true heading. start registers the sensors alongside the client and stop
 * unregisters them. getLocationSettings separately scans installed packages for mock-location
 * signs.
 */
package jp.valdefen.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own sensor listener, registered in start and removed in stop.
 */
public class LocationController implements SensorEventListener {
  // LocationClient用変数群
  public final LocationClient.LocationClientListener clientListener = new LocationClient.LocationClientListener() {
    @Override
    public void onLocationUpdate(Location location) {
      // Called by LocationClient for each fix; applyLocation ignores null.
      applyLocation(location);
    }
  };

  public LocationClient locationClient;
  /**
   * Fix time in whole seconds (getTime / 1000); starts at 0, so the first fix with a positive time
   * is accepted.
   */
  public long lastTimestamp;
  public String lastProvider;
  public double lastLatitude;
  public double lastLongitude;
  public double lastAltitude;
  public float lastSpeed;
  public float lastHorizontalAccuracy;
  public float lastVerticalAccuracy;
  /**
   * Counts every mock-provider fix, including ones later dropped as not newer.
   */
  public long mockLocationCount;

  public boolean mockLocationSeen;
  /**
   * Set by any non-null fix, even one rejected by the timestamp check.
   */
  public boolean locationInitialized;

  // 磁気センサー用変数群
  public SensorManager sensorManager;
  /**
   * Latest copied sensor vectors; null until the first reliable event of each type.
   */
  public float[] accelerometerValues;
  public float[] magneticValues;
  /**
   * Stays -1 until a computed heading first passes the change check in onSensorChanged.
   */
  public float magneticHeading = -1;
  public float trueHeading = -1;
  /**
   * 16-element matrices; getRotationMatrix accepts either 9 or 16 entries.
   */
  public float[] rotationMatrix;
  public float[] inclinationMatrix;
  /**
   * Azimuth, pitch and roll from getOrientation; only the azimuth is used.
   */
  public float[] orientationAngles;
  /**
   * True only when both sensors exist; otherwise sensorManager is nulled and start and stop skip
   * all sensor calls.
   */
  public boolean sensorsAvailable;
  /**
   * Rebuilt on each accepted fix; onSensorChanged computes nothing while it is null.
   */
  public GeomagneticField mGeomagneticField;

  /**
   * Slot for the next sample, wrapping 0 to 9.
   */
  public int historyIndex = 0;
  /**
   * Number of filled slots; grows to 10 and then stays there.
   */
  public int historyCount = 0;
  /**
   * Ring buffer of the last 10 azimuth samples.
   */
  public HeadingVector[] headingHistory = new HeadingVector[10];
  /**
   * Scratch accumulator reused by averageHeading on every sensor event.
   */
  public HeadingVector headingSum = new HeadingVector();

  /**
   * Hex-encoded package names, decoded in getLocationSettings into its exclusion list.
   */
  public String[] excludedPackageNames = {
    "6a702e726164696b6f2e506c61796572",
    "636f6d2e7472656e646d6963726f2e746d6d73706572736f6e616c2e6a702e676f6f676c65706c617976657273696f6e"
  };

  /**
   * Optional; called after each accepted fix, and null means nobody is notified.
   */
  public OnLocationUpdateListener updateListener;

  public LocationController(Activity activity) {
    // make sure location client
    locationClient = new LocationClient(activity);
    locationClient.setLocationClientListener(clientListener);

    rotationMatrix = new float[16];
    inclinationMatrix = new float[16];
    orientationAngles = new float[3];

    // check that both the magnetic and the acceleration sensor are available
    sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    // Bit 1 marks the magnetometer and bit 2 the accelerometer, so both present gives 3.
    byte neededSensors = 0;
    if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
      neededSensors |= 1;
    }

    if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
      neededSensors |= 2;
    }

    sensorsAvailable = neededSensors == 3;
    if (!sensorsAvailable) sensorManager = null;

    // Preallocated so onSensorChanged can write into each slot without null checks.
    for (int i = 0; i < headingHistory.length; ++i) {
      headingHistory[i] = new HeadingVector();
    }
  }

  /**
  * ラジアンを0〜360度に変換し、小数点第1位未満を切り捨てるメソッド
  */
  private float radiansToDegrees(float radians) {
    // atan2 results lie in -π..π, so negatives get 360 added: -π/2 gives 360 - 90 = 270. Tenths
    // are then truncated, so 270.04 becomes floor(2700.4) * 0.1, about 270.0.
    double degrees = radians >= 0 ? 0 : 360;
    degrees += Math.toDegrees(radians);
    return (float) Math.floor(degrees * 10) * 0.1f;
  }

  /**
  * 履歴から平均をとる
  */
  private float averageHeading(HeadingVector[] history) {
    // Summing only the first historyCount slots is correct because slots fill from index 0 as the
    // count grows. Averaging vectors, not angles, makes 350° and 10° average to 0° instead of
    // 180°.
    headingSum.cosine = 0;
    headingSum.sine = 0;
    for (int i = 0; i < historyCount; ++i) {
      headingSum.cosine += history[i].cosine;
      headingSum.sine += history[i].sine;
    }
    float heading = (float) Math.atan2(headingSum.sine, headingSum.cosine);
    // Snaps tiny results to 0 so a value like -0.00001 rad doesn't become 359.9° in
    // radiansToDegrees.
    if (Math.abs(heading) < 0.0001) heading = 0;
    return heading;
  }

  private void applyLocation(Location lastLocation) {
    if (lastLocation == null) return;
    locationInitialized = true;

    if (lastLocation.isFromMockProvider()) {
      mockLocationSeen = true;
    }

    // Mock fixes are counted before the timestamp check, so even rejected ones count.
    mockLocationCount += lastLocation.isFromMockProvider() ? 1 : 0;

    // Whole seconds collapse sub-second differences: fixes at 1000.2 s and 1000.8 s both give
    // 1000, and the second is dropped.
    long locationTime = lastLocation.getTime() / 1000;
    if (lastTimestamp >= locationTime) return;

    lastProvider = lastLocation.getProvider();
    lastTimestamp = locationTime;
    lastLatitude = lastLocation.getLatitude();
    lastLongitude = lastLocation.getLongitude();
    lastAltitude = lastLocation.getAltitude();
    lastHorizontalAccuracy = lastLocation.getAccuracy();
    lastSpeed = lastLocation.getSpeed();
    // The declination model uses the device's current time, not the fix time.
    mGeomagneticField = new GeomagneticField((float)lastLatitude, (float)lastLongitude, (float)lastAltitude, System.currentTimeMillis());

    // Vertical accuracy is read only on API 26 and above; below that the field keeps its previous
    // value, 0 by default.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      lastVerticalAccuracy = lastLocation.getVerticalAccuracyMeters();
    }

    if (updateListener != null) {
      updateListener.onUpdate();
    }
  }

  public double getLastAltitude() {
    return lastAltitude;
  }

  public float getLastHorizontalAccuracy() {
    return lastHorizontalAccuracy;
  }

  public double getLastLatitude() {
    return lastLatitude;
  }

  public double getLastLongitude() {
    return lastLongitude;
  }

  public String getLastProvider() {
    return lastProvider;
  }

  public float getLastSpeed() {
    return lastSpeed;
  }

  public long getLastTimestamp() {
    return lastTimestamp;
  }

  public float getLastVerticalAccuracy() {
    return lastVerticalAccuracy;
  }

  /**
   * Returns true if another installed app, outside the decoded exclusion list, requests
   * ACCESS_MOCK_LOCATION, or if a package's service string forms match the two service patterns
   * exactly twice in total. Once result is true, later packages skip the service check.
   */
  public boolean getLocationSettings(Activity activity) {
    boolean result = false;
    int matchCount = 0;

    PackageManager packageManager = activity.getPackageManager();
    List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

    List<String> exclude = new ArrayList<String>();

    for (String excludedPackageName : excludedPackageNames) {
      // Each pair of hex digits becomes one byte; parseByte with radix 16 accepts only 00 to 7f,
      // and higher pairs throw. The bytes are read with the platform default charset.
      byte[] encodedData = new byte[excludedPackageName.length() / 2];
      int tri = 0;
      for (int di = 0; tri < excludedPackageName.length(); ++di, tri += 2) {
        encodedData[di] = Byte.parseByte(excludedPackageName.substring(tri, tri + 2), 16);
      }

      exclude.add(new String(encodedData));
    }

    // Any exception for a package, such as a missing package or null services, is swallowed, so
    // that package adds nothing further.
    for (ApplicationInfo appInfo : packages) {
      try {
        PackageInfo info = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS|PackageManager.GET_SERVICES);
        String[] requestedPermissions = info.requestedPermissions;
        ServiceInfo[] services = info.services;

        if (requestedPermissions != null) {
          for (String requestedPermission : requestedPermissions) {
            if (requestedPermission.equals(Manifest.permission.ACCESS_MOCK_LOCATION)
              && !exclude.contains(appInfo.packageName)
              && !appInfo.packageName.equals(activity.getPackageName())) {
              result = true;
              matchCount++;
            }
          }

          // For packages not yet matched, services named like OverlayService and MapOverlayService
          // are tallied per package; exactly 2 matches also count as a hit.
          if (result == false) {
            // The per-package service tally reuses matchCount, discarding the permission count.
            matchCount = 0;
            for (ServiceInfo service : services) {
              if (service.toString().matches(".*\\.service\\.OverlayService.*")) matchCount++;
              if (service.toString().matches(".*\\.service\\.MapOverlayService.*")) matchCount++;
            }

            // Needs exactly two matches, so three or more matching services do not count.
            if (matchCount == 2) result = true;
          }
        }
      } catch (Exception e) {
      }
    }

    return result;
  }

  public float getMagneticHeading() {
    return magneticHeading;
  }

  public float getTrueHeading() {
    return trueHeading;
  }

  public boolean getUseGoogleServiceMode() {
    return locationClient.getUseGoogleServiceMode();
  }

  public boolean hasInitLocation() {
    return locationInitialized;
  }

  public boolean isInitialized() {
    return locationClient.isInitialized();
  }

  public boolean isLocationEnable() {
    return locationClient.isLocationEnable();
  }

  public boolean isStarted() {
    return locationClient.isStarted();
  }

  public boolean isValidLocation() {
    // True once any mock-provider fix has been received.
    return (mockLocationSeen || mockLocationCount > 0);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // No calibration data
    if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return;

    switch (event.sensor.getType()) {
      case Sensor.TYPE_MAGNETIC_FIELD:
        // Copied so the stored vectors don't depend on the event object.
        magneticValues = event.values.clone();
      break;

      case Sensor.TYPE_ACCELEROMETER:
        accelerometerValues = event.values.clone();
      break;

      default:
      return;
    }

    // Until a fix has built the declination model no heading is produced, though sensor vectors
    // are still stored above.
    if (mGeomagneticField == null) return;
    if (magneticValues == null || accelerometerValues == null) return;

    SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);
    SensorManager.getOrientation(rotationMatrix, orientationAngles);

    float azimuth = orientationAngles[0];
    // The new sample goes into the current slot and is counted before averaging.
    headingHistory[historyIndex].cosine = Math.cos(azimuth);
    headingHistory[historyIndex].sine = Math.sin(azimuth);
    // Counted before averaging so the new sample is included.
    if (historyCount < headingHistory.length) ++historyCount;
    float newMagneticHeading = radiansToDegrees(averageHeading(headingHistory));

    // Updates only when the average moves by at least 1°. The 359 bound handles wrap-around: 0.5°
    // to 359.8° gives a difference of 359.3, so it is treated as under 1° across north and
    // ignored.
    float diff = Math.abs(newMagneticHeading - magneticHeading);
    if (diff >= 1 && diff <= 359) {
      magneticHeading = newMagneticHeading;
      // Declination is added and the sum wrapped into 0..360: magnetic 355 with declination 8
      // gives 363, stored as 3.
      trueHeading = magneticHeading + mGeomagneticField.getDeclination();
      if (trueHeading < 0) {
        trueHeading += 360;
      } else if (trueHeading >= 360) {
        trueHeading -= 360;
      }
    }

    // Advancing after the write makes the oldest slot the next one overwritten.
    if (++historyIndex >= headingHistory.length) historyIndex = 0;
  }

  public void openLocationSettings(Activity activity) {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    activity.startActivity(intent);
  }

  public void setRequestInterval(int interval, int fastInterval) {
    locationClient.setRequestInterval(interval, fastInterval);
  }

  public void setRequestParameter(float desiredAccuracy, float distanceFilter) {
    locationClient.setDesiredAccuracy(desiredAccuracy);
    locationClient.setDistanceFilter(distanceFilter);
  }

  public void setUpdateListener(OnLocationUpdateListener updateListener) {
    this.updateListener = updateListener;
  }

  public void setUseGoogleServiceMode(boolean value) {
    locationClient.setUseGoogleServiceMode(value);
  }

  public void start() {
    // Needs an initialized client that is not yet started; sensors are registered only together
    // with the client.
    if (!locationClient.isInitialized()) return;
    if (locationClient.isStarted()) return;

    locationClient.start();

    if (sensorsAvailable) {
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }
  }

  public void stop() {
    // Sensors are unregistered only when the client was started, matching start.
    if (!locationClient.isStarted()) return;

    locationClient.stop();

    if (sensorsAvailable) {
      sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
      sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }
  }

  public interface OnLocationUpdateListener {
    public void onUpdate();
  }

  /**
   * Heading stored as a unit vector, used to average headings over the history.
   */
  public final class HeadingVector {
    public double cosine;
    public double sine;
  }
}
