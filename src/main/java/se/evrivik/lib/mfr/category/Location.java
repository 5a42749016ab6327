package se.evrivik.lib.mfr.category;

import static se.evrivik.lib.common.JsonUtils.getStringOrNull;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.Identifiable;
import se.evrivik.lib.common.json.JsonDataFactory;

/**
 * Provides information about an address or location.
 */
public class Location implements Identifiable<Location>, Categorized {

  public enum LocationType { GEO, STREET }

  private static JsonDataFactory<Location> store;

  private String categoryLabel;

  private String categoryName;

  private String id;

  private String label;

  private LocationType type;

  private String name;

  private double latitude;

  private double longitude;

  private String address;

  private String postalCode;

  private String city;

  /**
   * Initializes an instance of this class from a JSON object.
   */
  public Location(final JSONObject json) throws JSONException {

    // The "Location" object is required. If it is absent, getJSONObject throws and no instance is
    // created.
    JSONObject location = json.getJSONObject("Location");

    setId(getStringOrNull(location, "id"));
    setName(getStringOrNull(location, "name"));
    setLabel(getStringOrNull(location, "label"));
    final String locationTypeName = getStringOrNull(location, "map_location_type");

    // A missing type makes toUpperCase throw, and an unknown name makes valueOf throw. Both are
    // logged and fall back to STREET. The name is set earlier so the log can include it.
    try {
      type = LocationType.valueOf(locationTypeName.toUpperCase(Locale.US));
    } catch (final Exception e) {
      Logger.error("Error parsing map location type in JSON for location: " + name + ", type: " + locationTypeName,
        e);
      type = LocationType.STREET;
    }
    // getDouble throws when a coordinate is missing or not numeric, which fails the whole
    // location.
    latitude = location.getDouble("geo_latitude");
    longitude = location.getDouble("geo_longitude");
    address = getStringOrNull(location, "address");
    postalCode = getStringOrNull(location, "postalcode");
    city = getStringOrNull(location, "city");
    // The "Category" object is required too; getJSONObject throws when it is absent.
    JSONObject category = json.getJSONObject("Category");
    if (category != null) {
      setCategoryName(getStringOrNull(category, "name"));
      setCategoryLabel(getStringOrNull(category, "label"));
    }
  }
  public void setCategoryLabel(final String categoryLabel) {
    this.categoryLabel = categoryLabel;
  }

  public void setCategoryName(final String categoryName) {
    this.categoryName = categoryName;
  }

  public String getCity() {
    return city;
  }

  @Override
  public void copyFrom(final Location source) {
    setId(source.getId());
    setCategoryName(source.getCategoryName());
    setName(source.getName());
    setLabel(source.getLabel());
    setType(source.getType());
    setLatitude(source.getLatitude());
    setLongitude(source.getLongitude());
    setAddress(source.getAddress());
    setPostalCode(source.getPostalCode());
    setCity(source.getCity());
  }

  public String getAddress() {
    return address;
  }

  @Override
  public String getCategoryName() {
    return categoryName;
  }

  public String getCategoryLabel() {
    return categoryLabel;
  }

  /**
   * Gets the unique identifier for this location.
   */

  @Override
  public String getId() {
    return id;
  }

  /**
   * Gets the label for this location.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Gets the latitude of this location.
   */
  public double getLatitude() {
    return latitude;
  }

  /**
   * Gets the longitude of this location.
   */
  public double getLongitude() {
    return longitude;
  }

  /**
   * Gets type of coordinates used for this location.
   */
  public LocationType getType() {
    return type;
  }

  /**
   * Gets the name for this location.
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the postal code.
   */
  public String getPostalCode() {
    return postalCode;
  }

  /**
   * Created on first use and then shared by every caller.
   */
  public static JsonDataFactory<Location> getStore() {

    if (store == null) {
      store = new LocationParser("locations");
    }
    return store;
  }

  public void setAddress(final String address) {
    this.address = address;
  }

  public void setCity(final String city) {
    this.city = city;
  }

  public void setPostalCode(final String postalCode) {
    this.postalCode = postalCode;
  }

  /**
   * Sets the unique identifier for this location
   */
  public void setId(final String id) {
    this.id = id;
  }

  /**
   * Sets the label for this location.
   */
  public void setLabel(final String label) {
    this.label = label;
  }

  /**
   * Sets the latitude of this location.
   */
  public void setLatitude(final double latitude) {
    this.latitude = latitude;
  }

  /**
   * Sets the longitude of this location.
   */
  public void setLongitude(final double longitude) {
    this.longitude = longitude;
  }

  /**
   * Sets the name for this location.
   */
  public void setName(final String name) {
    this.name = name;
  }

  /**
   * Sets type of coordinates used for this location.
   *
   * @param type The coordinate type.
   */
  public void setType(final LocationType type) {
    this.type = type;
  }
}
