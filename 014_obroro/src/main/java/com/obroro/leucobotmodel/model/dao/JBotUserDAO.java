/*
 * Maps bot users between the bot_user table and JBotUser objects over JDBC, with each user's
 * authorization pulled in by a left join on _authorization. create and update bind their
 * parameters in a fixed column order with a running index, and turn null or empty optional strings
 * into SQL NULL. readByCriteria and readById both start from the shared base select and pass each
 * row to extract, which rebuilds the nested authorization, role and room, and fetches the linked
 * system user through the service locator. applyCriteria produces the AND-prefixed filter text
 * that readByCriteria appends after "WHERE TRUE". Every method works on the caller's connection
 * and neither commits nor closes it.
 */
package com.obroro.leucobotmodel.model.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.entity.JAuthorization;
import com.obroro.leucobotcommons.commons.entity.JBotUser;
import com.obroro.leucobotcommons.commons.entity.JUser;
import com.obroro.leucobotcommons.commons.enums.EBotRole;
import com.obroro.leucobotmodel.model.JServiceLocator;
import com.obroro.leucobotmodel.model.base.IBaseDAOString;
import com.obroro.leucobotmodel.model.criteria.AAuthorizationCriteria;
import com.obroro.leucobotmodel.model.criteria.ABotUserCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JBotUserDAO implements IBaseDAOString<JBotUser>{
    
    /**
     * The left join keeps users that have no authorization; for them every _a column is NULL,
     * which extract reads as 0 or false and uses to skip building the authorization. Column names
     * listed here must match the names extract reads.
     */
    private final static String BASE_SELECT_QUERY = "SELECT bu.*, _a.is_expirable, _a.expire, _a.role_fk, _a.room_number, _a.active, _a.user_fk FROM bot_user bu LEFT JOIN _authorization _a ON _a.id = bu.authorization_fk";
    
    @Override
    public void create(Connection conn, JBotUser entity) throws Exception {
        // The id is taken from the entity rather than generated. The 15 columns listed here must
        // stay in the same order as the ++i bindings below, or values land in the wrong columns.
        String sql = "INSERT INTO bot_user (id, name, address, city, email, source, phone_number, photo_uri, cell_phone_number, gender, time_zone, culture, extras, _group, authorization_fk) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
        
        // Pre-incrementing from 0 makes the first bound index 1, as JDBC parameter indexes are
        // 1-based.
        int i = 0;
        
        ps.setString(++i, entity.getId());
        ps.setString(++i, entity.getName());
        
        // An empty string is stored as NULL, so reading the user back yields null rather than "".
        if(entity.getAddress() != null && !entity.getAddress().isEmpty()){
            ps.setString(++i, entity.getAddress());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getCity() != null && !entity.getCity().isEmpty()){
            ps.setString(++i, entity.getCity());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getEmail() != null && !entity.getEmail().isEmpty()){
            ps.setString(++i, entity.getEmail());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        // Unlike the other optional text fields, source is bound as given, with no empty-to-NULL
        // conversion.
        ps.setString(++i, entity.getSource());
        
        if(entity.getPhoneNumber() != null && !entity.getPhoneNumber().isEmpty()){
            ps.setString(++i, entity.getPhoneNumber());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getPhotoUri()!= null && !entity.getPhotoUri().isEmpty()){
            ps.setString(++i, entity.getPhotoUri());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getCellPhoneNumber()!= null && !entity.getCellPhoneNumber().isEmpty()){
            ps.setString(++i, entity.getCellPhoneNumber());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getGender()!= null && !entity.getGender().isEmpty()){
            ps.setString(++i, entity.getGender());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getTimezone()!= null && !entity.getTimezone().isEmpty()){
            ps.setString(++i, entity.getTimezone());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getCulture()!= null && !entity.getCulture().isEmpty()){
            ps.setString(++i, entity.getCulture());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        // Extras is stored as JSON text; a JsonNull value is treated the same as a missing one.
        if(entity.getExtras()!= null && !entity.getExtras().isJsonNull()){
            ps.setString(++i, new Gson().toJson(entity.getExtras()));
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getGroup()!= null && !entity.getGroup().isEmpty()){
            ps.setString(++i, entity.getGroup());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        // Only the authorization id is written; the authorization row itself is not created or
        // updated here.
        if(entity.getAuthorization()!= null){
            ps.setLong(++i, entity.getAuthorization().getId());
        }
        else{
            ps.setNull(++i, java.sql.Types.BIGINT);
        }
        
        ps.execute();
        }
    }

    @Override
    public List<JBotUser> readByCriteria(Connection conn, Map<Long, Object> criteria, Long limit, Long offset) throws Exception {
        // "WHERE TRUE" lets every criterion fragment start with AND, and keeps the query valid
        // when no criterion applies.
        String sql = BASE_SELECT_QUERY + " WHERE TRUE";
        
        sql += this.applyCriteria(criteria);
        
        // The sort key comes from the joined authorization, so users without one have a NULL room
        // number and sort wherever the database places NULLs.
        sql += " ORDER BY _a.room_number";
        
        // Limit and offset are appended as numbers only when given; for example limit 20 and
        // offset 40 end the query with " LIMIT 20 OFFSET 40".
        if (limit != null) {
            sql += " LIMIT " + limit;
        }
        
        if (offset != null) {
            sql += " OFFSET " + offset;
        }
        
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {

        List<JBotUser> entityList = new ArrayList<>();
        while (rs.next()) {
            entityList.add(this.extract(rs));
        }

        return entityList;
        }
    }

    @Override
    public JBotUser readById(Connection conn, String userId) throws Exception {
        // Returns null when no row matches; if several rows came back, the loop below would keep
        // the last one.
        String sql = BASE_SELECT_QUERY + " WHERE bu.id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
        
        int i = 0;
        
        ps.setString(++i, userId);
        
        try (ResultSet rs = ps.executeQuery()) {
        
        JBotUser entity = null;
        while(rs.next()) {
            entity = this.extract(rs);
        }
        
        return entity;
        }
        }
    }

    @Override
    public void update(Connection conn, JBotUser entity) throws Exception {
        // Every column is overwritten, so any field that is null or empty on the entity becomes
        // NULL in the row. The id is bound last because it fills the WHERE placeholder, the 15th
        // parameter.
        String sql = "UPDATE bot_user SET name = ?, address = ?, city = ?, email = ?, source = ?, phone_number = ?, photo_uri = ?, cell_phone_number = ?, gender = ?, time_zone = ?, culture = ?, extras = ?, _group = ?, authorization_fk = ? WHERE id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
        
        int i = 0;
        
        ps.setString(++i, entity.getName());
        
        if(entity.getAddress() != null && !entity.getAddress().isEmpty()){
            ps.setString(++i, entity.getAddress());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getCity() != null && !entity.getCity().isEmpty()){
            ps.setString(++i, entity.getCity());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getEmail() != null && !entity.getEmail().isEmpty()){
            ps.setString(++i, entity.getEmail());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        // Here, unlike in create, an empty source is also stored as NULL.
        if(entity.getSource() != null && !entity.getSource().isEmpty()){
            ps.setString(++i, entity.getSource());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getPhoneNumber() != null && !entity.getPhoneNumber().isEmpty()){
            ps.setString(++i, entity.getPhoneNumber());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getPhotoUri()!= null && !entity.getPhotoUri().isEmpty()){
            ps.setString(++i, entity.getPhotoUri());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getCellPhoneNumber()!= null && !entity.getCellPhoneNumber().isEmpty()){
            ps.setString(++i, entity.getCellPhoneNumber());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getGender()!= null && !entity.getGender().isEmpty()){
            ps.setString(++i, entity.getGender());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getTimezone()!= null && !entity.getTimezone().isEmpty()){
            ps.setString(++i, entity.getTimezone());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getCulture()!= null && !entity.getCulture().isEmpty()){
            ps.setString(++i, entity.getCulture());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getExtras()!= null && !entity.getExtras().isJsonNull()){
            ps.setString(++i, new Gson().toJson(entity.getExtras()));
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getGroup()!= null && !entity.getGroup().isEmpty()){
            ps.setString(++i, entity.getGroup());
        }
        else{
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getAuthorization()!= null){
            ps.setLong(++i, entity.getAuthorization().getId());
        }
        else{
            ps.setNull(++i, java.sql.Types.BIGINT);
        }
        
        ps.setString(++i, entity.getId());
        
        ps.execute();
        }
    }

    @Override
    public void delete(Connection conn, String id) throws Exception {
        // Only the bot_user row is removed; the authorization row it referenced is left as it is.
        String sql = "DELETE FROM bot_user WHERE id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
        
        int i = 0;
        
        ps.setString(++i, id);
        
        ps.execute();
        }
    }

    @Override
    public String applyCriteria(Map<Long, Object> criteria) {
        String sql = "";
        
        if(criteria != null){
            
            if(criteria.containsKey(ABotUserCriteria.ID_IN)){
                String[] id = (String[]) criteria.get(ABotUserCriteria.ID_IN);

                // An empty array adds no condition at all, so it filters nothing. For example
                // {"a", "b'c"} yields " AND bu.id in ('a', 'b''c') ".
                if(id.length > 0){
                    sql += " AND bu.id in ('";
                    for(int i = 0; i < id.length; i++){
                        sql += escapeLiteral(id[i]);

                        if(i < id.length-1){
                            sql += "', '";
                        }
                    }
                    sql += "') ";
                }
            }
            
            if(criteria.containsKey(ABotUserCriteria.EMAIL_EQ)){
                String email = (String) criteria.get(ABotUserCriteria.EMAIL_EQ);
                // A null email becomes the text null inside the quotes, so it matches the literal
                // string 'null' rather than SQL NULL.
                sql += " AND bu.email = '" + escapeLiteral(email) + "'";
            }
            
            if(criteria.containsKey(ABotUserCriteria.ROLE_EQ)){
                Long role = (Long) criteria.get(ABotUserCriteria.ROLE_EQ);
                // Role and active filter on the joined authorization columns and are appended
                // unquoted as their string forms, such as "= 2" or "= true".
                sql += " AND _a.role_fk = " + role;
            }
            
            if(criteria.containsKey(AAuthorizationCriteria.ACTIVE_EQ)){
                Boolean active = (Boolean) criteria.get(AAuthorizationCriteria.ACTIVE_EQ);
                sql += " AND _a.active = " + active;
            }
            
        }
        
        return sql;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public JBotUser extract(ResultSet rs) throws Exception {
        JBotUser entity = new JBotUser();
        
        entity.setId(rs.getString("id"));
        entity.setName(rs.getString("name"));
        entity.setAddress(rs.getString("address"));
        entity.setCity(rs.getString("city"));
        entity.setEmail(rs.getString("email"));
        entity.setSource(rs.getString("source"));
        entity.setPhoneNumber(rs.getString("phone_number"));
        entity.setPhotoUri(rs.getString("photo_uri"));
        entity.setCellPhoneNumber(rs.getString("cell_phone_number"));
        entity.setGender(rs.getString("gender"));
        entity.setTimezone(rs.getString("time_zone"));
        entity.setCulture(rs.getString("culture"));
        entity.setExtras(new Gson().fromJson(rs.getString("extras"), JsonObject.class));
        entity.setGroup(rs.getString("_group"));
        
        // getLong returns 0 for SQL NULL, so a value above 0 means the left join found an
        // authorization.
        Long authId = rs.getLong("authorization_fk");
        
        if(authId > 0L){
            JAuthorization auth = new JAuthorization();
            auth.setId(rs.getLong("authorization_fk"));
            auth.setIsExpirable(rs.getBoolean("is_expirable"));
            auth.setExpire(rs.getLong("expire"));
            auth.setActive(rs.getBoolean("active"));
            
            Long systemUserFk = rs.getLong("user_fk");
            
            if(systemUserFk > 0L){
                // The system user is loaded through a separate service lookup for each row that
                // has one, so a list read triggers one lookup per matching user; a null result
                // leaves the authorization without a user.
                JUser systemUser = JServiceLocator.getUserService().readById(systemUserFk);
                
                if(systemUser != null){
                    auth.setUser(systemUser);
                }
            }
            
            Long roleFk = rs.getLong("role_fk");
            
            if(roleFk > 0L){
                // Only positive role ids are converted to an EBotRole; 0, which also stands for
                // NULL, leaves the role unset.
                EBotRole role = EBotRole.valueOf(Long.valueOf(rs.getLong("role_fk")));
                auth.setRole(role);
            }
            
            String roomNumber = rs.getString("room_number");
            
            // The room carries only its number; a NULL or empty room_number leaves the
            // authorization without a room.
            if(roomNumber != null && !roomNumber.isEmpty()){
                JRoom room = new JRoom();
                room.setNumber(roomNumber);
                auth.setRoom(room);
            }
            
            entity.setAuthorization(auth);
        }
        
        return entity;
    }
}
