/*
 * Extends the string-keyed base service for bot user requests so that every read also fills in
 * room data and records who sent each request's last message. readByCriteria loads the rooms once
 * and applies them through a RoomFilter before tagging each request; readById only does the
 * tagging. countByCriteria opens its own connection from JConnectionManager and delegates to the
 * DAO, committing on success and rolling back on failure.
 */
package com.obroro.leucobotmodel.model.service;

import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.entity.JBotMessage;
import com.obroro.leucobotcommons.commons.entity.JBotUsersRequest;
import com.obroro.leucobotcommons.commons.enums.EMessageAuthor;
import com.obroro.leucobotmodel.model.JConnectionManager;
import com.obroro.leucobotmodel.model.JServiceLocator;
import com.obroro.leucobotmodel.model.base.ABaseServiceString;
import com.obroro.leucobotmodel.model.base.IBaseDAOString;
import com.obroro.leucobotmodel.model.criteria.ABotMessageCriteria;
import com.obroro.leucobotmodel.model.dao.JBotUsersRequestDAO;
import com.obroro.leucobotmodel.model.util.JCollectionsUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JBotUsersRequestService extends ABaseServiceString<JBotUsersRequest>{

	public JBotUsersRequestService(IBaseDAOString dao) {
		super(dao);
	}

	@Override
	public JBotUsersRequest readById(String id) throws Exception {
		JBotUsersRequest request = super.readById(id);
		indetifyWhoSentLastMessage(request);
		return request;
	}
	
	@Override
	public List<JBotUsersRequest> readByCriteria(Map<Long, Object> criteria, Long limit, Long offset) throws Exception {
		List<JBotUsersRequest> requestList = super.readByCriteria(criteria, limit, offset);
		List<JRoom> rooms = JServiceLocator.getGuestCenterService().getRooms();
		JCollectionsUtils.RoomFilter roomFilter = new JCollectionsUtils().new RoomFilter(rooms);
		requestList.stream().forEach(roomFilter::setRoomforBotUsersRequest);
		// Each request triggers its own message query, so a page of n requests costs n extra reads
		// through the message service.
		for (JBotUsersRequest request : requestList) {
			indetifyWhoSentLastMessage(request);
		}
		return requestList;
	}
	
	/**
	 * The connection is closed in finally whether the count succeeds or fails, and the exception
	 * is rethrown after rollback so callers still see it. The cast requires that this service was
	 * built with a JBotUsersRequestDAO.
	 */
	public Long countByCriteria(Map<Long, Object> criteria) throws Exception {
		Connection conn = JConnectionManager.getInstance().getConnection();
		
		Long amount = 0L;
		
		try {
			amount = ((JBotUsersRequestDAO)dao).countByCriteria(conn, criteria);
			conn.commit();
		}catch (Exception e) {
			conn.rollback();
			throw e;
		}finally {
			conn.close();
		}
		return amount;
	}
	
	/**
	 * Loads every message of the request with no limit and looks only at the last one, in the
	 * order the message service returns them. A message with a system user marks the USER author,
	 * and any other marks GUEST; with no messages the field is left unchanged.
	 */
	private void indetifyWhoSentLastMessage(JBotUsersRequest requestPending) throws Exception {
		Map<Long, Object> criteria = new HashMap<>();
		criteria.put(ABotMessageCriteria.BOT_USER_REQUEST_EQ, requestPending.getId());
		List<JBotMessage> listRequestMessages = JServiceLocator.getBotMessageService().readByCriteria(criteria, null, null);
		if (listRequestMessages != null && !listRequestMessages.isEmpty()) {
			if (listRequestMessages.get(listRequestMessages.size()-1).getSystemUser() != null) {
				requestPending.setTempWhoSentLastMessage(EMessageAuthor.USER.getValue());
			}else {
				requestPending.setTempWhoSentLastMessage(EMessageAuthor.GUEST.getValue());
			}
		}
	}

}
