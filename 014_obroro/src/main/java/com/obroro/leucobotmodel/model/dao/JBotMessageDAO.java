/*
 * Reads and writes bot message rows over JDBC, and rebuilds each message together with its
 * request, the request's service, bot user, authorization and cart items (with item, category and
 * cart type), the system user with section and permissions, and the message's own bot user. Reads
 * run one wide joined query, and the three-argument extract folds each run of rows sharing a
 * message id into one entity, so the rows of a message must arrive next to each other. Filters go
 * through the private applyCriteria, which appends "?" placeholders and collects their values in
 * the same order for bindParams. The one-argument extract instead loads related objects through
 * separate service locator reads.
 */
package com.obroro.leucobotmodel.model.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.entity.JAuthorization;
import com.obroro.leucobotcommons.commons.entity.JBotMessage;
import com.obroro.leucobotcommons.commons.entity.JBotUser;
import com.obroro.leucobotcommons.commons.entity.JBotUsersRequest;
import com.obroro.leucobotcommons.commons.entity.JCartItens;
import com.obroro.leucobotcommons.commons.entity.JCartType;
import com.obroro.leucobotcommons.commons.entity.JCategory;
import com.obroro.leucobotcommons.commons.entity.JItem;
import com.obroro.leucobotcommons.commons.entity.JPermission;
import com.obroro.leucobotcommons.commons.entity.JRequestService;
import com.obroro.leucobotcommons.commons.entity.JSection;
import com.obroro.leucobotcommons.commons.entity.JUser;
import com.obroro.leucobotcommons.commons.enums.EBotRole;
import com.obroro.leucobotcommons.commons.enums.EPermission;
import com.obroro.leucobotmodel.model.JServiceLocator;
import com.obroro.leucobotmodel.model.base.IBaseDAOString;
import com.obroro.leucobotmodel.model.criteria.ABotMessageCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Message ids are strings, and create generates a random UUID for every new row.
 */
public class JBotMessageDAO implements IBaseDAOString<JBotMessage> {

