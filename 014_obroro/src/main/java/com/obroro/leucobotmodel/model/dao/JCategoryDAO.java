/*
 * Maps categories between the category table and JCategory objects, and joins every read to
 * cart_type so each category comes back with its cart type's description, tax and price flag.
 * create inserts with RETURNING id and writes the generated key back into the entity. Both reads
 * pass rows to extract, and readByCriteria appends applyCriteria's AND fragments after "WHERE
 * TRUE". The caller owns the connection.
 */
package com.obroro.leucobotmodel.model.dao;

import com.obroro.leucobotcommons.commons.entity.JCartType;
import com.obroro.leucobotcommons.commons.entity.JCategory;
import com.obroro.leucobotmodel.model.base.IBaseDAOLong;
import com.obroro.leucobotmodel.model.criteria.ACategoryCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JCategoryDAO implements IBaseDAOLong<JCategory> {

    /**
     * This is an inner join, so a category whose cart_type_fk matches no cart_type row is not
     * returned by either read.
     */
    private static final String BASE_SELECT_QUERY = "SELECT C.*, CT.description, CT.tax, CT.has_price FROM category C JOIN cart_type CT ON CT.id = C.cart_type_fk";
    
    @Override
    public void create(Connection conn, JCategory entity) throws Exception {
        // The RETURNING clause makes the insert return the new id as a result set, which is why
        // executeQuery is used instead of execute.
        String sql = "INSERT INTO category (name_portuguese, name_english, cart_type_fk) VALUES (?, ?, ?) RETURNING id;";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
        
        int i = 0;
        
        // Only null is stored as NULL here; an empty name is kept as an empty string.
        if(entity.getNamePortuguese() != null){
            ps.setString(++i, entity.getNamePortuguese());
        } else {
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getNameEnglish() != null){
            ps.setString(++i, entity.getNameEnglish());
        } else {
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        // A cart type is required: a null getCartType() throws NullPointerException before the
        // insert runs.
        ps.setLong(++i, entity.getCartType().getId());
        
        ResultSet rs = ps.executeQuery();
        
        // The entity's id is set only when the insert returned a row.
        if(rs.next()){
            entity.setId(rs.getLong("id"));
        }
        
        rs.close();
        } finally {
            // Closing the statement also closes any result set it opened.
            ps.close();
        }
    }

    @Override
    public List<JCategory> readByCriteria(Connection conn, Map<Long, Object> criteria, Long limit, Long offset) throws Exception {
        String sql = "SELECT C.*, CT.description, CT.tax, CT.has_price FROM category C JOIN cart_type CT ON CT.id = C.cart_type_fk WHERE TRUE ";
        
        sql += this.applyCriteria(criteria);
        
        // Results are sorted by Portuguese name, and limit and offset are applied after that
        // ordering.
        sql += " ORDER BY C.name_portuguese ASC";
        
        if(limit != null){
            sql += " LIMIT " + limit;
        }
        
        if(offset != null){
            sql += " OFFSET " + offset;
        }
        
        Statement s = conn.createStatement();
        ResultSet rs = s.executeQuery(sql);

        List<JCategory> list = new ArrayList<>();
        while (rs.next()) {            
            list.add(this.extract(rs));
        }

        rs.close();
        s.close();
        
        return list;
    }

    @Override
    public JCategory readById(Connection conn, Long id) throws Exception {
        // Returns null when no category has this id.
        String sql = "SELECT C.*, CT.description, CT.tax, CT.has_price FROM category C JOIN cart_type CT ON CT.id = C.cart_type_fk WHERE C.id = ?;";
        PreparedStatement ps = conn.prepareStatement(sql);
        
        int i = 0;
        
        ps.setLong(++i, id);
        
        ResultSet rs = ps.executeQuery();
        
        JCategory entity = null;
        if(rs.next()){
            entity = this.extract(rs);
        }
        
        rs.close();
        ps.close();
        
        return entity;
    }

    @Override
    public void update(Connection conn, JCategory entity) throws Exception {
        String sql = "UPDATE category SET name_portuguese = ?, name_english = ?, cart_type_fk = ? WHERE id = ?;";
        PreparedStatement ps = conn.prepareStatement(sql);
        
        int i = 0;
        
        if(entity.getNamePortuguese() != null){
            ps.setString(++i, entity.getNamePortuguese());
        } else {
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        if(entity.getNameEnglish() != null){
            ps.setString(++i, entity.getNameEnglish());
        } else {
            ps.setNull(++i, java.sql.Types.VARCHAR);
        }
        
        // The cart type is required here as well, and the id is bound last to fill the WHERE
        // placeholder.
        ps.setLong(++i, entity.getCartType().getId());
        
        ps.setLong(++i, entity.getId());
        
        ps.execute();
        ps.close();
    }

    @Override
    public void delete(Connection conn, Long id) throws Exception {
        String sql = "DELETE FROM category WHERE id = ?;";
        PreparedStatement ps = conn.prepareStatement(sql);
        
        int i = 0;
        
        ps.setLong(++i, id);
        
        ps.execute();
        ps.close();
    }

    @Override
    public String applyCriteria(Map<Long, Object> criteria) {
        String sql = "";
        
        if(criteria != null){
            
            if(criteria.containsKey(ACategoryCriteria.CART_TYPE_EQ)){
                Long cartType = (Long) criteria.get(ACategoryCriteria.CART_TYPE_EQ);
                sql += " AND C.cart_type_fk = " + cartType;
            }
            
            // The values are joined by commas; for example {3, 7} yields " AND C.cart_type_fk in (
            // 3, 7) ".
            if(criteria.containsKey(ACategoryCriteria.CART_TYPE_IN)){
                Long[] cartType = (Long[]) criteria.get(ACategoryCriteria.CART_TYPE_IN);
                sql += " AND C.cart_type_fk in ( ";
                for(int i = 0; i < cartType.length; i++){
                    sql += cartType[i];
                    if(i < cartType.length-1){
                        sql += ", ";
                    }
                }
                sql += ") ";
            }
        }
        
        return sql;
    }

    @Override
    public JCategory extract(ResultSet rs) throws Exception {
        JCategory entity = new JCategory();
        
        entity.setId(rs.getLong("id"));
        entity.setNameEnglish(rs.getString("name_english"));
        entity.setNamePortuguese(rs.getString("name_portuguese"));
        
        // A NULL cart_type_fk reads as 0, so the category's cart type is set only when the key is
        // positive.
        if(rs.getLong("cart_type_fk") > 0L){
            JCartType cartType = new JCartType();
            cartType.setId(rs.getLong("cart_type_fk"));
            cartType.setDescription(rs.getString("description"));
            cartType.setTax(rs.getDouble("tax"));
            cartType.setHasPrice(rs.getBoolean("has_price"));
            
            entity.setCartType(cartType);
        }
        
        return entity;
    }
    
}
