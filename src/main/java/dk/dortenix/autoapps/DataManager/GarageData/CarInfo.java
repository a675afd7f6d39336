/*
 * Holds one car's garage data, read from server JSON with fallbacks into mostly final fields. The
 * reminder flags, mileage figures and last service date stay mutable, and toJSON writes them back
 * with the id and plate. checkInfo and checkServiceInfo return the string resource id of an error
 * message when needed values are null, or null when they are present.
 */
package dk.dortenix.autoapps.DataManager.GarageData;

import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.uacba.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo {
    public final String icon;
    public final String image;
    public final String brand;
    public final String model;
    public final String variant;
    public final Integer year;
    public final String chassis;
    public final String oil;
    public final String octane;
    public final String vehicleType;
    public final String fuelType;
    public final String plateNumber;
    public final boolean selected;
    public final boolean isRegistered;
    public final Integer serviceIntervalKM;
    public final Integer serviceIntervalMth;
    public final Integer rustControlInterval;
    public final Date registrationDate;
    public final Date nextServiceDate;
    public final Date nextRustServiceDate;
    public final boolean yearFromRegistrationDate;
    public boolean remindService = false;
    public boolean remindRustService = false;
    public Integer currentKM = null;
    public Integer serviceKM = null;
    public Integer expectedKM = null;
    public Date lastService = null;
    /**
     * Stays 0 unless the JSON has an id; GarageDataManager builds car paths from it, e.g.
     * /garage/car/0.
     */
    public int id = 0;

    /**
     * Builds a car that holds only its plate: every other reference is null, each flag false and
     * id 0. toJSON then sends just the id, the plate and two false reminder flags.
     */
    public CarInfo(String plateNumber) {
        this.id = 0;
        this.icon = null;
        this.image = null;
        this.plateNumber = plateNumber;
        this.brand = null;
        this.model = null;
        this.variant = null;
        this.selected = false;
        this.isRegistered = false;
        this.year = null;
        this.serviceIntervalKM = null;
        this.serviceIntervalMth = null;
        this.rustControlInterval = null;
        this.registrationDate = null;
        this.chassis = null;
        this.oil = null;
        this.octane = null;
        this.vehicleType = null;
        this.fuelType = null;
        this.yearFromRegistrationDate = false;
        this.nextServiceDate = null;
        this.nextRustServiceDate = null;
    }

    public CarInfo(String plateNumber, JSONDictionary carInfo) {
        id = carInfo.get("id", 0);
        icon = carInfo.get("icon", null);
        image = carInfo.get("image", null);
        // brand_name wins over brand; with neither the brand is the empty string.
        brand = carInfo.get("brand_name", carInfo.get("brand", ""));
        model = carInfo.get("model", "");
        variant = carInfo.get("variant", "");
        vehicleType = carInfo.get("vehicle_type", "");
        fuelType = carInfo.get("fuel_type", "");
        selected = carInfo.get("last_selected", false);

        // Only status 1 counts as registered
        isRegistered = (carInfo.get("status", 2) == 1);
        year = carInfo.getInteger("year");
        serviceIntervalKM = carInfo.getInteger("service_interval_km");
        serviceIntervalMth = carInfo.getInteger("service_interval_mth");
        rustControlInterval = carInfo.getInteger("rust_control_interval");
        chassis = carInfo.get("chassis", "");
        oil = carInfo.get("oil", "");
        octane = carInfo.get("octane", "");
        yearFromRegistrationDate = carInfo.get("year_is_reg_date", false);

        // A missing service_info block becomes an empty dictionary, so the reads below run on it
        // rather than on null.
        JSONDictionary serviceInfo = carInfo.getDictionary("service_info", new JSONDictionary());
        // A top-level next_service_date takes priority and the service_info value is only the
        // fallback; next_rust_date uses the same order.
        nextServiceDate = carInfo.getDate("next_service_date", serviceInfo.getDate("next_service_date"));
        nextRustServiceDate = carInfo.getDate("next_rust_date", serviceInfo.getDate("next_rust_date"));

        currentKM = serviceInfo.getInteger("odometer");
        expectedKM = serviceInfo.getInteger("expected_driving_needs");
        serviceKM = serviceInfo.getInteger("km_since_last_service");
        lastService = serviceInfo.getDate("last_service_date");

        // Reminder switches come from the nested options block; with no block both stay false.
        JSONDictionary options = carInfo.getDictionary("options", new JSONDictionary());
        remindService = options.get("service_reminder", false);
        remindRustService = options.get("rust_reminder", false);

        registrationDate = carInfo.getDate("registration");

        // A plate from the caller, such as the plate searched for, overrides plate_number in the
        // JSON; with neither the plate is the empty string.
        if (plateNumber != null) {
            this.plateNumber = plateNumber;
        } else {
            this.plateNumber = carInfo.get("plate_number", "");
        }
    }

    public CarInfo(JSONDictionary carInfo) {
        this(null, carInfo);
    }

    private Date parseDateValue(String value) {
        Date result = null;
        DateFormat format = DateFormat.create("yyyy-MM-dd");
        try {
            result = format.parse(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the body for add, update, service update and delete; a JSONException is only printed,
     * so the caller still gets the fields put so far.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("carId", id);
            result.put("reg_number", plateNumber);

            result.put("remind_service", remindService);
            result.put("remind_rust", remindRustService);

            // Mileage and last service date go out only when a reminder is on; a null Integer
            // among them leaves its key out, as org.json removes a key put with a null value.
            if (remindService || remindRustService) {
                result.put("current_km", currentKM);
                result.put("expected_km_year", expectedKM);
                result.put("km_since_last_service", serviceKM);
                if (lastService != null) {
                    // Sent as whole seconds since the epoch, e.g. 5,500 ms becomes 5.
                    result.put("last_service_date", lastService.getTime() / 1000);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Used before saving: with either reminder on, current and expected kilometres must both be
     * set. With both reminders off it always returns null.
     */
    public Integer checkInfo() {
        if (remindService || remindRustService) {
            if (currentKM == null || expectedKM == null) {
                return R.string.garage_car_info_error;
            }
        }

        return null;
    }

    /**
     * Stricter than checkInfo and independent of the reminder flags: all four service values must
     * be set.
     */
    public Integer checkServiceInfo() {
        if (currentKM == null || expectedKM == null || serviceKM == null || lastService == null) {
            return R.string.garage_car_service_info_error;
        }

        return null;
    }
}
