/*
 * Turns broker commands into reads and writes on a KepMan instance, translating between configured
 * variable names and their Ind tags. Each delivery first runs postInit, which rebuilds a KepSub
 * per configured sub and a fresh KepMan from the sender configuration. handleDelivery then picks
 * the KepSub whose id equals the message source and sorts each data-table entry into a read or a
 * write. It sends all writes in one setValues call, then all reads in one getValues call, and logs
 * read results under their configured names.
 */
package com.telbetix.kokos.kepware.sender;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.telbetix.iotspi.kepman.KepMan;
import com.telbetix.iotspi.kepman.KepVar;
import com.telbetix.kokos.sdk.events.model.TelbetixCommand;
import com.telbetix.kokos.sdk.events.model.Sub;
import com.telbetix.kokos.sdk.events.sender.KokosSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KepwareSender extends KokosSender{

	Logger logger = LoggerFactory.getLogger(KepwareSender.class);

	private KepMan iManager = null;

	/**
	 * Set to true by postInit when EvtFromIotDevices is "1"; no shown code resets it to false.
	 */
	private boolean evtFromIotDevices = false;

	/**
	 * Keyed by sub id, which handleDelivery matches against the message source; replaced on every
	 * postInit call.
	 */
	private HashMap<String,KepSub> subsById =null;

	private boolean iGrouped = false;

	public KepwareSender(String senderId) {
		super(senderId);
	}

	/* This function is called each time an event arrives on the message broker. */
	/** {@inheritDoc} */
	@Override
	public void handleDelivery(TelbetixCommand message,String consumerTag,Envelope envelope,AMQP.BasicProperties properties) {

		// Runs the full configuration on every message, so subsById and iManager are rebuilt
		// before the lookup below.
		postInit();

		String subId = message.getSource();

		Set<String> commands = message.getDataTable().keySet();

		String varName = null;
		String varValue= null;
		System.out.println("Arrivata richiesta da K10: "+ subId);
		KepSub sub = subsById.get(subId);
		if (null!=sub) {
			ArrayList<String> vValReadList = new ArrayList<>();
			HashMap<String,String> valuesToWrite = new HashMap<>();
			Iterator<String> it = commands.iterator();
			while(it.hasNext()) {
				varName = it.next();
				varValue = (String) message.getDataTable().get(varName);
				// The literal value *READ asks for a read, and any other non-null value is
				// written. Example: with the row Name C_ALARM, Ind IO01, the entry C_ALARM=*READ
				// queues IO01 for reading, while C_ALARM=1 queues IO01 with value 1 for writing.
				if ("*READ".equals(varValue)) {

					try {
						// Names missing from this sub's configuration are logged and skipped, so
						// the remaining entries are still processed.
						String indTag = sub.getInd(varName);
						if (null!=indTag) {
							vValReadList.add(indTag);
						}else {
							logger.error("*Error:  Nome non valido");
						}
					} catch (Exception e) {
						logger.error("*Error: " + e.getMessage().toString());
						e.printStackTrace();

					}

				}
				else if (null==varValue) {
					logger.error("*Error:  Valore nullo per " + varName);
				}
				else {


					try {

						String indTag = sub.getInd(varName);
						if (null!=indTag) {
							valuesToWrite.put(indTag,varValue);
						}else {
							logger.error("*Error:  Nome non valido");
						}

					} catch (Exception e) {
						logger.error("*Error: " + e.getMessage().toString());
						e.printStackTrace();
					}

				}



			}
			//Branch scrittura
			if (valuesToWrite.size()>0) {
				try {
					// A failed write is only logged; the read branch below still runs.
					iManager.setValues(valuesToWrite);
				} catch (Exception e) {
					logger.error("*Error: " + e.getMessage());
					e.printStackTrace();

				}
			}
			//Branch LEttura
			if (vValReadList.size() > 0) {
				Hashtable<String,KepVar> vReadResHash = null;
				try {
					vReadResHash = iManager.getValues(vValReadList);
				} catch (Exception e) {
					logger.error("*Error: " + e.getMessage());
					e.printStackTrace();
				}
				if (vReadResHash != null) {
					for(String key : vReadResHash.keySet()) {
						KepVar readVar = vReadResHash.get(key);
						// KepVar names carry the Ind tag, so getName turns IO01 back into C_ALARM;
						// tags absent from the sub configuration are logged as unknown keys.
						String vVarName = sub.getName(readVar.getNome());
						if (null!=vVarName && vVarName.length()>0) {
							logger.info(vVarName + readVar.getValore() );
						}else {
							logger.error("*Error: Errore: chiave dopo lettura sconosciuta: " + readVar.getNome());
						}
					}
				}
			}
		}else {
			logger.error("*Error: Errore sub non trovata: " + subId);
		}


	}





	/**
	 * Post init.
	 * 	    [{"Name": "C_BALTID_01", "Type": "10", "Ind": "TOTDAY"},
		    {"Name": "C_ALARM", "Type": "30", "Ind": "IO01"}]
	 * @return true, if successful
	 */
	public boolean postInit(){
		// Stays false unless KepMan.init reports success; any exception thrown inside the try is
		// logged and also leaves it false.
		boolean vReturnValue = false; //Check to see if the postInit was OK.
		//Grab all the information we need for the Sender config
		Map<String, String> config = this.getSenderConfiguration().getSenderCfg();


		try {

			// Replaced before parsing starts, so after a failure the map holds only the subs added
			// before the exception.
			subsById = new HashMap<String,KepSub>();

			if(config !=null && !config.isEmpty()){

				//checking value of evtFromIotDevices parameter in userConfig
				if ( (config.get("EvtFromIotDevices") != null) && (config.get("EvtFromIotDevices").equals("1")) ){
					logger.info("postInit: found evtFromIotDevices");
					evtFromIotDevices = true;
				}
				//checking value of Grouped parameter in userConfig
				String value = config.get("Grouped");
				if (value !=null && "1".equals(value) ) {
					iGrouped = true;
				}
				
			}else {

		
				String value = config.get("Grouped");
				if ( "1".equals(value) ) {
					iGrouped = true;
				}
				
			}

			iManager = new KepMan();

			List<Sub> subList = this.getSenderConfiguration().getSubs();
			logger.info("Sub da aggiungere: " + subList.size());

			for (Sub vSub : subList){
				ArrayList<HashMap<String,String>> subConf = vSub.getSubCfg();

				KepSub ks = new KepSub();

				ks.setConf(subConf);

				subsById.put(vSub.getId(), ks);					

				logger.info("Aggiunta sub: " + vSub.getId() );
			}

			// KepMan receives its own HashMap copy of the sender configuration.
			if (iManager.init(new HashMap<>(config))){
				vReturnValue = true;
			}
		}catch(Exception e) {
			logger.info("Error postInit: "+e.getMessage());
			e.printStackTrace();
		}


		return vReturnValue;
	}

	
	
}
