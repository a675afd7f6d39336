/*
 * Drives the garage screen: it reads a car ID and an action type from the launch parameters, loads
 * the data the first page needs, then moves between the car list, the create-car page, the car
 * info page and the service page. It is the delegate for all four pages and turns their requests
 * into asynchronous GarageDataManager calls. Each backend call blocks the user interface first and
 * unblocks it on success, while errors go to the module delegate. prepare and showFirstPage both
 * read the carID and type stored by setParameters, so that call must come first.
 */
package dk.dortenix.autoapps.DisplayElement.Module.GarageModule;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.DataManager.GarageData.GarageDataManager;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.AnimationType;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GarageModule extends BaseModule implements GarageCarListPage.Delegate,GarageCarInfoPage.Delegate,GarageServiceInfoPage.Delegate 
{
	/**
	 * Chooses which first page the module opens; it is set from the "type" parameter.
	 */
	private enum ActionType
	{
		Default,
		CreateCar,
		UpdateService
	}
	
	// input parameters
	private Integer carID;
	private ActionType type = ActionType.Default;
	
	private final GarageCarListPage carListPage = new GarageCarListPage();
	/**
	 * Two instances of one page class that differ only in the constructor flag: createCarPage
	 * serves createCar and addCar, and carInfoPage serves showCar and updateCar.
	 */
	private final GarageCarInfoPage createCarPage = new GarageCarInfoPage(true);
	private final GarageCarInfoPage carInfoPage = new GarageCarInfoPage(false);
	private final GarageServiceInfoPage serviceInfoPage = new GarageServiceInfoPage();
	private final GarageDataManager dataManager = new GarageDataManager();

	@Override
	public void setParameters(HashMap<String, String> parameters) 
	{
		super.setParameters(parameters);
		if(parameters==null)
		{
			this.carID = null;
			this.type = ActionType.Default;
		}
		else
		{
			// A missing car_id is null here, and parseInt throws on null as well as on non-numeric
			// text, so both cases leave carID null.
			String carIDValue = parameters.get("car_id");
			try
			{
				this.carID = Integer.parseInt(carIDValue);
			}
			catch(Exception e)
			{
				this.carID = null;
			}
			
			String typeValue = parameters.get("type");
			// An absent or unrecognised type leaves the previous value of type untouched, and
			// "update_info" maps to UpdateService.
			if(typeValue!=null)
			{
				if(typeValue.equals("update_info")) type = ActionType.UpdateService;
				else if(typeValue.equals("create_car")) type = ActionType.CreateCar;
			}
		}
	}
	
	@Override
	public void prepare(final DisplayElement.PrepareHandler handler) 
	{
		// Delegates are wired before any data is requested, so callbacks from whichever page is
		// shown first reach this module.
		carListPage.delegate = this;
		carListPage.setInfoAction(new Runnable() 
		{
			@Override
			public void run() 
			{
				createCar();
			}
		});
		createCarPage.delegate = this;
		carInfoPage.delegate = this;
		serviceInfoPage.delegate = this;
		
		// Creating a car needs no preloaded data, so preparation completes at once.
		if(type==ActionType.CreateCar) handler.prepareCompleted(DisplayElement.DisplayType.Default);
		// Only UpdateService shows the service page, so any other type loads the car list even
		// with a car ID.
		else if(carID==null || type!=ActionType.UpdateService)
		{
			dataManager.getCarList(new BaseDataManager.InfoRequestHandler<ArrayList<CarInfo>>() 
			{
				@Override
				public void handleResponse(ArrayList<CarInfo> response) 
				{
					carListPage.setCarList(response);
					handler.prepareCompleted(DisplayElement.DisplayType.Default);
				}
				
				@Override
				public void handleError(Exception error) 
				{
					handler.prepareFailed(error);
				}
			});
		}
		else
		{
			// UpdateService with a car ID: only that car is fetched and handed to the service page
			// before the module reports ready.
			dataManager.getCar(carID, new BaseDataManager.InfoRequestHandler<CarInfo>() 
			{
				@Override
				public void handleResponse(CarInfo response) 
				{
					serviceInfoPage.setCarInfo(response);
					handler.prepareCompleted(DisplayElement.DisplayType.Default);
				}
				
				@Override
				public void handleError(Exception error) 
				{
					handler.prepareFailed(error);
				}
			});
		}
	}

	@Override
	protected void showFirstPage() 
	{
		switch(type)
		{
		// Without a car ID, UpdateService falls through into Default and shows the car list, which
		// matches prepare having loaded the list in that case.
		case UpdateService:
			if(carID!=null) 
			{
				showPage(serviceInfoPage);
				break;
			}
		case Default:
			showPage(carListPage);
			break;
			
		case CreateCar:
			createCar();
			break;
		}
	}
	
	@Override
	public void optionButtonAction() {createCar();}
	
	
	//================================================================
	// Car Info Page Delegate ========================================
	//================================================================
	@Override
	public void searchCar(String number) 
	{
		// Only null is rejected here; an empty string is still passed to the search.
		if(number==null) delegate.showError(new ApplicationException("Enter car plate number"));
		else 
		{
			delegate.blockUserInterface();
			dataManager.searchCar(number,new BaseDataManager.InfoRequestHandler<CarInfo>() 
			{
				@Override
				public void handleResponse(CarInfo response) 
				{
					delegate.unblockUserInterface();
					hideKeyboard();
					// The search result fills the create page, which is already on screen.
					createCarPage.setCarInfoState(response);
				}
				
				@Override
				public void handleError(Exception error) 
				{
					delegate.showError(error);
				}
			});
		}
	}
	
	//================================================================
	// Car List Page Delegate ========================================
	//================================================================
	@Override
	public void createCar() 
	{
		// The create page is reset to its search state on every call, so a result from an earlier
		// search does not reappear.
		createCarPage.setSearchCarState();
		showPage(createCarPage,AnimationType.AppearFromRight);
	}
	
	@Override
	public void addCar(CarInfo info) 
	{
		// checkInfo returns null when the data passes; any other value is wrapped in an
		// ApplicationException and shown, and nothing is sent to the server.
		Integer carInfoError = info.checkInfo();
		if(carInfoError!=null) delegate.showError(new ApplicationException(carInfoError));
		else
		{
			delegate.blockUserInterface();
			dataManager.addCar(info, new BaseDataManager.InfoRequestHandler<CarInfo>() 
			{
				@Override
				public void handleResponse(CarInfo carInfo) 
				{
					// If the create page sits above another page, the module goes back and reloads
					// the list so the new car appears, and the UI stays blocked until that reload
					// ends. If it is the only page, as when the module opened with CreateCar, the
					// whole element closes.
					if(pageContainer.hasSeveralPages())
					{
						returnToPreviousPage();
						dataManager.getCarList(new BaseDataManager.InfoRequestHandler<ArrayList<CarInfo>>() 
						{
							@Override
							public void handleResponse(ArrayList<CarInfo> response) 
							{
								carListPage.setCarList(response);
								delegate.unblockUserInterface();
							}
							
							@Override
							public void handleError(Exception error) 
							{
								delegate.showError(error);
							}
						});
					}
					else
					{
						delegate.unblockUserInterface();
						closeDisplayElement();
					}
				}
				
				@Override
				public void handleError(Exception error) 
				{
					delegate.showError(error);
				}
			});
		}
	}

	@Override
	public void showCar(CarInfo carInfo) 
	{
		delegate.blockUserInterface();
		// The car is fetched again by id rather than taken from the list entry, so the info page
		// shows the server's current data.
		dataManager.getCar(carInfo.id, new BaseDataManager.InfoRequestHandler<CarInfo>() 
		{
			@Override
			public void handleResponse(CarInfo response) 
			{
				delegate.unblockUserInterface();
				carInfoPage.setCarInfoState(response);
				showPage(carInfoPage,AnimationType.AppearFromRight);
			}
			
			@Override
			public void handleError(Exception error) 
			{
				delegate.showError(error);
			}
		});
	}

	@Override
	public void deleteCar(final CarInfo carInfo) 
	{
		delegate.blockUserInterface();
		dataManager.deleteCar(carInfo,new BaseDataManager.EmptyRequestHandler() 
		{
			@Override
			public void handleResponse() 
			{
				delegate.unblockUserInterface();
				// The entry leaves the list only after the server confirms, and the list is not
				// reloaded.
				carListPage.removeCar(carInfo);
			}
			
			@Override
			public void handleError(Exception error) 
			{
				delegate.showError(error);
			}
		});
	}

	//================================================================
	// Car Info Page Delegate ========================================
	//================================================================
	@Override
	public void updateCar(CarInfo info) 
	{
		Integer carInfoError = info.checkInfo();
		if(carInfoError!=null) delegate.showError(new ApplicationException(carInfoError));
		else
		{
			delegate.blockUserInterface();
			dataManager.updateCar(info, new BaseDataManager.EmptyRequestHandler() 
			{
				@Override
				public void handleResponse() 
				{
					delegate.unblockUserInterface();
					// Goes back to the previous page without reloading the car list.
					returnToPreviousPage();
				}
				
				@Override
				public void handleError(Exception error) 
				{
					delegate.showError(error);
				}
			});
		}
	}
	
	
	//================================================================
	// Service Info Page Delegate ====================================
	//================================================================
	@Override
	public void updateServiceInfo(CarInfo info) 
	{
		// Service updates use checkServiceInfo, a separate check from the one used for adding or
		// updating a car.
		Integer carInfoError = info.checkServiceInfo();
		if(carInfoError!=null) delegate.showError(new ApplicationException(carInfoError));
		else
		{
			delegate.blockUserInterface();
			dataManager.updateCarService(info, new BaseDataManager.EmptyRequestHandler() 
			{
				@Override
				public void handleResponse() 
				{
					delegate.unblockUserInterface();
					// The module stays on the service page, and a toast confirms the update.
					Utility.showToast(R.string.operation_complete);
				}
				
				@Override
				public void handleError(Exception error) 
				{
					delegate.showError(error);
				}
			});
		}
	}
	
	//================================================================
	// Information Response Delegate =================================
	//================================================================
	@Override
	public void showErrorMessage(int errorMessage) 
	{
		delegate.showError(new ApplicationException(errorMessage));
	}

	@Override
	public void showHelpMessage(int messageID) 
	{
		// The message ID is resolved to text through the shared application context.
		String message = Utility.context.getString(messageID);
		delegate.showMessage(message);
	}

	
}
