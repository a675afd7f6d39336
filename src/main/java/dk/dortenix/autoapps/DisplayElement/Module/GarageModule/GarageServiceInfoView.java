/*
 * Edits a car's three kilometre figures and its last service date. Child views are found only
 * after inflation has finished, through a posted task. The date is chosen in a calendar popup and
 * kept in serviceDate. setCarInfo copies a CarInfo into the fields, and updateCarInfoWithService
 * writes the fields back, turning empty or non-numeric text into null.
 */
package dk.dortenix.autoapps.DisplayElement.Module.GarageModule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.Popup.BasePopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.CalendarPopup;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Date;

public class GarageServiceInfoView extends LinearLayout
{
	/**
	 * Public because GarageServiceInfoPage adds this popup to its own page views.
	 */
	public final CalendarPopup timePopup = new CalendarPopup();
	
	/**
	 * Source of lastService on write-back; the date text field is only for display.
	 */
	private Date serviceDate;
	
	private EditText currentKMField;
	private EditText expectedKMField;
	private EditText serviceKMField;
	private TextView serviceDateField;
	private ImageButton helpButton;
	
	public GarageServiceInfoView(Context context)
	{
		super(context);
		init();
	}
	
	public GarageServiceInfoView(Context context,AttributeSet attributes)
	{
		super(context,attributes);
		init();
	}
	
	public GarageServiceInfoView(Context context,AttributeSet attributes, int defStyle)
	{
		super(context,attributes,defStyle);
		init();
	}

	/***************************************************************************************************
	 * Initialisation **********************************************************************************
	 **************************************************************************************************/
	private void init()
	{
		// When this view is inflated from XML, the constructor runs before its children are added,
		// so findViewById would return null. The posted task runs after inflation has finished.
		post(new Runnable() 
		{	
			@Override
			public void run() 
			{
				initContent();
				initTimePopup();
			}
		});
	}
	
	private void initContent()
	{
		helpButton = (ImageButton)findViewById(R.id.date_help_button);
		currentKMField = (EditText)findViewById(R.id.current_km_field);
		expectedKMField = (EditText)findViewById(R.id.expected_km_field);
		serviceKMField = (EditText)findViewById(R.id.service_km_field);
		serviceDateField = (TextView)findViewById(R.id.service_date_field);
	}
	
	private void initTimePopup()
	{
		timePopup.setOnChooseListener(new BasePopup.OnChooseListener<Date>() 
		{	
			@Override
			public void onChoose(Date value) 
			{
				changeDate(value);
			}
		});
		
		// Tapping anywhere in the date container opens the popup, and a chosen date comes back
		// through changeDate.
		findViewById(R.id.service_date_container).setOnClickListener(new OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				timePopup.show();
			}
		});
	}
	
	/***************************************************************************************************
	 * Private functions *******************************************************************************
	 **************************************************************************************************/
	//================================================================
	// Service date ==================================================
	//================================================================
	private void changeDate(Date date)
	{
		// Clearing leaves the popup's date unchanged; only a non-null date is pushed to the popup
		// so that it next opens on that day.
		if(date==null) serviceDateField.setText(null);
		else
		{
			// Shows the date as two-digit day, two-digit month and four-digit year separated by
			// dots.
			DateFormat dateFormat = DateFormat.create("dd.MM.yyyy");
			serviceDateField.setText(dateFormat.format(date));
			timePopup.setDate(date);
		}
		serviceDate = date;
	}
	
	
	/***************************************************************************************************
	 * Public functions ********************************************************************************
	 **************************************************************************************************/
	//================================================================
	// Car info ======================================================
	//================================================================
	public void setCarInfo(CarInfo carInfo)
	{
		// A null car clears every field and the stored service date.
		if(carInfo==null)
		{
			currentKMField.setText(null);
			expectedKMField.setText(null);
			serviceKMField.setText(null);
			changeDate(null);
		}
		else
		{
			setIntValueToField(currentKMField,carInfo.currentKM);
			setIntValueToField(expectedKMField,carInfo.expectedKM);
			setIntValueToField(serviceKMField,carInfo.serviceKM);
			changeDate(carInfo.lastService);
		}
	}
	
	public void updateCarInfoWithService(CarInfo carInfo)
	{
		// Each field is parsed on its own, and an empty or invalid field stores null rather than
		// keeping the car's old value.
		carInfo.currentKM = getIntValueFromField(currentKMField,null);
		carInfo.expectedKM = getIntValueFromField(expectedKMField,null);
		carInfo.serviceKM = getIntValueFromField(serviceKMField,null);
		carInfo.lastService = serviceDate;
	}
	
	private void setIntValueToField(TextView field,Integer value)
	{
		if(value==null) field.setText(null);
		else field.setText(String.valueOf(value));
	}
	private Integer getIntValueFromField(TextView field,Integer defaultValue)
	{
		try
		{
			// Integer.valueOf throws on empty, non-numeric or out-of-range text such as "", "12.5"
			// or "99999999999", and the default is returned; "12500" gives 12500.
			Integer value = Integer.valueOf(field.getText().toString());
			if(value!=null) defaultValue = value;
		}
		catch(Exception e){}
		return defaultValue;
	}

	//================================================================
	// Help button ===================================================
	//================================================================
	public void showHelpButton(OnClickListener handler,int color)
	{
		// The child lookups may not have run yet, for example when GarageServiceInfoPage calls
		// hideHelpButton right after inflating, so they are done here on demand; the posted task
		// repeats them later.
		if(helpButton==null) initContent();
		helpButton.setVisibility(VISIBLE);
		helpButton.setOnClickListener(handler);
		// The help icon is rebuilt as a mask image in the caller's colour on every call.
		helpButton.setImageBitmap(Utility.createMaskImage(R.drawable.icn_help, color));
	}
	public void hideHelpButton()
	{
		if(helpButton==null) initContent();
		helpButton.setVisibility(GONE);
	}
}
