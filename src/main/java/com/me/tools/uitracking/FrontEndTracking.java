/*
 * Receives front-end usage events posted as a one-line JSON body with a "type" request parameter,
 * and records them in the database. When the type is found in the TYPES table, updateTracking
 * first inserts a frontendusagetracking row. Its generated ID then links a detail row in
 * FORMSTRACKING, LINKTRACKING or BUTTONTRACKING. The "counter" type does not need that row: it
 * keeps one COUNTERTRACKING row per name and day, inserted at 1 and then incremented. User and
 * role IDs come from a ZUserDetails class named by the "userDetails" configuration property.
 */
package com.me.tools.uitracking;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.tools.zcutil.METrack;
import com.zoho.apt.db.DBUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet implementation class FrontEndTracking
 */
public class FrontEndTracking extends HttpServlet {

    public FrontEndTracking() {
        super();

    }

    @Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
            // Only the first line of the body is read, so the JSON must arrive on a single line or
            // parsing fails and the request ends with a 500.
            String data = reader.readLine();
            reader.close();
            JSONObject body = new JSONObject(data);

            String type = request.getParameter("type");
            // Finds the TYPES row for the request's type; its ID becomes the TYPES_ID of the
            // tracking row.
            DataObject dObj = DBUtilities.getInstance().getRows("TYPES", new Criteria(new Column("TYPES", "TYPES"), type, 0));
            int trackingID = -1;
            String typeID = "";
            // The class is loaded and created through its no-argument constructor on every
            // request; it must implement ZUserDetails or the cast throws and the request ends with
            // a 500.
            Class<?> userDetailsClass = Class.forName(METrack.getZCUtil().getConfValue().getProperty("userDetails"));
            ZUserDetails userDetails = (ZUserDetails) userDetailsClass.newInstance();
            int userid = userDetails.getUserid();
            int roleid = userDetails.getRoleid();
            if (!dObj.isEmpty()) {
                typeID = dObj.getFirstRow("TYPES").get("ID").toString();
                // trackingID stays -1 when the type has no TYPES row or when the insert in
                // updateTracking fails.
                trackingID = updateTracking(typeID, body.opt("current_location").toString(), userid, roleid);
            }

            // Form and click events without a tracking row end here with nothing written; counter
            // events go on even when their type is unknown.
            if (trackingID == -1 && !type.equalsIgnoreCase("counter")) {
                return;
            }
            if (type.equalsIgnoreCase("form")) {

                // getFormFieldsData returns comma-joined key lists under "empty" and "filled".
                JSONObject formFields = getFormFieldsData(body.optJSONObject("formData"));
                JSONObject fields = new JSONObject();
                fields.put("TRACKING_ID", trackingID);
                fields.put("FORM_NAME", body.opt("formName"));
                fields.put("EMPTY_FIELDS", formFields.getString("empty"));
                fields.put("FILLED_FIELDS", formFields.getString("filled"));
                DBUtilities.getInstance().insertRow("FORMSTRACKING", fields);

            } else if (type.equalsIgnoreCase("click")) {
                JSONObject fields = new JSONObject();
                fields.put("TRACKING_ID", trackingID);
                fields.put("NAME", body.opt("name"));
                // The body's own "type" field, not the request parameter, picks the table: "link"
                // goes to LINKTRACKING with its destination, and anything else goes to
                // BUTTONTRACKING.
                if (body.opt("type").equals("link")) {
                    fields.put("DESTINATION", body.opt("destination"));
                    DBUtilities.getInstance().insertRow("LINKTRACKING", fields);
                } else {
                    DBUtilities.getInstance().insertRow("BUTTONTRACKING", fields);
                }

            } else if (type.equalsIgnoreCase("counter")) {

                // The day, abbreviated month and four-digit year use the default locale and time
                // zone, so each name gets a fresh count on each calendar day.
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
                String date = outputFormat.format(new Timestamp(System.currentTimeMillis()));

                // One request at a time reads and writes the count, so none is lost or doubled.
                synchronized (FrontEndTracking.class) {
                    int counter = 0;
                    Criteria dateCriteria = new Criteria(new Column("COUNTERTRACKING", "DATE"), date, 0);
                    Criteria nameCriteria = new Criteria(new Column("COUNTERTRACKING", "NAME"), body.opt("name").toString(), 0);
                    Criteria criteria = dateCriteria.and(nameCriteria);
                    DataObject dataObject = DBUtilities.getInstance().getRows("COUNTERTRACKING", criteria);
                    if (!dataObject.isEmpty()) {
                        counter = Integer.parseInt(dataObject.getFirstRow("COUNTERTRACKING").get("COUNT").toString());
                    }

                    // A count of 0 means no row exists yet, so one is inserted with COUNT 1. Later
                    // calls only raise COUNT, so USER_ID, ROLE_ID and SOURCE keep the first
                    // caller's values. For example, a third call on the same day reads 2 and
                    // writes 3.
                    if (counter == 0) {
                        JSONObject fields = new JSONObject();
                        fields.put("USER_ID", userid);
                        fields.put("ROLE_ID", roleid);
                        fields.put("NAME", body.opt("name"));
                        fields.put("SOURCE", body.opt("current_location"));
                        fields.put("DATE", date);
                        fields.put("COUNT", counter + 1);
                        DBUtilities.getInstance().insertRow("COUNTERTRACKING", fields);
                    } else {
                        UpdateQuery uq = new UpdateQueryImpl("COUNTERTRACKING");
                        uq.setCriteria(criteria);
                        uq.setUpdateColumn("COUNT", counter + 1);
                        DBUtilities.getInstance().updateRows(uq);
                    }
                }
            }
            response.getWriter().write("Data inserted Successfully");
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            // Any failure lands here, including unparsable JSON, a missing user-details class or a
            // database error.
            response.getWriter().write("Exception while inserting data");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Inserts one frontendusagetracking row through the Persistence bean, then reads ID back from
     * the same Row after update, relying on the insert to fill the generated key. Any exception is
     * printed and yields -1, the value doPost treats as no tracking row.
     */
    private int updateTracking(String typeID, String currentLocation, int userid, int roleid) {
        int number = 0;

        try {
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dat = new WritableDataObject();//No I18N
            Row row1 = new Row("frontendusagetracking");//No I18N
            row1.set("TYPES_ID", typeID);//No I18N
            row1.set("USER_ID", userid);//No I18N
            row1.set("ROLE_ID", roleid);//No I18N
            row1.set("SOURCE", currentLocation);//No I18N
            row1.set("TIME", new Timestamp(System.currentTimeMillis()));//No I18N
            dat.addRow(row1);
            per.update(dat);
            number = Integer.parseInt(row1.get("ID").toString());//No I18N
        } catch (Exception e) {
            e.printStackTrace();
            number = -1;
        }

        return number;

    }

    /**
     * Sorts each key into the filled or empty list by whether its value's string form is empty,
     * and joins each list with a trailing comma. For example, {"a":"","b":"x"} gives filled "b,"
     * and empty "a,". Order follows keySet iteration, and a JSON null counts as filled because it
     * prints as "null".
     */
    private JSONObject getFormFieldsData(JSONObject formData) {
        Set<String> keys = formData.keySet();
        JSONObject result = new JSONObject();
        StringBuilder filled = new StringBuilder();
        StringBuilder empty = new StringBuilder();
        for (String key : keys) {

            if (formData.get(key).toString().length() == 0) { //To check empty or not
                empty.append(key);
                empty.append(",");
            } else {
                filled.append(key);
                filled.append(",");
            }

        }
        result.put("filled", filled.toString());
        result.put("empty", empty.toString());

        return result;
    }

}
