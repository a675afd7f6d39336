/*
 * Lets the user look up a car by plate number, then review and save it, with reminder settings,
 * through a delegate. The page has two states. setSearchCarState shows only an editable number
 * field and a search button, and setCarInfoState shows the car's details and a save button. The
 * carInfo field holds the car being shown. Saving passes it to the delegate as addCar or
 * updateCar, depending on the constructor flag, after getCarInfo copies the checkbox and
 * GarageServiceInfoView values back into it. Save returns a car only once setCarInfoState has run.
 */
package dk.dortenix.autoapps.DisplayElement.Module.GarageModule;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentFullInfo;
import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class GarageCarInfoPage extends ModulePage {

    /**
     * Receives search, save and message requests. Some handlers check it for null, but the help
     * buttons and the no-car branch of setCarInfoState call it directly.
     */
    public Delegate delegate;

    public interface Delegate {
        void searchCar(String number);
        void addCar(CarInfo carInfo);
        void updateCar(CarInfo carInfo);
        void showHelpMessage(int helpID);
        void showErrorMessage(int errorID);
    }

    private GarageServiceInfoView serviceInfo;
    private CarInfo carInfo;
    /**
     * Fixed at construction; it chooses the title and whether saving calls addCar or updateCar.
     */
    private final boolean isNewCar;

    public GarageCarInfoPage(boolean isNewCar) {
        super(R.layout.garage_car_info);
        this.isNewCar = isNewCar;

        ViewGroup serviceInfoContainer = (ViewGroup)findViewById(R.id.service_info_container);
        LayoutInflater inflater = LayoutInflater.from(Utility.context);

        // The service view is inflated without attaching (false) and then added to the container
        // by hand. Its time popup is added to the page itself, not to the service container.
        this.serviceInfo = (GarageServiceInfoView)inflater.inflate(R.layout.garage_service_parameters, serviceInfoContainer, false);
        serviceInfoContainer.addView(this.serviceInfo);
        addView(this.serviceInfo.timePopup);

        Button btnSearch = (Button)findViewById(R.id.search_car);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    final String number = getNumber();
                    // An empty plate field triggers an error message instead of a search.
                    if (number != null && !number.isEmpty()) {
                        delegate.searchCar(number);
                    }
                    else {
                        delegate.showErrorMessage(R.string.garage_empty_car_plate_error);
                    }
                }
            }
        });

        Button btnSaveCar = (Button)findViewById(R.id.save_car);
        btnSaveCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    // This is null while no car has been set, and that null is passed on to the
                    // delegate as it is.
                    final CarInfo carInfo = getCarInfo();
                    if (isNewCar) {
                        delegate.addCar(carInfo);
                    }
                    else {
                        delegate.updateCar(carInfo);
                    }
                }
            }
        });

        addTermsLinkForLabel(R.id.car_info_label);

        ImageButton helpButton = (ImageButton)findViewById(R.id.service_help_button);
        // The help icon is recolored white through a mask before it is shown.
        helpButton.setImageBitmap(Utility.createMaskImage(R.drawable.icn_help, Color.WHITE));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.showHelpMessage(R.string.garage_service_help_message);
            }
        });

        // The service view's own help button opens the date help text, tinted with the given ARGB
        // color.
        this.serviceInfo.showHelpButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.showHelpMessage(R.string.garage_date_help_message);
            }
        }, 0xFF676C73);
    }

    @Override
    public String getName() {
        return "Garage Car Details";
    }

    @Override
    public Integer getTitleID() {
        if (this.isNewCar) {
            return R.string.garage_create_car_title;
        }
        else {
            return R.string.garage_car_info_title;
        }
    }

    /**
     * Writes the UI choices into the current CarInfo in place and returns that same object, not a
     * copy.
     */
    private CarInfo getCarInfo() {
        if (this.carInfo == null) {
            return null;
        }
        CheckBox serviceCheckbox = (CheckBox)findViewById(R.id.service_checkbox);

        // One checkbox drives both the service and rust-service reminder flags.
        this.carInfo.remindService = serviceCheckbox.isChecked();
        this.carInfo.remindRustService = serviceCheckbox.isChecked();
        // Copies the values entered in the service view into the car.
        this.serviceInfo.updateCarInfoWithService(this.carInfo);

        return this.carInfo;
    }

    private String getNumber() {
        EditText editNumber = (EditText)findViewById(R.id.number_field);
        return editNumber.getText().toString();
    }

    /**
     * Clears and unlocks the plate field, hides the details and save button, and drops the current
     * car, so a save at this point would pass null.
     */
    public void setSearchCarState() {
        final EditText editNumber = (EditText)findViewById(R.id.number_field);
        editNumber.setText(null);
        editNumber.setEnabled(true);
        findViewById(R.id.info_container).setVisibility(View.GONE);
        findViewById(R.id.search_car).setVisibility(View.VISIBLE);
        findViewById(R.id.save_car).setVisibility(View.GONE);
        findViewById(R.id.car_info_label).setVisibility(View.GONE);

        this.carInfo = null;
    }

    public void setCarInfoState(CarInfo carInfo) {
        findViewById(R.id.info_container).setVisibility(View.VISIBLE);
        findViewById(R.id.search_car).setVisibility(View.GONE);
        findViewById(R.id.save_car).setVisibility(View.VISIBLE);
        findViewById(R.id.car_info_label).setVisibility(View.VISIBLE);

        // With no car found, a new CarInfo is built from the typed plate number, and only the
        // plate and service sections stay usable. The delegate is told that no car exists.
        if (carInfo == null) {
            findViewById(R.id.car_info_container).setVisibility(View.GONE);

            this.carInfo = new CarInfo(getNumber());

            this.delegate.showHelpMessage(R.string.garage_no_car);
        }
        else {
            findViewById(R.id.car_info_container).setVisibility(View.VISIBLE);
            this.carInfo = carInfo;
        }

        // Runs in both branches, so this.carInfo is never null here.
        fillCarInfo();
    }

    private void fillCarInfo() {
        EditText editNumber = (EditText)findViewById(R.id.number_field);
        editNumber.setText(this.carInfo.plateNumber);
        // The plate is locked once a car is shown, so it can only change by returning to search
        // state.
        editNumber.setEnabled(false);

        ImageView imageView = (ImageView)findViewById(R.id.car_image);
        ImageManager.instance.loadImage(imageView, this.carInfo.image);

        updateLabelValue(R.id.mark_field, this.carInfo.brand);
        updateLabelValue(R.id.model_field, this.carInfo.model);
        updateLabelValue(R.id.variant_field, this.carInfo.variant);
        updateLabelValue(R.id.year_field, this.carInfo.year);

        // Registration date is shown as two-digit day and month plus four-digit year, separated by
        // dots. A null date hides the row.
        String regDateString = null;
        if (this.carInfo.registrationDate != null) {
            final DateFormat dateFormatter = DateFormat.create("dd.MM.yyyy");
            regDateString = dateFormatter.format(this.carInfo.registrationDate);
        }
        updateLabelValue(R.id.registration_field, regDateString);

        updateLabelValue(R.id.chassis_field, this.carInfo.chassis);
        updateLabelValue(R.id.oil_field, this.carInfo.oil);
        updateLabelValue(R.id.octane_field, this.carInfo.octane);

        updateLabelValue(R.id.service_interval_mth_field, this.carInfo.serviceIntervalMth);
        updateLabelValue(R.id.service_interval_km_field, this.carInfo.serviceIntervalKM);
        updateLabelValue(R.id.rust_service_interval_field, this.carInfo.rustControlInterval);

        // A new manager is created on each fill to read the current department. The whole service
        // section shows only if that department offers at least one reminder type.
        final DepartmentDataManager dataManager = new DepartmentDataManager();
        DepartmentFullInfo departmentInfo = dataManager.getCurrentDepartment();

        final boolean hasServices = departmentInfo.availableRemindRustService || departmentInfo.availableRemindService;
        findViewById(R.id.service_container).setVisibility(hasServices ? View.VISIBLE : View.GONE);

        final CheckBox checkbox = (CheckBox)findViewById(R.id.service_checkbox);
        // The box is ticked if either reminder is on. The listener is set after setChecked and
        // replaces any listener from an earlier fill.
        checkbox.setChecked(this.carInfo.remindService || this.carInfo.remindRustService);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateServiceInfoContainer();
            }
        });

        this.serviceInfo.setCarInfo(this.carInfo);
        // Called directly because setChecked above may not fire the new listener.
        updateServiceInfoContainer();
    }

    /**
     * The field's grandparent is treated as its labelled row, and a null value hides that whole
     * row instead of showing empty text.
     */
    private void updateLabelValue(int viewID, String value) {
        TextView field = ((TextView)findViewById(viewID));
        View container = (View)field.getParent().getParent();

        if (value == null) {
            container.setVisibility(View.GONE);
        }
        else {
            field.setText(value);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Integer overload of the same rule: null hides the row, otherwise the number is shown as
     * decimal text.
     */
    private void updateLabelValue(int viewID, Integer value) {
        TextView field = ((TextView)findViewById(viewID));
        View container = (View)field.getParent().getParent();

        if (value == null) {
            container.setVisibility(View.GONE);
        }
        else {
            field.setText(String.valueOf(value));
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The service details container follows the checkbox: shown when ticked, hidden otherwise.
     */
    private void updateServiceInfoContainer() {
        final CheckBox checkbox = (CheckBox)findViewById(R.id.service_checkbox);
        final boolean visible = checkbox.isChecked();
        findViewById(R.id.service_info_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
