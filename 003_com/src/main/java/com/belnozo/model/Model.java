/*
 * Holds one process-wide Model that owns the shared CommonData and references to the application's
 * Swing pages, which other code sets and reads through plain accessors. getInstance creates the
 * instance lazily under the class lock. The firmware upgrade page works differently: it is created
 * on demand from the home page's main frame and opened with the detected device list. The caller
 * then waits until the page is initialized, and the page's own close event clears it, so
 * isFwuPageOpened tells whether one is live.
 */
package com.belnozo.model;

import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.data.CommonData;
import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.DeviceDetectionPage;
import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.belnozo.view.jxbrowser.swing.SDSServicePage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class Model {

	private final static String CLASS_NAME = Model.class.getSimpleName();
	private static Model model;

	private HomePage homePage = null;
	private CommonData commonData;
	private volatile FirmwareUpgradePage firmwareUpgradePage = null;
	 
	private DeviceDetectionPage deviceDetectionPage = null;
	private SDSServicePage sdsServicePage = null;
	
	private Model(){
		commonData = new CommonData();
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each create a Model and its
	 * CommonData.
	 */
	public synchronized static Model getInstance() {
		if(model==null)
			model = new Model();
		return model;
	}

	
	public CommonData getCommonData() {
		
		return commonData;
	}

	public HomePage getHomePage() {
		return homePage;
	}

	public void setHomePage(HomePage homePage) {
		this.homePage = homePage;
	}
	
	/**
	 * setHomePage must be called first, because the page is built from homePage.mJFrameMain. This
	 * synchronized method can block for about ten seconds during initialization, and other callers
	 * wait on the same lock.
	 */
	public synchronized FirmwareUpgradePage getFirmwareUpgradePage()
	{
		FirmwareUpgradePage page = this.firmwareUpgradePage;
		if(page==null)
		{
			page = new FirmwareUpgradePage(homePage.mJFrameMain);
			this.firmwareUpgradePage = page;
			//Add property change announcer
			if(page.getPropertyChangeListeners(FirmwareUpgradePage.FIRMWARE_UPGRADE_PAGE_CLOSED).length<=0)//avoid multi listeners
			{
				page.addPropertyChangeListener(FirmwareUpgradePage.FIRMWARE_UPGRADE_PAGE_CLOSED,  new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
						// After a completed update or a changed connection, device search restarts
						// with a null argument. In every case the field is then cleared, so the
						// next call builds a fresh page.
						if (Model.this.firmwareUpgradePage.mCompletedUpdate || Model.this.firmwareUpgradePage.mConncetionChanged) {
							Model.this.homePage.getDeviceConnectionDetectAndMonitor().startDeviceSearchWorker(null);
						}
						setFirmwareUpgradePage(null);
						}
					});
			}
			
			page.openPage(true,DeviceConnectionDetectAndMonitor.detectedDevIdList);
			
			//wait up to 10 seconds for the page to be initialized
			long startTime = System.currentTimeMillis();
			// Polls every 200 ms. After 10000 ms the page is returned even if isIsInitialized is
			// still false.
			while ((!page.isIsInitialized() && (System.currentTimeMillis() - startTime) < 10000))
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException ex)
				{
					Log.error(CLASS_NAME,ex.getMessage());
					Thread.currentThread().interrupt();
					break;
				}
			}	
		}
		return page;
	}

	public void setFirmwareUpgradePage(FirmwareUpgradePage firmwareUpgradePage) {
		this.firmwareUpgradePage = firmwareUpgradePage;
	}
	
	public boolean isFwuPageOpened()
	{
		if(this.firmwareUpgradePage==null)
			return false;
		return true;
	}

	public DeviceDetectionPage getDeviceDetectionPage() {
		return deviceDetectionPage;
	}

	public void setDeviceDetectionPage(DeviceDetectionPage deviceDetectionPage) {
		
		this.deviceDetectionPage = deviceDetectionPage;
	}
	
	public SDSServicePage getSdsServicePage() {
		return sdsServicePage;
	}

	public void setSmsServicePage(SDSServicePage sdsServicePage) {
		this.sdsServicePage = sdsServicePage;
	}
}
