/*
 * Provides one shared instance that builds the barcode, status and device detection emitters once,
 * so every caller of a getter receives the same emitter objects.
 */
package com.belnozo.model.sds;

import com.belnozo.model.data.events.AladdinEventEmitter;
import com.belnozo.model.data.events.BarcodeEventEmitter;
import com.belnozo.model.data.events.DeviceDetectionEventEmitter;
import com.belnozo.model.data.events.StatusEventEmitter;

/**
 * Holds all Aladdin*EventEmitter classes
 * The class is Singleton
 */
public class EventEmitterFactory {

	/** Singleton instance */
	private static EventEmitterFactory emitterFactory;

	/**
	 * Factory method to get Singleton instance
	 */
	public static synchronized EventEmitterFactory getInstance() {
		// The method is synchronized, so concurrent first calls cannot create two instances and
		// two sets of emitters.
		if(emitterFactory == null) {
			emitterFactory = new EventEmitterFactory();
		}
		
		return emitterFactory;
	}
	
	/**
	 * All three emitters are created here, so the getters never return null.
	 */
	private EventEmitterFactory() {
		aladdinBarcodeEmitter = new BarcodeEventEmitter();
		aladdinStatusEmitter = new StatusEventEmitter();
		aladdinDeviceDetectionEmitter = new DeviceDetectionEventEmitter();
	}
	
	/**
	 * No setters exist; these references stay fixed.
	 */
	private AladdinEventEmitter aladdinBarcodeEmitter;
	private AladdinEventEmitter aladdinStatusEmitter;
	private AladdinEventEmitter aladdinDeviceDetectionEmitter;

	public AladdinEventEmitter getAladdinBarcodeEmitter() {
		return aladdinBarcodeEmitter;
	}
	
	public AladdinEventEmitter getAladdinStatusEmitter() {
		return aladdinStatusEmitter;
	}
	
	public AladdinEventEmitter getAladdinDeviceDetectionEmitter() {
		return aladdinDeviceDetectionEmitter;
	}

}
