/*
 * Stores and loads bot user requests in the bot_users_request table, together with their
 * cart_itens rows, through JDBC on a Connection the caller supplies. Reads share one wide joined
 * select that returns one row per cart item, and extract folds consecutive rows with the same
 * request id into one entity that holds its list of cart items. Filters arrive as a map of
 * criterion keys: applyCriteria builds the WHERE fragment, and bindCriteria must then fill its
 * placeholders in the same order on the same statement. Writes keep cart items in step with the
 * request: create inserts them after the request row, update deletes and reinserts them, and
 * delete removes them after the request. The class never commits or rolls back, so the caller's
 * connection settings decide the transaction.
 */
package com.obroro.leucobotmodel.model.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.entity.JAuthorization;
import com.obroro.leucobotcommons.commons.entity.JBotUser;
import com.obroro.leucobotcommons.commons.entity.JBotUsersRequest;
import com.obroro.leucobotcommons.commons.entity.JCartItens;
import com.obroro.leucobotcommons.commons.entity.JCartType;
import com.obroro.leucobotcommons.commons.entity.JCategory;
import com.obroro.leucobotcommons.commons.entity.JItem;
import com.obroro.leucobotcommons.commons.entity.JRequestService;
import com.obroro.leucobotcommons.commons.entity.JUser;
import com.obroro.leucobotcommons.commons.enums.EBotRole;
import com.obroro.leucobotmodel.model.JServiceLocator;
import com.obroro.leucobotmodel.model.base.IBaseDAOString;
import com.obroro.leucobotmodel.model.criteria.ABotUsersRequestCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JBotUsersRequestDAO implements IBaseDAOString<JBotUsersRequest>{
    /**
     * Yields one row per cart item, and a request with no items yields one row whose item columns
     * are null. Aliases such as bot_user_id, bot_user_email and item_quantity keep joined columns
     * apart from same-named columns in bur.* and cart_itens. The inner join on request_service
     * drops requests without a matching service. The _user join adds no columns but lets criteria
     * filter on _user.id.
     */
    private static final String BASE_SELECT_QUERY = "SELECT" +
        " bur.*" + ", bu.id bot_user_id" + ", bu.name" + ", bu.address" + ", bu.city" + ", bu.email bot_user_email" + ", bu.source" + ", bu.phone_number" + ", bu.photo_uri" + ", bu.cell_phone_number"
        + ", bu.gender" + ", bu.time_zone" + ", bu.culture" + ", bu.extras" + ", bu._group" + ", bu.authorization_fk"
        + ", rs.name request_service_name"
        + ", _a.email, _a.is_expirable, _a.expire, _a.role_fk, _a.room_number, _a.active" +
        ", ci.item_fk, ci.quantity, ci.is_borrow, ci.date_time cart_item_date, ci.system_user_fk cart_item_system_user" +
        ", i.name_portuguese item_name_portuguese, i.name_english item_name_english, i.category_fk, i.price, i.description_portuguese item_description_portuguese, i.description_english item_description_english"
        + ", i.quantity item_quantity, i.storable, i.lend, i.max_quantity" +
        ", c.cart_type_fk, c.name_portuguese category_name_portuguese, c.name_english category_name_english" +
        ", ct.description cart_type_description, ct.tax, ct.has_price FROM bot_users_request bur"
        + " JOIN request_service rs ON rs.id = bur.request_service_fk"
        + " LEFT JOIN bot_user bu ON bu.id = bur.bot_user_fk"
        + " LEFT JOIN _authorization _a ON _a.id = bu.authorization_fk"
        + " LEFT JOIN cart_itens ci ON ci.bot_users_request_fk = bur.id"
        + " LEFT JOIN item i ON i.id = ci.item_fk"
        + " LEFT JOIN category c ON c.id = i.category_fk"
        + " LEFT JOIN cart_type ct ON ct.id = c.cart_type_fk"
        + " LEFT JOIN _user ON _user.id = bur.system_user_fk";
    /**
     * The count joins only bot_user, _authorization and _user, with no cart_itens join, so each
     * request is counted once however many cart items it has.
     */
    private static final String BASE_SELECT_COUNT_QUERY = "SELECT COUNT(*) AS bot_users_request_amount FROM bot_users_request bur"
            + " LEFT JOIN bot_user bu ON bu.id = bur.bot_user_fk"
                + " LEFT JOIN _authorization _a ON _a.id = bu.authorization_fk"
                + " LEFT JOIN _user ON _user.id = bur.system_user_fk";

    @Override
    public void create(Connection conn, JBotUsersRequest entity) throws Exception {
        // The id bound first is a fresh random UUID, and RETURNING id, read through executeQuery,
        // hands the stored id back to the entity. system_user_fk is not part of this insert, so a
        // new request starts with no responsible system user whatever the entity holds.
        String sql = "INSERT INTO bot_users_request("
                + "id, bot_user_fk, distribution_list, message, request_service_fk, request_date, request_date_done"
                + ", note, status"
                + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            // i counts parameter positions, and every setter pre-increments it, so the null
            // branches still use up their slot and later values keep their positions.
            int i = 0;
            ps.setString(++i, UUID.randomUUID().toString());
            if(entity.getBotUser() != null){
                ps.setString(++i, entity.getBotUser().getId());
            }else{
                ps.setNull(++i, Types.VARCHAR);
            }

            if(entity.getDistributionList() != null){
                ps.setString(++i, entity.getDistributionList());
            }else{
                ps.setNull(++i, Types.VARCHAR);
            }
            ps.setString(++i, entity.getMessage());
            // The request service is required, because its id is read without a null check.
            ps.setLong(++i, entity.getRequestService().getId());
            ps.setLong(++i, entity.getRequestDate());
            ps.setLong(++i, entity.getRequestDateDone());
            if(entity.getNote() !=null){
                ps.setString(++i, entity.getNote());
            } else {
                ps.setNull(++i, Types.VARCHAR);
            }
            ps.setInt(++i, entity.getStatus());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // createCartItens below uses this id as the foreign key, so it must be set before
                // the cart items are inserted.
                entity.setId(rs.getString("id"));
            }
            rs.close();
        } finally {
            ps.close();
        }
        
        // Cart items are written only after the request row exists, and a null or empty list
        // inserts none.
        if(entity.getCartItens() != null && entity.getCartItens().size() > 0){
            createCartItens(conn, entity);
        }
    }
    

    @Override
    public List<JBotUsersRequest> readByCriteria(Connection conn, Map<Long, Object> criteria, Long limit, Long offset) throws Exception {
        // LIMIT and OFFSET apply to requests in a subquery, so each request keeps all of its cart
        // item rows on one page.
        String sql = BASE_SELECT_QUERY + " WHERE bur.id IN (SELECT bur.id FROM bot_users_request bur"
                + " LEFT JOIN bot_user bu ON bu.id = bur.bot_user_fk"
                + " LEFT JOIN _authorization _a ON _a.id = bu.authorization_fk"
                + " LEFT JOIN _user ON _user.id = bur.system_user_fk WHERE TRUE";
        // Filters go into the inner query only, and the outer query has no placeholders of its
        // own, so bindCriteria's positions match the inner clauses.
        sql += applyCriteria(criteria);
        // This ordering decides which requests fall on the page, and bur.id breaks ties between
        // equal request dates so the pages stay stable between calls.
        sql += " ORDER BY bur.request_date DESC, bur.id";
        if (limit != null) {
            // limit and offset are appended as numbers, and null leaves that side unbounded.
            // Example: limit 10 with offset 20 selects the 21st to 30th requests by date.
            sql += " LIMIT " + limit;
        }
        if (offset != null) {
            sql += " OFFSET " + offset;
        }
        sql += ")";
        // IN does not keep the subquery's order, so the outer query sorts again. The same key also
        // keeps all rows of one request next to each other, which extract needs in order to group
        // them.
        sql += " ORDER BY bur.request_date DESC, bur.id";
        PreparedStatement s = conn.prepareStatement(sql);
        try {
            bindCriteria(s, criteria);
            ResultSet rs = s.executeQuery();
            List<JBotUsersRequest> entityList = new ArrayList<>();
            // entity holds the request being filled from earlier rows. extract returns it, or a
            // new request when the id changes, and adds each new request to entityList.
            JBotUsersRequest entity = null;
            while (rs.next()) {
                entity = extract(rs, entity, entityList);
            }
            rs.close();
            return entityList;
        } finally {
            s.close();
        }
    }

    @Override
    public JBotUsersRequest readById(Connection conn, String id) throws Exception {
        // Without ORDER BY every row still belongs to the one id, so extract builds a single
        // request. The result is null when no row matches.
        String sql = BASE_SELECT_QUERY + " WHERE bur.id = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        int i = 0;
        ps.setString(++i, id);
        ResultSet rs = ps.executeQuery();
        List<JBotUsersRequest> entityList = new ArrayList<>();
        JBotUsersRequest entity = null;
        while (rs.next()) {
            entity = extract(rs, entity, entityList);
        }
        rs.close();
        ps.close();
        return entity;
    }
    
    public Long countByCriteria(Connection conn, Map<Long, Object> criteria) throws Exception {
        // Uses the same criteria fragment and binding order as readByCriteria but without limit or
        // offset, so it gives the total behind the paged list.
        String sql = BASE_SELECT_COUNT_QUERY + " WHERE TRUE";
        sql += applyCriteria(criteria);
        PreparedStatement s = conn.prepareStatement(sql);
        bindCriteria(s, criteria);
        ResultSet rs = s.executeQuery();
        Long count = 0l;
        // COUNT(*) returns a single row, and count stays 0 if none is read.
        while (rs.next()) {
            count = rs.getLong("bot_users_request_amount");
        }
        rs.close();
        s.close();
        return count;
    }

    @Override
    public void update(Connection conn, JBotUsersRequest entity) throws Exception {
        // Unlike create, update also writes system_user_fk, so the responsible system user is set
        // or cleared here, and a null system user stores NULL.
        String sql = "UPDATE bot_users_request SET "
                + "bot_user_fk = ?, distribution_list = ?, message = ?, request_service_fk = ?, request_date = ?, request_date_done = ?, note = ?, status = ?, system_user_fk = ?"
                + " WHERE id = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        int i = 0;
        
        if(entity.getBotUser() != null){
            ps.setString(++i, entity.getBotUser().getId());
        }else{
            ps.setNull(++i, Types.VARCHAR);
        }
         
        if(entity.getDistributionList() != null){
            ps.setString(++i, entity.getDistributionList());
        }else{
            ps.setNull(++i, Types.VARCHAR);
        }
        ps.setString(++i, entity.getMessage());
        ps.setLong(++i, entity.getRequestService().getId());
        ps.setLong(++i, entity.getRequestDate());
        ps.setLong(++i, entity.getRequestDateDone());
        if(entity.getNote() !=null){
            ps.setString(++i, entity.getNote());
        }else{
            ps.setNull(++i, Types.VARCHAR);
        }
        ps.setInt(++i, entity.getStatus());
        if(entity.getSystemUser() != null){
            ps.setLong(++i, entity.getSystemUser().getId());
        }else{
            ps.setNull(++i, Types.BIGINT);
        }
        ps.setString(++i, entity.getId());
        ps.execute();
        ps.close();
        
        // Cart items are replaced as a whole: every existing row for this request is deleted and
        // the entity's current list is inserted again. A null or empty list therefore leaves the
        // request with no items.
        deleteCartItens(conn, entity.getId());
        if(entity.getCartItens() != null && entity.getCartItens().size() > 0){
            createCartItens(conn, entity);
        }
    }

    @Override
    public void delete(Connection conn, String id) throws Exception {
        String sql = "DELETE FROM bot_users_request WHERE id = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        int i = 0;
        ps.setString(++i, id);
        ps.execute();
        ps.close();
        
        // Cart items are removed after the request row, keyed by the same id.
        deleteCartItens(conn, id);
    }

    /**
     * Builds the comma-separated ? list for an IN clause. Example: 3 gives "?, ?, ?". Zero gives a
     * quoted empty string instead, so IN ('') stays valid SQL and binds nothing, which matches
     * bindCriteria binding no values for an empty array.
     */
    private static String placeholders(int count) {
        if (count == 0) {
            return "''";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    // Binds the text values of the criteria in the order applyCriteria places them
    private static int bindCriteria(PreparedStatement ps, Map<Long, Object> criteria) throws Exception {
        // Returns how many placeholders were filled. Only these six criteria use placeholders;
        // applyCriteria writes every other criterion into the SQL as a literal. A new placeholder
        // criterion needs the same relative position in both methods, or values land on the wrong
        // columns.
        int i = 0;
        if (criteria != null) {
            if (criteria.containsKey(ABotUsersRequestCriteria.EMAIL_EQ)) {
                ps.setString(++i, (String) criteria.get(ABotUsersRequestCriteria.EMAIL_EQ));
            }
            if (criteria.containsKey(ABotUsersRequestCriteria.EMAIL_NEQ)) {
                ps.setString(++i, (String) criteria.get(ABotUsersRequestCriteria.EMAIL_NEQ));
            }
            if (criteria.containsKey(ABotUsersRequestCriteria.ROOM_NUMBER_IN)) {
                // Binds one value per element, matching the count that placeholders wrote, so an
                // empty array binds none.
                for (String roomNumber : (String[]) criteria.get(ABotUsersRequestCriteria.ROOM_NUMBER_IN)) {
                    ps.setString(++i, roomNumber);
                }
            }
            if (criteria.containsKey(ABotUsersRequestCriteria.RESPONSIBLE_EQ)) {
                for (String responsibleId : (String[]) criteria.get(ABotUsersRequestCriteria.RESPONSIBLE_EQ)) {
                    // setObject with Types.OTHER sends the text without declaring it varchar,
                    // leaving the database to resolve it against the type of the compared id
                    // column.
                    ps.setObject(++i, responsibleId, Types.OTHER);
                }
            }
            if (criteria.containsKey(ABotUsersRequestCriteria.USER_ID_EQ)) {
                for (String userId : (String[]) criteria.get(ABotUsersRequestCriteria.USER_ID_EQ)) {
                    ps.setObject(++i, userId, Types.OTHER);
                }
            }
            if (criteria.containsKey(ABotUsersRequestCriteria.REQUESTER_EQ)) {
                String requester = (String) criteria.get(ABotUsersRequestCriteria.REQUESTER_EQ);
                // The surrounding % signs let the ILIKE clause match the text anywhere in the bot
                // user's name, ignoring case.
                ps.setString(++i, "%" + requester + "%");
            }
        }
        return i;
    }

    @Override
    public String applyCriteria(Map<Long, Object> criteria) {
        // Returns AND clauses that follow a WHERE TRUE, so a null or empty map yields "" and no
        // filtering. Lower bounds are inclusive and upper bounds exclusive. Example: DATE_TIME_GE
        // 100 with DATE_TIME_LE 200 keeps request_date from 100 through 199.
        String sql = "";
        if (criteria != null) {
            if(criteria.containsKey(ABotUsersRequestCriteria.DATE_DONE_GE)){
                Long dateTimeGE = (Long) criteria.get(ABotUsersRequestCriteria.DATE_DONE_GE);
                sql += " AND bur.request_date_done >= " + dateTimeGE;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.DATE_DONE_LE)){
                Long dateTimeLE = (Long) criteria.get(ABotUsersRequestCriteria.DATE_DONE_LE);
                sql += " AND bur.request_date_done < " + dateTimeLE;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.EMAIL_EQ)){
                // Matches the authorization's email, not the bot user's own email column.
                sql += " AND  _a.email = ?";
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.EMAIL_NEQ)){
                sql += " AND  _a.email != ?";
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.DATE_TIME_GE)){
                Long dateTimeGE = (Long) criteria.get(ABotUsersRequestCriteria.DATE_TIME_GE);
                sql += " AND bur.request_date >= " + dateTimeGE;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.DATE_TIME_LE)){
                Long dateTimeLE = (Long) criteria.get(ABotUsersRequestCriteria.DATE_TIME_LE);
                sql += " AND bur.request_date < " + dateTimeLE;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.ROOM_NUMBER_IN)){
                String[] roomNumber = (String[]) criteria.get(ABotUsersRequestCriteria.ROOM_NUMBER_IN);
                sql += " AND _a.room_number in (" + placeholders(roomNumber.length) + ") ";
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.RESPONSIBLE_EQ)){
                String[] responsibleId = (String[]) criteria.get(ABotUsersRequestCriteria.RESPONSIBLE_EQ);
                // An empty responsible list becomes IN (NULL), which no row satisfies, so the
                // query returns nothing. The room and user lists take placeholders' quoted empty
                // string instead.
                sql += " AND _user.id IN (" + (responsibleId.length == 0 ? "NULL" : placeholders(responsibleId.length)) + ") ";
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.USER_ID_EQ)){
                String[] usersId = (String[]) criteria.get(ABotUsersRequestCriteria.USER_ID_EQ);
                sql += " AND bu.id IN (" + placeholders(usersId.length) + ") ";
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.REQUESTER_EQ)){
                sql += " AND bu.name ILIKE ?";
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.REQUEST_SERVICE_IN)){
                Long[] requestService = (Long[]) criteria.get(ABotUsersRequestCriteria.REQUEST_SERVICE_IN);
                // An empty service array adds no clause and filters nothing, whereas an empty room
                // or user list still adds an IN clause.
                if (requestService.length > 0) {
                    sql += " AND bur.request_service_fk in ( ";
                    // Service ids are written as literals. Example: {3, 7} yields
                    // "request_service_fk in ( 3, 7) ".
                    for (int i = 0; i < requestService.length; i++) {
                        sql += requestService[i];
                        if (i < requestService.length - 1) {
                            sql += ", ";
                        }
                    }
                    sql += ") ";
                }
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.REQUEST_SERVICE_EQ)){
                Long requestService = (Long) criteria.get(ABotUsersRequestCriteria.REQUEST_SERVICE_EQ);
                sql += " AND bur.request_service_fk = " + requestService;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.REQUEST_SERVICE_NE)){
                Long requestService = (Long) criteria.get(ABotUsersRequestCriteria.REQUEST_SERVICE_NE);
                sql += " AND bur.request_service_fk <> " + requestService;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.STATUS_EQ)){
                Integer status = (Integer) criteria.get(ABotUsersRequestCriteria.STATUS_EQ);
                sql += " AND bur.status = " + status;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.AUTHORIZATION_ACTIVE_EQ)){
                Boolean active = (Boolean) criteria.get(ABotUsersRequestCriteria.AUTHORIZATION_ACTIVE_EQ);
                sql += " AND _a.active = " + active;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.REQUEST_DURATION_LE)){
                Long durationTime = (Long) criteria.get(ABotUsersRequestCriteria.REQUEST_DURATION_LE);
                // BETWEEN 0 and the limit keeps only non-negative durations, so a request whose
                // done time is earlier than its request time is left out.
                sql += " AND request_date_done - request_date BETWEEN 0 AND " + durationTime;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.REQUEST_DURATION_GE)){
                Long durationTime = (Long) criteria.get(ABotUsersRequestCriteria.REQUEST_DURATION_GE);
                sql += " AND request_date_done - request_date >= " + durationTime;
            }
            if(criteria.containsKey(ABotUsersRequestCriteria.REQUEST_DURATION_BW)){
                Long[] durationTime = (Long[]) criteria.get(ABotUsersRequestCriteria.REQUEST_DURATION_BW);
                // Expects at least two elements and reads only the first two, as inclusive lower
                // and upper bounds.
                sql += " AND request_date_done - request_date BETWEEN " + durationTime[0] + " AND " + durationTime[1];
            }
        }
        return sql;
    }

    @Override
    public JBotUsersRequest extract(ResultSet rs) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Folds one result row into the list. When the row's id differs from the passed entity, it
     * builds a new request with its service, system user and bot user and appends it to
     * entityList; otherwise it reuses the passed entity. Either way, a row with an item adds one
     * cart item. Example: rows A+item1, A+item2, B with no item give A with two items and B with
     * none.
     */
    public JBotUsersRequest extract(ResultSet rs, JBotUsersRequest entity, List<JBotUsersRequest> entityList) throws Exception {
        String id = rs.getString("id");
        if(entity == null || !entity.getId().equals(id)){
            entity = new JBotUsersRequest();
            entity.setId(rs.getString("id"));
            entity.setDistributionList(rs.getString("distribution_list"));
            entity.setMessage(rs.getString("message"));
            entity.setRequestDate(rs.getLong("request_date"));
            entity.setRequestDateDone(rs.getLong("request_date_done"));
            entity.setNote(rs.getString("note"));
            entity.setStatus(rs.getInt("status"));

            // getLong returns 0 for SQL NULL, so the > 0 checks here and below tell a missing
            // foreign key from a present one. The system user is loaded through the user service,
            // one call per request that has one.
            Long systemUserFk = rs.getLong("system_user_fk");
            if (systemUserFk > 0) {
                entity.setSystemUser(JServiceLocator.getUserService().readById(systemUserFk));
            }

            if (rs.getLong("request_service_fk") > 0) {
                JRequestService requestService = new JRequestService();
                requestService.setId(rs.getLong("request_service_fk"));
                requestService.setName(rs.getString("request_service_name"));
                entity.setRequestService(requestService);
            }

            // bot_user_fk may be null because bot_user is left-joined. The bot user's own id comes
            // from the bot_user_id alias, because bur.* already supplies id.
            String userFk = rs.getString("bot_user_fk");
            if(userFk != null && !userFk.isEmpty()){
                JBotUser user = new JBotUser();
                Long authId = rs.getLong("authorization_fk");
                if (authId > 0) {
                    JAuthorization auth = new JAuthorization();
                    auth.setId(rs.getLong("authorization_fk"));
                    auth.setEmail(rs.getString("email"));
                    auth.setIsExpirable(rs.getBoolean("is_expirable"));
                    auth.setExpire(rs.getLong("expire"));
                    auth.setActive(rs.getBoolean("active"));

                    Long roleFk = rs.getLong("role_fk");
                    if (roleFk > 0) {
                        EBotRole role = EBotRole.valueOf(rs.getLong("role_fk"));
                        auth.setRole(role);
                    }

                    // A room is attached only for a non-empty room number, and it carries just
                    // that number.
                    String roomNumber = rs.getString("room_number");
                    if (roomNumber != null && !roomNumber.isEmpty()) {
                        JRoom room = new JRoom();
                        room.setNumber(roomNumber);
                        auth.setRoom(room);
                    }
                    user.setAuthorization(auth);
                }
                        
                user.setId(rs.getString("bot_user_id"));
                user.setName(rs.getString("name"));
                user.setAddress(rs.getString("address"));
                user.setCity(rs.getString("city"));
                user.setEmail(rs.getString("bot_user_email"));
                user.setSource(rs.getString("source"));
                user.setPhoneNumber(rs.getString("phone_number"));
                user.setPhotoUri(rs.getString("photo_uri"));
                user.setCellPhoneNumber(rs.getString("cell_phone_number"));
                user.setGender(rs.getString("gender"));
                user.setTimezone(rs.getString("time_zone"));
                user.setCulture(rs.getString("culture"));
                // extras is stored as JSON text and parsed into a JsonObject, and a null column
                // gives null extras.
                user.setExtras(new Gson().fromJson(rs.getString("extras"), JsonObject.class));
                user.setGroup(rs.getString("_group"));
                entity.setBotUser(user);
            }
            entityList.add(entity);
        }
        
        // Runs for every row, whether the entity is new or reused. A request without cart items
        // has null item columns from the left join, which read as 0, so nothing is added.
        Long itemFk = rs.getLong("item_fk");
        if (itemFk > 0) {
            JItem item = new JItem();
            item.setId(rs.getLong("item_fk"));
            item.setLend(rs.getBoolean("lend"));
            item.setPrice(rs.getDouble("price"));
            item.setStorable(rs.getBoolean("storable"));
            item.setQuantity(rs.getInt("item_quantity"));
            item.setMaxQuantity(rs.getInt("max_quantity"));
            item.setNameEnglish(rs.getString("item_name_english"));
            item.setNamePortuguese(rs.getString("item_name_portuguese"));
            item.setDescriptionEnglish(rs.getString("item_description_english"));
            item.setDescriptionPortuguese(rs.getString("item_description_portuguese"));

            if (rs.getLong("category_fk") > 0) {
                JCategory category = new JCategory();
                category.setId(rs.getLong("category_fk"));
                category.setNameEnglish(rs.getString("category_name_english"));
                category.setNamePortuguese(rs.getString("category_name_portuguese"));

                // A cart type is attached only when the item's category refers to one, and a
                // category only when the item has one.
                if (rs.getLong("cart_type_fk") > 0) {
                    JCartType cartType = new JCartType();
                    cartType.setId(rs.getLong("cart_type_fk"));
                    cartType.setDescription(rs.getString("cart_type_description"));
                    cartType.setTax(rs.getDouble("tax"));
                    cartType.setHasPrice(rs.getBoolean("has_price"));
                    category.setCartType(cartType);
                }

                item.setCategory(category);
            }

            JCartItens cartItens = new JCartItens();
            cartItens.setItem(item);
            cartItens.setQuantity(rs.getInt("quantity"));
            cartItens.setIsBorrow(rs.getBoolean("is_borrow"));
            cartItens.setDateTime(rs.getLong("cart_item_date"));

            if (rs.getLong("cart_item_system_user") > 0) {
                // Only the system user id is set here, unlike the request's system user, which is
                // loaded in full through the user service.
                cartItens.setSystemUserFk(new JUser(rs.getLong("cart_item_system_user")));
            }

            entity.getCartItens().add(cartItens);
        }
        
        return entity;
    }
    
    private void createCartItens(Connection conn, JBotUsersRequest entity) throws Exception{
        // One prepared statement serves every item: all six positions are rebound for each item,
        // and each insert runs separately. Every cart item must hold an item with an id, while
        // isBorrow, dateTime and the system user may be null and are stored as NULL.
        String sql = "INSERT INTO cart_itens(bot_users_request_fk, item_fk, quantity, is_borrow, date_time, system_user_fk)"
                + " VALUES (?, ?, ?, ?, ?, ?);";
        PreparedStatement ps = conn.prepareStatement(sql);
        for (JCartItens itens : entity.getCartItens()) {
            int i = 0;
            
            ps.setString(++i, entity.getId());
            ps.setLong(++i, itens.getItem().getId());
            ps.setInt(++i, itens.getQuantity());
            if(itens.getIsBorrow() != null){
                ps.setBoolean(++i, itens.getIsBorrow());
            }else{
                ps.setNull(++i, Types.BOOLEAN);
            }
            if(itens.getDateTime() != null){
                ps.setLong(++i, itens.getDateTime());
            }else{
                ps.setNull(++i, Types.BIGINT);
            }
            if(itens.getSystemUserFk() != null){
                ps.setLong(++i, itens.getSystemUserFk().getId());
            }else{
                ps.setNull(++i, Types.BIGINT);
            }
            ps.execute();
        }
        ps.close();
    }
    
    /**
     * Removes every cart item of the given request. update calls it before reinserting the items,
     * and delete calls it after removing the request row.
     */
    private void deleteCartItens(Connection conn, String id) throws Exception{
        String sql = "DELETE FROM cart_itens WHERE bot_users_request_fk = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        int i = 0;
        ps.setString(++i, id);
        ps.execute();		
        ps.close();
    }
}
