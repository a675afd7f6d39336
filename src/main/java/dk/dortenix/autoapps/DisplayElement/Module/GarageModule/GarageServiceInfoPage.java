/*
 * Shows one car's summary above its editable service values and passes the edited car to its
 * delegate when Save is pressed. setCarInfo must be called before saving. The edited values are
 * written into that same CarInfo object before it goes to the delegate.
 */
package dk.dortenix.autoapps.DisplayElement.Module.GarageModule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class GarageServiceInfoPage extends ModulePage
{
	public interface Delegate
	{
		void updateServiceInfo(CarInfo carInfo);
	}
	public Delegate delegate;
	
	private GarageCarElementView carInfoView;
	private GarageServiceInfoView serviceInfo;
	private CarInfo info;

	public GarageServiceInfoPage()
	{
		super(R.layout.garage_service_info);
		
		// Both child views are inflated into this container in order: the car summary first, then
		// the service fields.
		ViewGroup infoContainer = (ViewGroup)findViewById(R.id.info_container);
		
		LayoutInflater inflater = LayoutInflater.from(Utility.context);
		
		// button save
		Button saveButton = (Button)findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				updateServiceInfo();
			}
		});
		
		// car info
		carInfoView = (GarageCarElementView)inflater.inflate(R.layout.garage_car_element, infoContainer, false);
		// The summary reuses the list's car element, but swiping is turned off and its own service
		// section is hidden, since the editable fields below replace it.
		carInfoView.disableSwipe();
		infoContainer.addView(carInfoView);
		carInfoView.findViewById(R.id.service_info_container).setVisibility(View.GONE);
		
		serviceInfo = (GarageServiceInfoView)inflater.inflate(R.layout.garage_service_parameters, infoContainer, false);
		// This call works straight after inflation only because hideHelpButton looks up its child
		// views on demand.
		serviceInfo.hideHelpButton();
		infoContainer.addView(serviceInfo);
		
		// The view's date popup is added to the page itself rather than to the info container.
		addView(serviceInfo.timePopup);
	}

	/***************************************************************************************************
	 * Compulsory overrides ****************************************************************************
	 **************************************************************************************************/
	@Override
	public String getName() {return "Garage Car Update Service Info";}
	@Override
	public Integer getTitleID() {return R.string.garage_service_info_title;}
	
	/***************************************************************
	 * Car info ****************************************************
	 ***************************************************************/
	public void setCarInfo(CarInfo info)
	{
		// This same object is later edited in place and sent on save.
		this.info = info;
		carInfoView.setCarInfo(info);
		serviceInfo.setCarInfo(info);
	}

	
	/***************************************************************************************************
	 * Private functions *******************************************************************************
	 **************************************************************************************************/
	//================================================================
	// Interaction with backend ======================================
	//================================================================
	private void updateServiceInfo()
	{
		// Save does nothing until both a delegate and a car have been set.
		if(delegate!=null)
		{
			if(info!=null)
			{
				serviceInfo.updateCarInfoWithService(info);
				delegate.updateServiceInfo(info);
			}
		}
	}

}