	/**
	 * Each message comes back as several rows, one for every combination of its section's
	 * permissions and its request's cart items. bot_user and _authorization are each joined twice:
	 * bu and _a for the message's bot user, bu2 and _a2 for the request's bot user. The "2"
	 * aliases keep the column labels distinct, because extract reads every value by label.
	 * permission_rank is 1 on the rows of the section's first permission (and on every row when
	 * there is none), so each cart item comes exactly once among those rows.
	 */
	private static final String BASE_SELECT_QUERY = "SELECT bm.*, " +
			"bur.distribution_list, bur.message request_message, bur.request_service_fk, bur.request_date, bur.request_date_done, bur.note, bur.status, bur.bot_user_fk bot_user2_fk, " +
			"rs.name request_service_name, " +
			"u.section_fk, u.name user_name, u.login, u.password, u.active user_active, " +
			"s.name section_name, s.description section_description, s.permissions, " +
			"bu.id bot_user_id, bu.name bot_user_name, bu.address bot_user_address, bu.city bot_user_city, bu.email bot_user_email, bu.source bot_user_source, bu.phone_number bot_user_phone_number, bu.photo_uri bot_user_photo_uri, bu.cell_phone_number bot_user_cell_phone_number, bu.gender bot_user_gender, bu.time_zone bot_user_time_zone, bu.culture bot_user_culture, bu.extras bot_user_extras, bu._group bot_user_group, bu.authorization_fk bot_user_authorization_fk, " +
			"bu2.name bot_user2_name, bu2.address bot_user2_address, bu2.city bot_user2_city, bu2.email bot_user2_email, bu2.source bot_user2_source, bu2.phone_number bot_user2_phone_number, bu2.photo_uri bot_user2_photo_uri, bu2.cell_phone_number bot_user2_cell_phone_number, bu2.gender bot_user2_gender, bu2.time_zone bot_user2_time_zone, bu2.culture bot_user2_culture, bu2.extras bot_user2_extras, bu2._group bot_user2_group, bu2.authorization_fk bot_user2_authorization_fk, " +
			"_a2.email authorization2_email, _a2.is_expirable authorization2_is_expirable, _a2.expire authorization2_expire, _a2.role_fk authorization2_role_fk, _a2.room_number authorization2_room_number, _a2.active authorization2_active, " +
			"p.id permission_id, p.request_service_fk request_service2_fk, rs2.name request_service2_name, " +
			"DENSE_RANK() OVER (PARTITION BY bm.id ORDER BY p.id) permission_rank, " +
			"_a.email authorization_email, _a.is_expirable authorization_is_expirable, _a.expire authorization_expire, _a.role_fk authorization_role_fk, _a.room_number authorization_room_number, _a.active authorization_active, " +
			"ci.item_fk, ci.quantity, " +
			"i.name_portuguese item_name_portuguese, i.name_english item_name_english, i.category_fk, i.price, i.description_portuguese item_description_portuguese, i.description_english item_description_english, i.quantity item_quantity, " +
			"c.cart_type_fk, c.name_portuguese category_name_portuguese, c.name_english category_name_english, " +
			"ct.description cart_type_description, ct.tax, ct.has_price " +
			"FROM bot_message bm " +
			"JOIN bot_users_request bur ON bm.bot_users_request_fk = bur.id " +
			"JOIN request_service rs ON bur.request_service_fk = rs.id " +
			"LEFT JOIN _user u ON bm.system_user_fk = u.id " +
			"LEFT JOIN section s ON u.section_fk = s.id " +
			"LEFT JOIN bot_user bu ON bm.bot_user_fk = bu.id " +
			"LEFT JOIN bot_user bu2 ON bur.bot_user_fk = bu2.id " +
			"LEFT JOIN _authorization _a2 ON bu2.authorization_fk = _a2.id " +
			"LEFT JOIN permission p ON s.id = p.section_fk " +
			"LEFT JOIN request_service rs2 ON p.request_service_fk = rs2.id " +
			"LEFT JOIN _authorization _a ON bu.authorization_fk = _a.id " +
			"LEFT JOIN cart_itens ci ON bur.id = ci.bot_users_request_fk " +
			"LEFT JOIN item i ON ci.item_fk = i.id " +
			"LEFT JOIN category c ON i.category_fk = c.id " +
			"LEFT JOIN cart_type ct ON c.cart_type_fk = ct.id";
	/**
	 * Counts bot_message rows without any join, so each message counts once; the criteria appended
	 * to it refer only to bm columns, which this alias supplies.
	 */
	private static final String BASE_SELECT_COUNT_QUERY = "SELECT COUNT(*) AS bot_message_amount FROM bot_message bm";

	@Override
	public void create(Connection conn, JBotMessage entity) throws Exception {
		// RETURNING id makes the INSERT yield a result set, which is why executeQuery is used
		// below; the id read back is the UUID bound as the first parameter.
		String sql = "INSERT INTO bot_message(id, bot_users_request_fk, system_user_fk, bot_user_fk, date_time, message, message_type) values (?, ?, ?, ?, ?, ?, ?) RETURNING id";
		PreparedStatement ps = conn.prepareStatement(sql);

		// i is incremented before each set call, so parameters run 1 to 7 in the column order of
		// the INSERT; adding a column needs a set call at the matching position.
		int i = 0;
		ps.setString(++i, UUID.randomUUID().toString());

		// The request is required: a null request throws NullPointerException here, before
		// anything is inserted.
		ps.setString(++i, entity.getBotUsersRequest().getId());

		// A missing system user or bot user is written as SQL NULL, leaving that foreign key
		// empty.
		if (entity.getSystemUser() != null) {
			ps.setLong(++i, entity.getSystemUser().getId());
		}
		else {
			ps.setNull(++i, Types.BIGINT);
		}
		if (entity.getBotUser() != null) {
			ps.setString(++i, entity.getBotUser().getId());
		}
		else {
			ps.setNull(++i, Types.BIGINT);
		}
		ps.setLong(++i, entity.getDateTime());

		ps.setString(++i, entity.getMessage());

		ps.setInt(++i, entity.getMessageType());

		ResultSet rs = ps.executeQuery();
		// The entity's id is overwritten with the generated one, so any id it carried before is
		// ignored.
		if (rs.next()) {
			entity.setId(rs.getString("id"));
		}

		rs.close();
		ps.close();
	}

