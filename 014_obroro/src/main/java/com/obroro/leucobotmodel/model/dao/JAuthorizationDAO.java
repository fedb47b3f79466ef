/*
 * Stores authorization records in the _authorization table over a JDBC Connection that the caller
 * supplies and keeps open, and reads them back together with their bot users. create and update
 * bind the same seven columns in the same order and put defaults in place of null flags.
 * readByCriteria and readById run BASE_SELECT_QUERY, whose join yields one row per bot user, and
 * pass rows in id order to the three-argument extract, which folds them into authorizations.
 * applyCriteria turns criteria map entries into AND clauses appended after WHERE TRUE, and
 * readByCriteria also reuses it for its paging subquery.
 */
package com.obroro.leucobotmodel.model.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.entity.JAuthorization;
import com.obroro.leucobotcommons.commons.entity.JBotUser;
import com.obroro.leucobotcommons.commons.enums.EBotRole;
import com.obroro.leucobotmodel.model.JServiceLocator;
import com.obroro.leucobotmodel.model.base.IBaseDAOLong;
import com.obroro.leucobotmodel.model.criteria.AAuthorizationCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JAuthorizationDAO implements IBaseDAOLong<JAuthorization> {

    /**
     * Bot user columns get aliases (bot_user_id, bot_user_email) because _a.* already brings in id
     * and email. The LEFT JOIN keeps an authorization that has no bot user as a single row whose
     * bot user columns are null.
     */
    private final static String BASE_SELECT_QUERY = "SELECT _a.*, "
            + "bu.id bot_user_id, bu.name, bu.address, bu.city, bu.email bot_user_email, bu.source, bu.phone_number, bu.photo_uri, bu.cell_phone_number, bu.gender, bu.time_zone, bu.culture, bu.extras, bu._group, bu.authorization_fk "
            + "FROM _authorization _a LEFT JOIN bot_user bu ON bu.authorization_fk = _a.id";

    @Override
    public void create(Connection conn, JAuthorization entity) throws Exception {
        // RETURNING id makes the INSERT yield a result set, which is why it runs through
        // executeQuery, and the generated key is then written back into the entity.
        String sql = "INSERT INTO _authorization(email, is_expirable, expire, role_fk, room_number, active, user_fk) VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING id;";

        PreparedStatement ps = conn.prepareStatement(sql);

        // Each ++i yields indices 1 to 7, following the column list, so a new column needs its set
        // call placed at the matching position.
        int i = 0;

        ps.setString(++i, entity.getEmail());

        // A null isExpirable is stored as false, while a null active further down is stored as
        // true.
        if (entity.getIsExpirable() != null) {
            ps.setBoolean(++i, entity.getIsExpirable());

        } else {
            ps.setBoolean(++i, Boolean.FALSE);

        }

        if (entity.getExpire() != null) {
            ps.setLong(++i, entity.getExpire());

        } else {
            ps.setNull(++i, Types.BIGINT);

        }

        // The role is required: a null role throws NullPointerException here before anything is
        // written.
        ps.setLong(++i, entity.getRole().getId());

        // The room is stored by its number string only, and a null room binds SQL NULL.
        if (entity.getRoom() != null) {
            ps.setString(++i, entity.getRoom().getNumber());
        } else {
            ps.setNull(++i, Types.BIGINT);
        }

        if (entity.getActive() != null) {
            ps.setBoolean(++i, entity.getActive());
        } else {
            ps.setBoolean(++i, Boolean.TRUE);
        }

        if (entity.getUser() != null) {
            ps.setLong(++i, entity.getUser().getId());
        } else {
            ps.setNull(++i, Types.BIGINT);
        }

        ResultSet rs = ps.executeQuery();

        // If no row comes back, the entity keeps whatever id it already had.
        if (rs.next()) {
            entity.setId(rs.getLong("id"));
        }

        rs.close();
        ps.close();
    }

    @Override
    public List<JAuthorization> readByCriteria(Connection conn, Map<Long, Object> criteria, Long limit, Long offset) throws Exception {
        String sql = BASE_SELECT_QUERY + " WHERE TRUE";

        sql += applyCriteria(criteria);

        // LIMIT and OFFSET page over authorizations in a subquery, so an authorization keeps all
        // of its bot users and is never split across pages.
        String page = "";

        if (limit != null) {
            page += " LIMIT " + limit;
        }

        if (offset != null) {
            page += " OFFSET " + offset;
        }

        if (!page.isEmpty()) {
            sql += " AND _a.id IN (SELECT _a.id FROM _authorization _a WHERE TRUE" + applyCriteria(criteria) + " ORDER BY _a.id ASC" + page + ")";
        }

        // Sorting by id is required because extract merges only consecutive rows that share an id;
        // unsorted rows would yield the same authorization more than once.
        sql += " ORDER BY _a.id ASC";

        Statement s = conn.createStatement();

        ResultSet rs = s.executeQuery(sql);

        List<JAuthorization> entityList = new ArrayList<>();
        JAuthorization entity = null;

        // entity carries the authorization built so far across iterations, so later rows with its
        // id only add bot users to it.
        while (rs.next()) {
            entity = extract(rs, entity, entityList);
        }

        rs.close();
        s.close();

        return entityList;
    }

    @Override
    public JAuthorization readById(Connection conn, Long id) throws Exception {
        String sql = BASE_SELECT_QUERY + " WHERE _a.id = ?";

        PreparedStatement ps = conn.prepareStatement(sql);

        int i = 0;
        ps.setLong(++i, id);

        ResultSet rs = ps.executeQuery();

        List<JAuthorization> entityList = new ArrayList<>();
        JAuthorization entity = null;

        while (rs.next()) {
            entity = extract(rs, entity, entityList);
        }

        rs.close();
        ps.close();

        return entity;
    }

    @Override
    public void update(Connection conn, JAuthorization entity) throws Exception {
        String sql = "UPDATE _authorization "
                + "SET email = ?, "
                + "is_expirable = ?, "
                + "expire = ?, "
                + "role_fk = ?, "
                + "room_number = ?, "
                + "active = ?, "
                + "user_fk = ? "
                + "WHERE id = ?";

        PreparedStatement ps = conn.prepareStatement(sql);

        int i = 0;

        ps.setString(++i, entity.getEmail());

        if (entity.getIsExpirable() != null) {
            ps.setBoolean(++i, entity.getIsExpirable());

        } else {
            ps.setBoolean(++i, false);

        }

        if (entity.getExpire() != null) {
            ps.setLong(++i, entity.getExpire());

        } else {
            ps.setNull(++i, Types.BIGINT);

        }

        ps.setLong(++i, entity.getRole().getId());

        if (entity.getRoom() != null) {
            ps.setString(++i, entity.getRoom().getNumber());
        } else {
            ps.setNull(++i, Types.BIGINT);
        }

        if (entity.getActive() != null) {
            ps.setBoolean(++i, entity.getActive());
        } else {
            ps.setBoolean(++i, Boolean.TRUE);
        }

        if (entity.getUser() != null) {
            ps.setLong(++i, entity.getUser().getId());
        } else {
            ps.setNull(++i, Types.BIGINT);
        }

        // The id is bound last, as the eighth parameter, to fill the WHERE clause.
        ps.setLong(++i, entity.getId());

        ps.execute();

        ps.close();
    }

    @Override
    public void delete(Connection conn, Long id) throws Exception {
        String sql = "DELETE FROM _authorization WHERE id = ?";

        PreparedStatement ps = conn.prepareStatement(sql);

        int i = 0;

        ps.setLong(++i, id);

        ps.execute();

        ps.close();
    }

    @Override
    public String applyCriteria(Map<Long, Object> criteria) {
        String sql = "";

        if (criteria != null) {
            if (criteria.containsKey(AAuthorizationCriteria.ID_NE)) {
                Long id = (Long) criteria.get(AAuthorizationCriteria.ID_NE);

                sql += " AND _a.id != '" + id + "'";
            }

            if (criteria.containsKey(AAuthorizationCriteria.BOT_USER_ID_EQ)) {
                String user = (String) criteria.get(AAuthorizationCriteria.BOT_USER_ID_EQ);

                sql += " AND _a.bot_user_fk = '" + escape(user) + "'";
            }

            if (criteria.containsKey(AAuthorizationCriteria.EMAIL_EQ)) {
                String email = (String) criteria.get(AAuthorizationCriteria.EMAIL_EQ);

                sql += " AND _a.email = '" + escape(email) + "'";
            }

            if (criteria.containsKey(AAuthorizationCriteria.EXPIRE_GE)) {
                Long expire = (Long) criteria.get(AAuthorizationCriteria.EXPIRE_GE);

                sql += " AND _a.expire >= '" + expire + "'";
            }

            if (criteria.containsKey(AAuthorizationCriteria.EXPIRE_LE)) {
                Long expire = (Long) criteria.get(AAuthorizationCriteria.EXPIRE_LE);

                sql += " AND _a.expire <= '" + expire + "'";
            }

            if (criteria.containsKey(AAuthorizationCriteria.ROOM_NUMBER_EQ)) {
                String roomNumber = (String) criteria.get(AAuthorizationCriteria.ROOM_NUMBER_EQ);

                sql += " AND _a.room_number = '" + escape(roomNumber) + "'";
            }

            if (criteria.containsKey(AAuthorizationCriteria.ACTIVE_EQ)) {
                Boolean active = (Boolean) criteria.get(AAuthorizationCriteria.ACTIVE_EQ);

                // The Boolean is written unquoted, so true becomes " AND _a.active = true".
                sql += " AND _a.active = " + active;
            }

        }

        return sql;
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public JAuthorization extract(ResultSet rs) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // Rows come one per joined bot user; consecutive rows with the same id are merged into one authorization.
    public JAuthorization extract(ResultSet rs, JAuthorization entity, List<JAuthorization> entityList) throws Exception {
        // getLong returns 0 for SQL NULL, so expire, user_fk and role_fk read as 0 when absent.
        // That is why the checks below use > 0, and why a null expire ends up as 0 rather than
        // null.
        Long id = rs.getLong("id");

        // A new authorization is added to entityList as soon as its first row is read; rows after
        // it with the same id only reach the bot user block below.
        if (entity == null || !entity.getId().equals(id)) {
            entity = new JAuthorization();
            entity.setId(rs.getLong("id"));
            entity.setEmail(rs.getString("email"));
            entity.setIsExpirable(rs.getBoolean("is_expirable"));
            entity.setExpire(rs.getLong("expire"));
            entity.setActive(rs.getBoolean("active"));

            Long systemUserFk = rs.getLong("user_fk");

            if (systemUserFk > 0) {
                // The system user comes from a separate service call that is not given this
                // connection, so one extra lookup runs for each new authorization.
                entity.setUser(JServiceLocator.getUserService().readById(systemUserFk));
            }

            Long roleFk = rs.getLong("role_fk");

            if (roleFk > 0) {
                EBotRole role = EBotRole.valueOf(rs.getLong("role_fk"));
                entity.setRole(role);
            }

            String roomNumber = rs.getString("room_number");

            // An empty room number is treated the same as no room.
            if (roomNumber != null && !roomNumber.isEmpty()) {
                JRoom room = new JRoom();
                room.setNumber(roomNumber);
                entity.setRoom(room);
            }

            entityList.add(entity);
        }

        String userId = rs.getString("bot_user_id");

        // A row from the LEFT JOIN without a bot user has a null bot_user_id, so it adds no user.
        // Each user added gets a back-reference to the authorization it belongs to.
        if (userId != null && !userId.isEmpty()) {
            JBotUser user = new JBotUser();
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
            user.setExtras(new Gson().fromJson(rs.getString("extras"), JsonObject.class));
            user.setGroup(rs.getString("_group"));
            user.setAuthorization(entity);
            entity.getUsers().add(user);
        }

        return entity;
    }
}
