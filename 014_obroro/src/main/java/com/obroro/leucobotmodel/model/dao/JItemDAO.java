/*
 * Maps item rows to JItem objects and back over JDBC. Each method uses a Connection supplied by
 * the caller and neither commits nor closes it. Reads share one base query that joins each item to
 * its category and to that category's cart type, and extract turns each joined row into a JItem
 * holding a nested JCategory and JCartType. readByCriteria appends the fragment built by
 * applyCriteria after a WHERE TRUE, then a fixed ordering and optional paging. create and update
 * bind the same eleven columns in the same order.
 */
package com.obroro.leucobotmodel.model.dao;

import com.obroro.leucobotcommons.commons.entity.JCartType;
import com.obroro.leucobotcommons.commons.entity.JCategory;
import com.obroro.leucobotcommons.commons.entity.JItem;
import com.obroro.leucobotmodel.model.base.IBaseDAOLong;
import com.obroro.leucobotmodel.model.criteria.AItemCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JItemDAO implements IBaseDAOLong<JItem>{

	/**
	 * The category names and the cart type description are aliased so they don't collide with the
	 * item's own name and description columns in I.*; extract reads them back by these aliases.
	 */
	private static final String BASE_SELECT_QUERY = "SELECT I.*, "
			+ "C.cart_type_fk, C.name_portuguese category_name_portuguese, C.name_english category_name_english, "
			+ "CT.description cart_type_description, CT.tax, CT.has_price "
			+ "FROM item I "
			+ "JOIN category C ON C.id = I.category_fk "
			+ "JOIN cart_type CT ON CT.id = C.cart_type_fk";
	
	@Override
	public void create(Connection conn, JItem entity) throws Exception {
		
		// RETURNING id makes the insert yield a result set, which is why the statement is run with
		// executeQuery instead of executeUpdate.
		String sql = "INSERT INTO item (name_portuguese, name_english, description_portuguese, description_english, quantity, category_fk, price, storable, lend, max_quantity, pdv_code) VALUES (?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id;";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
		// i is incremented before each bind, so parameters are numbered from 1 in the order the
		// columns appear in the INSERT list; a new column needs a bind at the matching position.
		int i = 0;
		if (entity.getNamePortuguese() != null) {
			ps.setString(++i, entity.getNamePortuguese());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		if (entity.getNameEnglish() != null) {
			ps.setString(++i, entity.getNameEnglish());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		if (entity.getDescriptionPortuguese() != null) {
			ps.setString(++i, entity.getDescriptionPortuguese());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		if (entity.getDescriptionEnglish() != null) {
			ps.setString(++i, entity.getDescriptionEnglish());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		ps.setInt(++i, entity.getQuantity());
		// The category must be set, since its id is read directly for category_fk.
		ps.setLong(++i, entity.getCategory().getId());
		ps.setDouble(++i, entity.getPrice());
		ps.setBoolean(++i, entity.getStorable());
		
		if (entity.getLend() !=null) {
			ps.setBoolean(++i, entity.getLend());
		}else {
			ps.setNull(++i, java.sql.Types.BOOLEAN );
		}
		if (entity.getMaxQuantity() !=null) {
			ps.setInt(++i, entity.getMaxQuantity());
		}else {
			ps.setNull(++i, java.sql.Types.INTEGER  );
		}
		if (entity.getPdvCode() !=null) {
			ps.setString(++i, entity.getPdvCode());
		}else {
			ps.setNull(++i, java.sql.Types.INTEGER  );
		}
		
		ResultSet rs = ps.executeQuery();
		// If no row comes back, the entity keeps whatever id it already had.
		if (rs.next()) {
			entity.setId(rs.getLong("id"));
		}
		
		rs.close();
		} finally {
		// Closing the statement in finally releases it even when a bind or the insert throws.
		ps.close();
		}
		
	}

	@Override
	public List<JItem> readByCriteria(Connection conn, Map<Long, Object> criteria, Long limit, Long offset)
			throws Exception {
		
		// WHERE TRUE lets every fragment from applyCriteria start with AND, whether zero or
		// several conditions apply.
		String sql = BASE_SELECT_QUERY +
				" WHERE TRUE";
		
		sql += applyCriteria(criteria);
		
		// Rows are sorted by category name, then by item name, both in Portuguese; ASC applies to
		// the second key, and the first uses the default ascending order.
		sql += " ORDER BY C.name_portuguese, I.name_portuguese ASC";
		
		// A null limit or offset leaves that clause out, so both null returns every matching row;
		// limit 10 with offset 20 gives rows 21 to 30 of the ordered result.
		if (limit !=null) {
			sql += " LIMIT " + limit ;
		}
		
		if (offset!=null) {
			sql+= " OFFSET " + offset ;
		}
		
		Statement s = conn.createStatement();
		ResultSet rs = s.executeQuery(sql);
				
		List<JItem> list = new ArrayList<>() ;
		while (rs.next()) {
			list.add(extract(rs));
		}
		
		rs.close();
		s.close();
		
		return list;
		
	}

	@Override
	public JItem readById(Connection conn, Long id) throws Exception {
		
		String sql = BASE_SELECT_QUERY +
				" WHERE I.id = ?;";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		
		int i = 0;
		ps.setLong(++i, id);
		
		ResultSet rs = ps.executeQuery();
		// This stays null when no item has this id, so callers get null rather than an exception.
		JItem entity = null;
		if (rs.next()) {
			entity = extract(rs);
		}
		
		rs.close();
		ps.close();
		
		return entity;
		
	}

	@Override
	public void update(Connection conn, JItem entity) throws Exception {
		
		String sql = "UPDATE item SET name_portuguese = ?, name_english = ?, description_portuguese = ?, description_english = ?, quantity = ?, category_fk = ?, price = ?, storable = ?, lend = ?, max_quantity = ?, pdv_code = ? WHERE id = ?;";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		
		int i = 0;
		if (entity.getNamePortuguese() != null) {
			ps.setString(++i, entity.getNamePortuguese());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		if (entity.getNameEnglish() != null) {
			ps.setString(++i, entity.getNameEnglish());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		if (entity.getDescriptionPortuguese() != null) {
			ps.setString(++i, entity.getDescriptionPortuguese());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		if (entity.getDescriptionEnglish() != null) {
			ps.setString(++i, entity.getDescriptionEnglish());
		}else {
			ps.setNull(++i, java.sql.Types.VARCHAR);
		}
		ps.setInt(++i, entity.getQuantity());
		ps.setLong(++i, entity.getCategory().getId());
		ps.setDouble(++i, entity.getPrice());
		ps.setBoolean(++i, entity.getStorable());
		
		if (entity.getLend() !=null) {
			ps.setBoolean(++i, entity.getLend());
		}else {
			ps.setNull(++i, java.sql.Types.BOOLEAN );
		}
		if (entity.getMaxQuantity() !=null) {
			ps.setInt(++i, entity.getMaxQuantity());
		}else {
			ps.setNull(++i, java.sql.Types.INTEGER );
		}
		if (entity.getPdvCode() !=null) {
			ps.setString(++i, entity.getPdvCode());
		}else {
			ps.setNull(++i, java.sql.Types.INTEGER );
		}
		
		// The id fills the twelfth parameter, used by the WHERE clause, after the eleven SET
		// values bound in the same order as in create.
		ps.setLong(++i, entity.getId());
		
		ps.execute();
		
		ps.close();
		
	}

	@Override
	public void delete(Connection conn, Long id) throws Exception {
		
		String sql = "DELETE FROM item WHERE id = ?;";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		int i = 0;
		ps.setLong(++i, id);
		
		ps.execute();
		
		ps.close();
		
	}

	@Override
	public String applyCriteria(Map<Long, Object> criteria) {
		
		// Each known key present in the map adds one AND condition, in the fixed order below; a
		// null map, or one with no known keys, yields an empty string. Values are cast to the type
		// each key expects, so a value of another type throws ClassCastException.
		String sql = "";
		if (criteria!=null) {
			if (criteria.containsKey(AItemCriteria.CATEGORY_EQ)) {
				Long category = (Long)criteria.get(AItemCriteria.CATEGORY_EQ);
				sql += " AND I.category_fk = " + category;
			}
			if (criteria.containsKey(AItemCriteria.CATEGORY_IN)) {
				// This builds a comma-separated list: for ids {3, 7, 9} the loop emits 3, 7, 9,
				// skipping the separator after the last element.
				Long[] category = (Long[])criteria.get(AItemCriteria.CATEGORY_IN);
				sql += " AND I.category_fk in ( ";
				for (int i = 0; i < category.length; i++) {
					sql += category[i];
					if(i < category.length - 1) {
						sql += ", ";
					}
				}
				sql += ") ";
			}
			if (criteria.containsKey(AItemCriteria.QUANTITY_GT)) {
				Integer quantity = (Integer)criteria.get(AItemCriteria.QUANTITY_GT);
				sql += " AND I.quantity > " + quantity;
			}
			if (criteria.containsKey(AItemCriteria.CART_TYPE_EQ)) {
				Long cartType = (Long)criteria.get(AItemCriteria.CART_TYPE_EQ);
				// Cart type is filtered through the category alias C, because an item reaches a
				// cart type only through its category.
				sql += " AND C.cart_type_fk = " +cartType;
			}
			if (criteria.containsKey(AItemCriteria.CART_TYPE_IN)) {
				Long[] cartType = (Long[])criteria.get(AItemCriteria.CART_TYPE_IN);
				sql += " AND C.cart_type_fk in ( ";
				for (int i = 0; i < cartType.length; i++) {
					sql += cartType[i];
					if(i < cartType.length - 1) {
						sql += ", ";
					}
				}
				sql += ") ";
			}
			if (criteria.containsKey(AItemCriteria.NAME_ILIKE)) {
				String name = (String)criteria.get(AItemCriteria.NAME_ILIKE);
				// Escape quotes so the name cannot break out of the literal
				if (name != null) {
					name = name.replace("'", "''");
				}
				// The same text is matched case-insensitively anywhere within either the
				// Portuguese or the English name.
				sql += " AND (I.name_portuguese ILIKE '%" +name+ "%' OR I.name_english ILIKE '%" +name+"%')";
			}
		}
		
		return sql;
		
	}

	@Override
	public JItem extract(ResultSet rs) throws Exception {
		
		// Columns are read by name from a row shaped by BASE_SELECT_QUERY, so this depends on the
		// aliases defined there.
		JItem entity = new JItem();
		
		entity.setId(rs.getLong("id"));
		// getBoolean and getInt return false and 0 for SQL NULL, so wasNull is checked to keep a
		// null lend or max_quantity as null.
		entity.setLend(rs.getBoolean("lend"));
		if (rs.wasNull()) {
			entity.setLend(null);
		}
		entity.setPrice(rs.getDouble("price"));
		entity.setQuantity(rs.getInt("quantity"));
		entity.setPdvCode(rs.getString("pdv_code"));
		entity.setStorable(rs.getBoolean("storable"));
		entity.setMaxQuantity(rs.getInt("max_quantity"));
		if (rs.wasNull()) {
			entity.setMaxQuantity(null);
		}
		entity.setNameEnglish(rs.getString("name_english"));
		entity.setNamePortuguese(rs.getString("name_portuguese"));
		entity.setDescriptionEnglish(rs.getString("description_english"));
		entity.setDescriptionPortuguese(rs.getString("description_portuguese"));
		
		//Category
		if(rs.getLong("category_fk")>0) {
			JCategory category = new JCategory();
			category.setId(rs.getLong("category_fk"));
			category.setNameEnglish(rs.getString("category_name_english"));
			category.setNamePortuguese(rs.getString("category_name_Portuguese"));
				
			//Cart Type
			if(rs.getLong("cart_type_fk")>0) {
				JCartType cartType = new JCartType();
				cartType.setId(rs.getLong("cart_type_fk"));
				cartType.setDescription(rs.getString("cart_type_description"));
				cartType.setTax(rs.getDouble("tax"));
				cartType.setHasPrice(rs.getBoolean("has_price"));
				
				category.setCartType(cartType);
			}
			entity.setCategory(category);
		}
		
		return entity;
		
	}

}