	@Override
	public List<JBotMessage> readByCriteria(Connection conn, Map<Long, Object> criteria, Long limit, Long offset)
			throws Exception {
		// params receives one value per "?" that applyCriteria appends, in the same order, and
		// bindParams binds them by position.
		List<Object> params = new ArrayList<>();
		// "1 = 1" lets every criterion be appended uniformly as " AND ...", including when
		// criteria is null or empty.
		// LIMIT and OFFSET page over messages in a subquery, so a message keeps all of its joined
		// rows on one page.
		String sql = BASE_SELECT_QUERY + " WHERE bm.id IN (SELECT bm.id FROM bot_message bm WHERE 1 = 1";
		sql += applyCriteria(criteria, params);

		sql += " ORDER BY bm.date_time ASC, bm.id ";
		// Limit and offset are appended as numbers, and null leaves the clause out; for example
		// limit 20 with offset 40 selects the 41st to 60th messages in date order, each with all
		// of its joined rows.
		if (limit != null) {
			sql += " LIMIT " + limit;
		}
		if (offset != null) {
			sql += " OFFSET " + offset;
		}
		// The outer ORDER BY repeats the inner one; since date_time is fixed per message, sorting
		// by date_time then id keeps all rows of one id adjacent, which extract relies on.
		sql += ") ORDER BY bm.date_time ASC, bm.id ";

		PreparedStatement s = conn.prepareStatement(sql);
		bindParams(s, params);
		ResultSet rs = s.executeQuery();

		List<JBotMessage> entityList = new ArrayList<>();
		// entity holds the message being assembled; each extract call returns it, or a new message
		// once the id changes.
		JBotMessage entity = null;
		while (rs.next()) {
			entity = extract(rs, entity, entityList);
		}

		rs.close();
		s.close();

		return entityList;
	}

	@Override
	public JBotMessage readById(Connection conn, String id) throws Exception {
		// Every row shares the one id, so extract builds at most one entity from all of them.
		String sql = BASE_SELECT_QUERY + "   WHERE bm.id = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		int i = 0;
		ps.setString(++i, id);
		ResultSet rs = ps.executeQuery();

		List<JBotMessage> entityList = new ArrayList<>();
		JBotMessage entity = null;
		while (rs.next()) {
			entity = extract(rs, entity, entityList);
		}

		rs.close();
		ps.close();

		// Null when no message has this id, because no row reaches extract.
		return entity;
	}

	public Long countByCriteria(Connection conn, Map<Long, Object> criteria) throws Exception {
		List<Object> params = new ArrayList<>();
		// Limit and offset are not applied, so this gives the total number of matching messages,
		// for example to work out the number of pages.
		String sql = BASE_SELECT_COUNT_QUERY + "   WHERE 1 = 1";
		sql += applyCriteria(criteria, params);

		PreparedStatement s = conn.prepareStatement(sql);
		bindParams(s, params);
		ResultSet rs = s.executeQuery();
		// COUNT(*) returns one row, so the loop runs once; 0 remains only if no row comes back.
		Long count = 0L;
		while (rs.next()) {
			count = rs.getLong("bot_message_amount");
		}

		rs.close();
		s.close();

		return count;
	}

	@Override
	public void update(Connection conn, JBotMessage entity) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void delete(Connection conn, String id) throws Exception {
		// A delete for an id with no row affects nothing and raises no error.
		String sql = "DELETE FROM bot_message WHERE id = ?";
		PreparedStatement ps = conn.prepareStatement(sql);

		int i = 0;
		ps.setString(++i, id);

		ps.execute();
		ps.close();
	}

