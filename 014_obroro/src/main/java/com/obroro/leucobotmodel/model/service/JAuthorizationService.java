/*
 * Extends the long-keyed base service for authorizations so that reads attach room data taken from
 * the guest center service. Ids are generated as random UUID strings with a fixed domain suffix
 * appended.
 */
package com.obroro.leucobotmodel.model.service;

import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.entity.JAuthorization;
import com.obroro.leucobotmodel.model.JServiceLocator;
import com.obroro.leucobotmodel.model.base.ABaseServiceLong;
import com.obroro.leucobotmodel.model.base.IBaseDAOLong;
import com.obroro.leucobotmodel.model.service.base.IBaseAuthorizationService;
import com.obroro.leucobotmodel.model.util.JCollectionsUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JAuthorizationService extends ABaseServiceLong<JAuthorization> implements IBaseAuthorizationService{

	public JAuthorizationService(IBaseDAOLong dao) {
		super(dao);
	}

	@Override
	public List<JAuthorization> readByCriteria(Map<Long, Object> criteria, Long limit, Long offset) throws Exception {
		List<JAuthorization> list = super.readByCriteria(criteria, limit, offset);
		// Rooms are fetched once per call, and the filter shares them across every authorization
		// in the list instead of making one lookup per entry.
		List<JRoom> rooms = JServiceLocator.getGuestCenterService().getRooms();
		JCollectionsUtils.RoomFilter roomFilter = new JCollectionsUtils().new RoomFilter(rooms);
		list.stream().forEach(roomFilter::setRoomforAuthorization);
		return list;
	}
	
	@Override
	public JAuthorization readById(Long id) throws Exception {
		JAuthorization auth = super.readById(id);
		// Only the stored room's number is used: the room is replaced by whatever the guest center
		// service returns for that number.
		if(auth.getRoom() != null) {
			JRoom room = JServiceLocator.getGuestCenterService().getRoomByNumber(auth.getRoom().getNumber());
			auth.setRoom(room);
		}
		return auth;
	}

	@Override
	public String generateId() throws Exception {
		return UUID.randomUUID().toString() + "@chatbot.example";
	}

}
