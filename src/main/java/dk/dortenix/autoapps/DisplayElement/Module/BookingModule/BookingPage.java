/*
 * Holds the booking form's views and four popups (department, car, services and time), and exposes
 * the methods the booking module uses to fill them, react to choices and read typed values. Each
 * prepare method loads popup entries and installs the module's listener, and several report an
 * initial choice through that listener straight away, so the form has a value without user input.
 * Tapping a row container opens its popup. The have-car and need-car checkboxes behave like a
 * radio pair, and the need-car option is enabled only while a chosen service permits a replacement
 * car.
 */
package dk.dortenix.autoapps.DisplayElement.Module.BookingModule;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.BookingData.ServiceInfo;
import dk.dortenix.autoapps.DataManager.BookingData.ServiceTimeInfo;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.Popup.BasePopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.ChooseListPopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.PickerPopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.PickerPopupContent;
import dk.dortenix.autoapps.UtilityGroup.Popup.PopupListContentInfo;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleCheckBox;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookingPage extends ModulePage {

    private final ChooseListPopup<DepartmentInfo> departmentPopup;
    private final ChooseListPopup<CarInfo> carPopup;
    private final ChooseListPopup<ServiceInfo> servicePopup;
    private final PickerPopup<Date, Integer> timePopup;

    /**
     * Whether any chosen service permits a replacement car; it starts false, so the need-car
     * option begins disabled.
     */
    private boolean serviceReplacement = false;

    public BookingPage() {
        super(R.layout.booking_info);

        departmentPopup = new ChooseListPopup<>();
        carPopup = new ChooseListPopup<>();
        servicePopup = new ChooseListPopup<>();
        // The picker has three columns, read as day, hour and minute in that order; with no
        // times to choose from there is no date.
        timePopup = new PickerPopup<Date, Integer>(3) {
            @Override
            public Date generateResult(List<Integer> selectionList) {
                if (selectionList.isEmpty()) {
                    return null;
                }
                // Worked example: day 2, hour 9 and minute 30 give ((24*2+9)*60+30)*60*1000 =
                // 207,000,000 ms before the offset is taken off, so day counts whole days from the
                // same zero as Date.
                long day = selectionList.get(0);
                long hour = selectionList.get(1);
                long minute = selectionList.get(2);

                // local day/hour/minute selection converted to milliseconds, less the local offset
                long timestamp = (((24 * day + hour) * 60 + minute) * 60) * 1000;

                // Subtracting the offset turns the local clock reading into the absolute instant
                // that Date holds.
                return new Date(timestamp - Utility.timeZoneOffset);
            }
        };

        // The popups are attached and the checkboxes paired before the need-car option is put in
        // its initial disabled state.
        initPopups();
        initReplacementButtons();
        updateReplacementOptions();
    }

    @Override
    public String getName() {
        return "Booking";
    }

    @Override
    public Integer getTitleID() {
        return R.string.booking_title;
    }

    /**
     * Configures the four popups, adds each one to this page and makes each row container open its
     * popup on tap; only the service popup is set to multiple choice.
     */
    private void initPopups() {
        departmentPopup.titleLabel.setText(R.string.booking_department_popup);
        departmentPopup.hideClearButton();
        departmentPopup.turnOffMultiChoose();
        addView(departmentPopup);

        findViewById(R.id.department_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                departmentPopup.show();
            }
        });

        carPopup.titleLabel.setText(R.string.booking_car_popup);
        carPopup.hideClearButton();
        carPopup.turnOffMultiChoose();
        addView(carPopup);

        findViewById(R.id.car_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carPopup.show();
            }
        });

        servicePopup.titleLabel.setText(R.string.booking_service_popup);
        servicePopup.hideClearButton();
        servicePopup.turnOnMultiChoose();
        addView(servicePopup);

        findViewById(R.id.service_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                servicePopup.show();
            }
        });

        timePopup.titleLabel.setText(R.string.booking_date_popup);
        timePopup.hideClearButton();
        addView(timePopup);

        findViewById(R.id.date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePopup.show();
            }
        });

    }

    /**
     * The two checkboxes act as a radio pair: checking one unchecks the other, while unchecking
     * leaves both clear, so "no choice" is also possible.
     */
    private void initReplacementButtons() {
        final StyleCheckBox haveCarButton = (StyleCheckBox) findViewById(R.id.have_car_button);
        final StyleCheckBox needCarButton = (StyleCheckBox) findViewById(R.id.need_car_button);

        haveCarButton.setRadioButtonStyle();
        haveCarButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                if (check) {
                    needCarButton.setChecked(false);
                }
            }
        });

        needCarButton.setRadioButtonStyle();
        needCarButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                if (check) {
                    haveCarButton.setChecked(false);
                }
            }
        });

    }

    /**
     * Builds one entry per department, with the department itself as id and its title as name;
     * defaultIndex, when given, is marked as selected.
     */
    public void prepareDepartmentPopup(List<DepartmentInfo> content, BasePopup.OnChooseListener<List<DepartmentInfo>> chooseListener, Integer defaultIndex) {
        PopupListContentInfo<DepartmentInfo>[] infoList = new PopupListContentInfo[content.size()];
        for (int index = 0; index < content.size(); index++) {
            DepartmentInfo info = content.get(index);
            infoList[index] = new PopupListContentInfo<>();
            infoList[index].id = info;
            infoList[index].name = info.title;
            infoList[index].description = null;
        }
        departmentPopup.setContentInfoList(infoList);
        departmentPopup.setOnChooseListener(chooseListener);
        if (defaultIndex!=null) {
            departmentPopup.selectOption(defaultIndex);
        }

        // The department row is shown only when there is more than one department to choose from.
        findViewById(R.id.department_container).setVisibility(content.size()>1 ? View.VISIBLE : View.GONE);
    }

    public void changeDepartmentTitle(String title) {
        TextView departmentLabel = (TextView) findViewById(R.id.department_field);
        departmentLabel.setText(title);
    }

    /**
     * Each car entry uses its plate number as name and "brand, model" as description.
     */
    public void prepareCarPopup(List<CarInfo> content, BasePopup.OnChooseListener<List<CarInfo>> chooseListener) {
        PopupListContentInfo<CarInfo>[] infoList = new PopupListContentInfo[content.size()];
        for (int index = 0; index < content.size(); index++) {
            CarInfo info = content.get(index);
            infoList[index] = new PopupListContentInfo<>();
            infoList[index].id = info;
            infoList[index].name = info.plateNumber;
            infoList[index].description = info.brand + ", " + info.model;
        }

        carPopup.setContentInfoList(infoList);
        carPopup.setOnChooseListener(chooseListener);

        // With one car the row is not tappable and the whole list is reported as chosen at once,
        // so that car is applied; with zero cars the listener receives an empty list.
        if (content.size() > 1) {
            findViewById(R.id.car_container).setClickable(true);
        } else {
            findViewById(R.id.car_container).setClickable(false);
            chooseListener.onChoose(content);
        }
    }

    public void changeCarSelection(int carIndex) {
        carPopup.selectOption(carIndex);
    }

    public void changeCarTitle(String title) {
        TextView carLabel = (TextView) findViewById(R.id.car_field);
        carLabel.setText(title);
    }

    public void prepareServicePopup(ServiceInfo[] content, BasePopup.OnChooseListener<List<ServiceInfo>> chooseListener) {
        PopupListContentInfo<ServiceInfo>[] infoList = new PopupListContentInfo[content.length];
        for (int index = 0; index < content.length; index++) {
            ServiceInfo info = content[index];
            infoList[index] = new PopupListContentInfo<>();
            infoList[index].id = info;
            infoList[index].name = info.title;
            infoList[index].description = null;
        }
        servicePopup.setContentInfoList(infoList);
        servicePopup.setOnChooseListener(chooseListener);

        // With several services the row stays tappable and the popup's current value is reported.
        // With one or none the row is locked and the whole array is reported, so a single service
        // is selected automatically and an empty array clears the selection.
        if (content.length > 1) {
            findViewById(R.id.service_container).setClickable(true);
            chooseListener.onChoose(servicePopup.getValue());

        } else {
            findViewById(R.id.service_container).setClickable(false);
            ArrayList<ServiceInfo> serviceList = new ArrayList<>(content.length);
            for (ServiceInfo service : content)
                serviceList.add(service);
            chooseListener.onChoose(serviceList);
        }
    }

    /**
     * Marks each given index as selected in the service popup.
     */
    public void changeServiceSelection(List<Integer> serviceIndexList) {
        for (int index : serviceIndexList) {
            servicePopup.selectOption(index);
        }
    }

    public void changeServiceTitle(String title) {
        TextView serviceLabel = (TextView) findViewById(R.id.service_field);
        serviceLabel.setText(title);
    }

    /**
     * The listener is installed before the times are loaded, and the null sent at the end clears
     * any date chosen for an earlier department.
     */
    public void prepareDatePopup(ServiceTimeInfo[] timeInfo, BasePopup.OnChooseListener<Date> chooseListener) {
        timePopup.setOnChooseListener(chooseListener);

        // Picker columns are built from the service times, and their values must follow the day,
        // hour, minute order that generateResult reads.
        PickerPopupContent<Integer>[] dateContent = PickerPopupContent.generateFromServiceTimeInfo(timeInfo);
        timePopup.changeContent(dateContent);

        chooseListener.onChoose(null);
    }

    public void changeDateTitle(String title) {
        TextView dateLabel = (TextView) findViewById(R.id.date_field);
        dateLabel.setText(title);
    }

    public void changeServiceReplacement(boolean replacement) {
        serviceReplacement = replacement;
        updateReplacementOptions();
    }

    /**
     * Without a replacement-capable service, the need-car checkbox is disabled, its row is drawn
     * at half opacity and any tick is removed, so it is not reported as chosen.
     */
    private void updateReplacementOptions() {
        StyleCheckBox needCarButton = (StyleCheckBox) findViewById(R.id.need_car_button);
        needCarButton.setEnabled(serviceReplacement);

        findViewById(R.id.need_car_container).setAlpha(serviceReplacement ? 1f : 0.5f);

        if (!serviceReplacement) {
            needCarButton.setChecked(false);
        }
    }

    // 1 = has own car, 2 = needs replacement car, 0 = nothing chosen
    public int getCarReplacement() {
        StyleCheckBox haveCarButton = (StyleCheckBox) findViewById(R.id.have_car_button);
        StyleCheckBox needCarButton = (StyleCheckBox) findViewById(R.id.need_car_button);

        // Have-car is tested first; the radio pairing keeps both boxes from being checked
        // together.
        return haveCarButton.isChecked() ? 1 : needCarButton.isChecked() ? 2 : 0;
    }

    /**
     * Returns null for an empty or non-numeric field such as "12a", or for a number beyond int
     * range; the failure is only printed, and checkAccuracy decides whether null is acceptable.
     */
    public Integer getCurrentKM() {
        EditText currentKMtField = (EditText) findViewById(R.id.current_km_field);
        Integer value = null;
        try {
            value = Integer.parseInt(currentKMtField.getText().toString());
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        return value;
    }

    /**
     * A null value empties the field rather than writing the text "null".
     */
    public void setCurrentKM(Integer value) {
        EditText currentKMtField = (EditText) findViewById(R.id.current_km_field);
        if (value==null)
            currentKMtField.setText(null);
        else
            currentKMtField.setText(String.valueOf(value));
    }

    public String getComment() {
        EditText commentField = (EditText) findViewById(R.id.comment_field);
        // Returns the typed text as it stands, which is an empty string when nothing was typed.
        return commentField.getText().toString();
    }

    /**
     * Setting a listener replaces the previous one, so repeated calls do not stack save actions.
     */
    public void setSaveButtonAction(View.OnClickListener handler) {
        Button saveButton = (Button) findViewById(R.id.add_button);
        saveButton.setOnClickListener(handler);
    }

}