	@Override
	public String applyCriteria(Map<Long, Object> criteria) {
		String sql = "";
		if (criteria != null) {
			if (criteria.containsKey(ABotMessageCriteria.BOT_USER_REQUEST_EQ)) {
				String request = (String) criteria.get(ABotMessageCriteria.BOT_USER_REQUEST_EQ);
				// single quotes are doubled so the value stays inside the SQL literal
				sql += " AND bm.bot_users_request_fk = '" + String.valueOf(request).replace("'", "''") + "'";
			}
			// A present but empty array adds no clause, so it does not filter at all rather than
			// matching no message.
			if (criteria.containsKey(ABotMessageCriteria.BOT_USER_REQUEST_IN)) {
				String[] request = (String[]) criteria.get(ABotMessageCriteria.BOT_USER_REQUEST_IN);
				if (request.length > 0) {
					sql += " AND bm.bot_users_request_fk in  ( '";
					// For ["a", "b"] the loop produces " AND bm.bot_users_request_fk in  ( 'a',
					// 'b') ".
					for (int i = 0; i < request.length; i++) {
						sql += String.valueOf(request[i]).replace("'", "''");
						if (i < request.length - 1) {
							sql += "', '";
						}
					}
					sql += "') ";
				}
			}

			if (criteria.containsKey(ABotMessageCriteria.DATE_TIME_GE)) {
				Long dateTime = (Long) criteria.get(ABotMessageCriteria.DATE_TIME_GE);
				// The Long is appended as decimal text, without quotes.
				sql += " AND bm.date_time >= " + dateTime;
			}
			if (criteria.containsKey(ABotMessageCriteria.DATE_TIME_LE)) {
				Long dateTime = (Long) criteria.get(ABotMessageCriteria.DATE_TIME_LE);
				sql += " AND bm.date_time < " + dateTime;
			}
		}
		return sql;
	}

	/**
	 * Each clause appends its "?" and adds its value to params at once, so positions stay in step.
	 * For example BOT_USER_REQUEST_EQ "r1" with DATE_TIME_GE 1000 gives " AND
	 * bm.bot_users_request_fk = ? AND bm.date_time >= ?" and params ["r1", 1000L]. A map value of
	 * another type than the cast expects throws ClassCastException.
	 */
	private String applyCriteria(Map<Long, Object> criteria, List<Object> params) {
		String sql = "";
		if (criteria != null) {
			if (criteria.containsKey(ABotMessageCriteria.BOT_USER_REQUEST_EQ)) {
				String request = (String) criteria.get(ABotMessageCriteria.BOT_USER_REQUEST_EQ);
				sql += " AND bm.bot_users_request_fk = ?";
				params.add(String.valueOf(request));
			}
			if (criteria.containsKey(ABotMessageCriteria.BOT_USER_REQUEST_IN)) {
				String[] request = (String[]) criteria.get(ABotMessageCriteria.BOT_USER_REQUEST_IN);
				// An empty array adds neither a clause nor a parameter, so it leaves the result
				// unfiltered.
				if (request.length > 0) {
					sql += " AND bm.bot_users_request_fk in  ( ";
					for (int i = 0; i < request.length; i++) {
						sql += "?";
						params.add(String.valueOf(request[i]));
						if (i < request.length - 1) {
							sql += ", ";
						}
					}
					sql += ") ";
				}
			}

			if (criteria.containsKey(ABotMessageCriteria.DATE_TIME_GE)) {
				Long dateTime = (Long) criteria.get(ABotMessageCriteria.DATE_TIME_GE);
				sql += " AND bm.date_time >= ?";
				params.add(dateTime);
			}
			if (criteria.containsKey(ABotMessageCriteria.DATE_TIME_LE)) {
				Long dateTime = (Long) criteria.get(ABotMessageCriteria.DATE_TIME_LE);
				sql += " AND bm.date_time < ?";
				params.add(dateTime);
			}
		}
		return sql;
	}

