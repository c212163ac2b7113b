package com.zoho.apt.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DBUtilities {
	
	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());
    private Persistence persistence = null;

    private static DBUtilities dbUtilities = null;
    
    private DBUtilities() throws Exception {
        persistence = (Persistence) BeanUtil.lookup("Persistence");
    }

    /**
     * The instance is created on the first call. If the lookup throws, dbUtilities stays null, and
     * the next call tries again.
     */
    public static DBUtilities getInstance() throws Exception {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    public Persistence getPersistence() {
        return persistence;
    }

    /**
     * Retrieves all the rows in the given table
     *
     * @param tableName - The name of the table
     * @return dobj
     * @throws DataAccessException
     */
    public DataObject getAllRows(String tableName) throws DataAccessException {
        // The typed local pins the call to get(String, Criteria); with no criteria, every row of
        // the table is returned.
        Criteria cri = null;
        return persistence.get(tableName, cri);
    }
    
    /**
     * Retrieves rows from the given table for specified criteria. 
     * @param tableName
     * @param cri
     * @return dobj
     * @throws DataAccessException
     */
    public DataObject getRows(String tableName,Criteria cri) throws DataAccessException {
		return persistence.get(tableName,cri);	
	}
    
    /**
     * Retrieves the first row from the given table for given criteria. 
     * @param tableName
     * @param cri
     * @return row
     * @throws DataAccessException
     */
    
    public Row getRow(String tableName,Criteria cri) throws DataAccessException{
        DataObject dobj = persistence.get(tableName, cri);
        
        // Returns null when the criteria match no row in tableName.
        return (isDoNull(dobj, tableName))? null: dobj.getFirstRow(tableName);
    }
    

    /**
     * Retrieves the value of a column from the table for given criteria. 
     * @param tableName
     * @param columnName
     * @param cri
     * @return Value
     * @throws DataAccessException
     */
    public Object getAColumnValue(String tableName, String columnName,Criteria cri) throws DataAccessException {
        DataObject dobj = persistence.get(tableName, cri);
        
        if (!(isDoNull(dobj, tableName))) {
            Row row = dobj.getFirstRow(tableName);
            // When several rows match, only the first is read. A null result means either that no
            // row matched or that the column is null.
            return row.get(columnName);
        }
        return null;
    }
    
    /**
     * Retrieves the value of a column from the dataobject. 
     * @param dObj
     * @param tableName
     * @param columnName
     * @return Value
     * @throws DataAccessException
     */
    public Object getAColumnValueFromDataObject(DataObject dObj, String tableName, String columnName) throws DataAccessException {
        
        if (!(isDoNull(dObj, tableName))) {
            Row row = dObj.getFirstRow(tableName);
            return row.get(columnName);
        }
        return null;
    }
    
    /**
     * Retrieves the value of a column from the dataobject. 
     * @param dObj
     * @param tableName
     * @param columnName
     * @return Value
     * @throws DataAccessException
     */
    public Object getFirstRowFromDataObject(DataObject dObj, String tableName, String columnName) throws DataAccessException {
        // Unlike getAColumnValueFromDataObject, there is no isDoNull check, so dObj must already
        // hold a row for tableName.
        Row row = dObj.getFirstRow(tableName);
        return row.get(columnName);
    }

    /**
	 * This method is used to add new row to specified tableName.
	 * @param tableName
	 * @param fields
	 * @return DataObject
	 * @throws Exception 
	 */
	public DataObject insertRow(String tableName , JSONObject fields) throws Exception {

		DataObject dat = new WritableDataObject();
		Row row = new Row(tableName);
		// fields must hold at least one key, since org.json names() gives null for an empty
		// object. Each key is used as a column name of tableName.
		JSONArray jsonArray = fields.names();

		for (int i = 0; i < jsonArray.length(); i++) {
			String key = jsonArray.getString(i);
			row.set(key, fields.get(key));
		}
		dat.addRow(row);
		return persistence.update(dat);
	}

	public DataObject insertRows(DataObject dataObject) throws DataAccessException{
	return persistence.add(dataObject);				
	}
	
	/**
	 * This method is used to update existing rows with the given update query.
	 * @param uq
	 * @throws DataAccessException
	 */
	public void updateRows(UpdateQuery uq) throws DataAccessException{
		persistence.update(uq);
	}
	/**
	 * Returns the join query object.
	 * @param primaryTable
	 * @param secondaryTable
	 * @param primaryJoinColumn
	 * @param secondaryJoinColumn
	 * @param primaryTableColumn
	 * @param secondaryTableColumn
	 * @param criteriaCol
	 * @param criteriaVal
	 * @param join
	 * @return SelectQuery
	 */
	public SelectQuery innerJoinQuery(String primaryTable, String secondaryTable, String primaryJoinColumn, 
			String secondaryJoinColumn,ArrayList<String> primaryTableColumn,ArrayList<String> secondaryTableColumn, 
			String criteriaCol, String criteriaVal, int join) {
		// criteriaCol is always taken from primaryTable; use the Criteria overload for a condition
		// on secondaryTable.
		Criteria cri = new Criteria(new Column(primaryTable, criteriaCol), criteriaVal, 0);
		return innerJoinQuery(primaryTable,secondaryTable,primaryJoinColumn, secondaryJoinColumn,primaryTableColumn,secondaryTableColumn,cri,join);
	}
	/**
	 * Returns the join query object.
	 * @param primaryTable
	 * @param secondaryTable
	 * @param primaryJoinColumn
	 * @param secondaryJoinColumn
	 * @param primaryTableColumn
	 * @param secondaryTableColumn
	 * @param cri
	 * @param join
	 * @return SelectQuery
	 */
	public SelectQuery innerJoinQuery(String primaryTable, String secondaryTable, String primaryJoinColumn,
			String secondaryJoinColumn,ArrayList<String> primaryTableColumn,ArrayList<String> secondaryTableColumn, 
			Criteria cri, int join) {
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table(primaryTable));
		String[] joinCol1 = { primaryJoinColumn };
		String[] joinCol2 = { secondaryJoinColumn };
		Join join1 = new Join(primaryTable, secondaryTable, joinCol1, joinCol2, join);
		
		// A null column list adds no select columns for that table.
		if (primaryTableColumn != null) {
			for (int j = 0; j < primaryTableColumn.size(); j++) {
				Column s = new Column(primaryTable, primaryTableColumn.get(j));
				selectQuery.addSelectColumn(s);
			}
		}
		if (secondaryTableColumn != null) {
			for (int j = 0; j < secondaryTableColumn.size(); j++) {
				Column s = new Column(secondaryTable, secondaryTableColumn.get(j));
				selectQuery.addSelectColumn(s);
			}
		}
		// The criteria are set even when null, unlike getSelectQuery, which skips a null criteria.
		selectQuery.setCriteria(cri);
		selectQuery.addJoin(join1);
		return selectQuery;
	}
	/**
	 * Returns a SelectQuery specified columns and criteria from a table
	 * @param tableName
	 * @param columns
	 * @param cri
	 * @return SelectQuery
	 */
	public SelectQuery getSelectQuery(String tableName, ArrayList<String> columns, Criteria cri) {
		Table table = new Table(tableName);

		SelectQuery selectQuery = new SelectQueryImpl(table);

		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				Column col = new Column(tableName, columns.get(i));
				selectQuery.addSelectColumn(col);
			}
		}
		if (cri != null) {
			selectQuery.setCriteria(cri);
		}
		return selectQuery;
	}
	
	/**
	 * Returns the dataobject from the select query
	 * @param sq
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getDataObjectFromSelectQuery(SelectQuery sq) throws DataAccessException{
		return persistence.get(sq);
	}
	
	/**
	 * @param sq SelectQuery object
	 * @param columnName column name
	 * @return value from DataSet
	 * @throws SQLException
	 */
	public Object getValueFromDataSet(SelectQuery sq, String columnName) throws SQLException {

		DataSet ds = null;
		Connection con = null;
		Object value;
		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			con = relapi.getConnection();
			ds = relapi.executeQuery(sq, con);
			// Only the first result row is read. Null is returned for an empty result and for any
			// query failure, which is logged. SQLException escapes only from closing ds or con.
			if (ds.next()) {
				value = ds.getValue(columnName);
			} else {
				return null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return null;
		} finally {
			// The data set is closed before its connection, and each is skipped if it was never
			// opened.
			if (ds != null) {
				ds.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return value;
	}

	public void deleteRow(Criteria cri) throws DataAccessException{
		persistence.delete(cri);
	}
	
	 public static boolean isDoNull(DataObject dobj, String table) {
	        // A null DataObject and one with no rows for table are treated alike, so callers need
	        // one check for both.
	        if ((dobj == null) || (dobj.size(table) <= 0)) {
	            return true;
	        } else {
	            return false;
	        }
	    }

}