	/**
	 * The setter is chosen by the runtime type of each value: Long binds as a long, null as a
	 * BIGINT null, and anything else is cast to String, so other types throw ClassCastException.
	 * JDBC positions start at 1, so the first value goes to index 1.
	 */
	private void bindParams(PreparedStatement ps, List<Object> params) throws Exception {
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			if (value instanceof Long) {
				ps.setLong(i + 1, (Long) value);
			}
			else if (value == null) {
				ps.setNull(i + 1, Types.BIGINT);
			}
			else {
				ps.setString(i + 1, (String) value);
			}
		}
	}

	@Override
	public JBotMessage extract(ResultSet rs) throws Exception {
		JBotMessage entity = new JBotMessage();
		entity.setId(rs.getString("id"));
		entity.setDateTime(rs.getLong("date_time"));
		entity.setMessage(rs.getString("message"));
		entity.setMessageType(rs.getInt("message_type"));

		String requestFk = rs.getString("bot_users_request_fk");
		// The foreign key is passed on unchecked, null included.
		entity.setBotUsersRequest(JServiceLocator.getBotUsersRequestService().readById(requestFk));

		// getLong returns 0 for SQL NULL, so the check above 0 treats a null column as no system
		// user.
		Long systemUserFk = rs.getLong("system_user_fk");
		if (systemUserFk > 0) {
			entity.setSystemUser(JServiceLocator.getUserService().readById(systemUserFk));
		}

		String botUserFk = rs.getString("bot_user_fk");
		if (botUserFk != null && !botUserFk.isEmpty()) {
			entity.setBotUser(JServiceLocator.getBotUserService().readById(botUserFk));
		}

		return entity;
	}

	/**
	 * Called once per row, in order, with the value returned by the previous call; a new message
	 * is added to entityList when the id differs from the previous row's, and otherwise the row
	 * adds to the current message. For example rows with ids A, A, B give two messages, and the
	 * second A row only adds cart items or permissions to A.
	 */
	public JBotMessage extract(ResultSet rs, JBotMessage entity, List<JBotMessage> entityList) throws Exception {
		// a new message starts whenever the joined rows switch to another id
		String id = rs.getString("id");
		// Only the previous message is compared, so if rows of one id were split by another id,
		// that message would be added to the list twice.
		if (entity == null || !entity.getId().equals(id)) {
			entity = new JBotMessage();
			entity.setId(rs.getString("id"));
			entity.setDateTime(rs.getLong("date_time"));
			entity.setMessage(rs.getString("message"));
			entity.setMessageType(rs.getInt("message_type"));

			entityList.add(entity);
		}

		String requestFk = rs.getString("bot_users_request_fk");
		if (requestFk != null && !requestFk.isEmpty()) {
			// Every joined row of the message carries the same request, so it is built once and
			// the cart items of all rows gather on it.
			JBotUsersRequest request = entity.getBotUsersRequest();
			if (request == null) {
				request = new JBotUsersRequest();
				entity.setBotUsersRequest(request);
			}
			// The request's plain fields are written again on every row; the rows of one message
			// carry equal values, so the result does not change.
			request.setId(rs.getString("bot_users_request_fk"));
			request.setDistributionList(rs.getString("distribution_list"));
			request.setMessage(rs.getString("request_message"));
			request.setRequestDate(rs.getLong("request_date"));
			request.setRequestDateDone(rs.getLong("request_date_done"));
			request.setNote(rs.getString("note"));
			request.setStatus(rs.getInt("status"));

			// The inner join on request_service normally supplies this key; 0, which getLong also
			// returns for SQL NULL, means no service object is built.
			if (rs.getLong("request_service_fk") > 0) {
				JRequestService requestService = new JRequestService();
				request.setRequestService(requestService);
				requestService.setId(rs.getLong("request_service_fk"));
				requestService.setName(rs.getString("request_service_name"));
			}

			String userFk = rs.getString("bot_user2_fk");
			if (userFk != null && !userFk.isEmpty()) {
				// A new bot user object is built on each row and replaces the one before, since
				// every row of the message carries the same request user.
				JBotUser botUser = new JBotUser();
				request.setBotUser(botUser);

				Long authId = rs.getLong("bot_user2_authorization_fk");
				if (authId > 0) {
					JAuthorization auth = new JAuthorization();
					botUser.setAuthorization(auth);
					auth.setId(rs.getLong("bot_user2_authorization_fk"));
					auth.setEmail(rs.getString("authorization2_email"));
					auth.setIsExpirable(rs.getBoolean("authorization2_is_expirable"));
					auth.setExpire(rs.getLong("authorization2_expire"));
					auth.setActive(rs.getBoolean("authorization2_active"));

					Long roleFk = rs.getLong("authorization2_role_fk");
					if (roleFk > 0) {
						EBotRole role = EBotRole.valueOf(Long.valueOf(rs.getLong("authorization2_role_fk")));
						auth.setRole(role);
					}

					String roomNumber = rs.getString("authorization2_room_number");
					if (roomNumber != null && !roomNumber.isEmpty()) {
						JRoom room = new JRoom();
						auth.setRoom(room);
						room.setNumber(roomNumber);
					}
				}

				botUser.setId(rs.getString("bot_user2_fk"));
				botUser.setName(rs.getString("bot_user2_name"));
				botUser.setAddress(rs.getString("bot_user2_address"));
				botUser.setCity(rs.getString("bot_user2_city"));
				botUser.setEmail(rs.getString("bot_user2_email"));
				botUser.setSource(rs.getString("bot_user2_source"));
				botUser.setPhoneNumber(rs.getString("bot_user2_phone_number"));
				botUser.setPhotoUri(rs.getString("bot_user2_photo_uri"));
				botUser.setCellPhoneNumber(rs.getString("bot_user2_cell_phone_number"));
				botUser.setGender(rs.getString("bot_user2_gender"));
				botUser.setTimezone(rs.getString("bot_user2_time_zone"));
				botUser.setCulture(rs.getString("bot_user2_culture"));
				// Gson parses the extras column as a JSON object, and a null column gives null
				// extras.
				botUser.setExtras(new Gson().fromJson(rs.getString("bot_user2_extras"), JsonObject.class));
				botUser.setGroup(rs.getString("bot_user2_group"));

				// The cart item block is inside the request-user branch, so cart items are read
				// only when the request has a bot user. Each cart item repeats once per permission,
				// so it is added only from the rows of the first one (permission_rank 1).
				Long itemFk = rs.getLong("item_fk");
				// For example a section with permissions 7 and 9 and a request with 3 cart items
				// gives 6 rows; only the 3 rows of permission 7 have rank 1, so each item is added
				// once.
				if (itemFk > 0 && rs.getLong("permission_rank") == 1) {
					JCartItens cartItens = new JCartItens();
					JItem item = new JItem();
					cartItens.setItem(item);
					// The cart item is appended to the request's existing list, so items collect
					// across rows instead of replacing each other.
					request.getCartItens().add(cartItens);

					cartItens.setQuantity(rs.getInt("quantity"));

					item.setId(rs.getLong("item_fk"));
					item.setPrice(rs.getDouble("price"));
					item.setQuantity(rs.getInt("item_quantity"));
					item.setNameEnglish(rs.getString("item_name_english"));
					item.setNamePortuguese(rs.getString("item_name_portuguese"));
					item.setDescriptionEnglish(rs.getString("item_description_english"));
					item.setDescriptionPortuguese(rs.getString("item_description_portuguese"));

					if (rs.getLong("category_fk") > 0) {
						JCategory category = new JCategory();
						item.setCategory(category);
						category.setId(rs.getLong("category_fk"));
						category.setNameEnglish(rs.getString("category_name_english"));
						category.setNamePortuguese(rs.getString("category_name_portuguese"));

						// A category without a cart type key keeps a null cart type.
						if (rs.getLong("cart_type_fk") > 0) {
							JCartType cartType = new JCartType();
							category.setCartType(cartType);
							cartType.setId(rs.getLong("cart_type_fk"));
							cartType.setDescription(rs.getString("cart_type_description"));
							cartType.setTax(rs.getDouble("tax"));
							cartType.setHasPrice(rs.getBoolean("has_price"));
						}
					}
				}
			}
		}

		// getLong gives 0 for a NULL key, so a message with no system user skips all of this
		// block.
		Long systemUserFk = rs.getLong("system_user_fk");
		if (systemUserFk > 0) {
			// Every joined row of the message carries the same system user and section, so they are
			// built once and the permissions of all rows gather on the section.
			JUser user = entity.getSystemUser();
			if (user == null) {
				user = new JUser();
				entity.setSystemUser(user);
			}
			// The user's plain fields are rewritten on every row, with the same values each time.
			user.setId(rs.getLong("system_user_fk"));
			user.setName(rs.getString("user_name"));
			user.setLogin(rs.getString("login"));
			user.setPassword(rs.getString("password"));
			user.setActive(rs.getBoolean("user_active"));

			Long sectionFk = rs.getLong("section_fk");
			if (sectionFk > 0) {
				JSection section = user.getSection();
				if (section == null) {
					section = new JSection();
					user.setSection(section);
				}
				user.getSection().setId(sectionFk);
				user.getSection().setDescription(rs.getString("section_description"));
				user.getSection().setName(rs.getString("section_name"));

				// The permissions column is parsed by Gson as a JSON list of EPermission values
				// and set as the permission menu, separately from the permission rows collected
				// below.
				String permissions = rs.getString("permissions");
				if (permissions != null) {
					user.getSection().setPermissionMenu(
							new Gson().fromJson(permissions, new TypeToken<List<EPermission>>() {
							}.getType()));
				}

				// permission_id comes from the LEFT JOIN on the section. 0 means the section has
				// no permission rows. Each permission repeats once per cart item, so one already
				// read is skipped.
				Long permissionId = rs.getLong("permission_id");
				// In the 6-row example above the permission ids arrive as 7, 7, 7, 9, 9, 9; the
				// first 7 and the first 9 are added and the other four rows are skipped by the
				// noneMatch check.
				if (permissionId > 0 && user.getSection().getPermissions().stream()
						.noneMatch(read -> permissionId.equals(read.getId()))) {
					JPermission permission = new JPermission();
					// Each permission refers back to the section that holds it in its list.
					permission.setSection(user.getSection());
					user.getSection().getPermissions().add(permission);

					permission.setId(rs.getLong("permission_id"));

					Long requestServiceId = rs.getLong("request_service2_fk");
					if (requestServiceId > 0) {
						JRequestService requestService = new JRequestService();
						permission.setRequestService(requestService);
						requestService.setId(rs.getLong("request_service2_fk"));
						requestService.setName(rs.getString("request_service2_name"));
					}
				}
			}

		}

		// The message's own bot user is rebuilt and replaced on every row, like the request's bot
		// user above.
		String botUserFk = rs.getString("bot_user_fk");
		if (botUserFk != null && !botUserFk.isEmpty()) {
			JBotUser botUser = new JBotUser();
			entity.setBotUser(botUser);

			Long authId = rs.getLong("bot_user_authorization_fk");
			if (authId > 0) {
				JAuthorization auth = new JAuthorization();
				botUser.setAuthorization(auth);
				auth.setId(rs.getLong("bot_user_authorization_fk"));
				auth.setEmail(rs.getString("authorization_email"));
				auth.setIsExpirable(rs.getBoolean("authorization_is_expirable"));
				auth.setExpire(rs.getLong("authorization_expire"));
				auth.setActive(rs.getBoolean("authorization_active"));

				Long roleFk = rs.getLong("authorization_role_fk");
				if (roleFk > 0) {
					EBotRole role = EBotRole.valueOf(Long.valueOf(rs.getLong("authorization_role_fk")));
					auth.setRole(role);
				}

				String roomNumber = rs.getString("authorization_room_number");
				if (roomNumber != null && !roomNumber.isEmpty()) {
					JRoom room = new JRoom();
					auth.setRoom(room);
					room.setNumber(roomNumber);
				}
			}

			// bot_user_id comes from the joined bot_user row, which the join matches on the same
			// value as bot_user_fk.
			botUser.setId(rs.getString("bot_user_id"));
			botUser.setName(rs.getString("bot_user_name"));
			botUser.setAddress(rs.getString("bot_user_address"));
			botUser.setCity(rs.getString("bot_user_city"));
			botUser.setEmail(rs.getString("bot_user_email"));
			botUser.setSource(rs.getString("bot_user_source"));
			botUser.setPhoneNumber(rs.getString("bot_user_phone_number"));
			botUser.setPhotoUri(rs.getString("bot_user_photo_uri"));
			botUser.setCellPhoneNumber(rs.getString("bot_user_cell_phone_number"));
			botUser.setGender(rs.getString("bot_user_gender"));
			botUser.setTimezone(rs.getString("bot_user_time_zone"));
			botUser.setCulture(rs.getString("bot_user_culture"));
			botUser.setExtras(new Gson().fromJson(rs.getString("bot_user_extras"), JsonObject.class));
			botUser.setGroup(rs.getString("bot_user_group"));
		}

		// The caller must pass this return value back as entity on the next row so that same-id
		// rows keep adding to this message.
		return entity;
	}

}
