/*
 * Drives FrontEndTracking.doPost with request and response objects built by
 * java.lang.reflect.Proxy, then checks the text and status that doPost writes and the rows it
 * leaves in the tracking tables, read back through DBUtilities. post() builds a request whose
 * input stream holds the JSON body and whose type parameter picks the kind of event, and a
 * response that records setStatus in the status field and returns whatever was written to its
 * writer. The tests share one database, so each looks its rows up by the t- names it posted.
 */
package com.me.tools.uitracking;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.apt.db.DBUtilities;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** FrontEndTracking.doPost on the persistence stand-in, with the shipped conf folder. */
public class FrontEndTrackingTest {

    /**
     * Last code given to setStatus during the latest post; reset to 0 before each call, so 0 means
     * doPost set no status.
     */
    private int status;

    @BeforeClass
    public static void conf() {
        // Runs before any post, so METrack.getConfDir resolves to conf in the working folder.
        System.setProperty("metrack.conf.dir", "conf");
    }

    private String post(String type, String body) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        // Minimal stream over the body bytes: read gives -1 at the end, as ByteArrayInputStream
        // does, and isReady is always true, so no read listener is needed.
        ServletInputStream input = new ServletInputStream() {
            public int read() {
                return in.read();
            }
            public boolean isFinished() {
                return in.available() == 0;
            }
            public boolean isReady() {
                return true;
            }
            public void setReadListener(ReadListener listener) {
            }
        };
        // Answers getInputStream with the body stream and getParameter("type") with the type;
        // every other call, including other parameters and headers, gives null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getInputStream") ? input : m.getName().equals("getParameter") && a[0].equals("type") ? type : null);
        StringWriter written = new StringWriter();
        PrintWriter writer = new PrintWriter(written, true);
        status = 0;
        // Records setStatus and hands out the writer; any other response call does nothing and
        // returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (p, m, a) -> {
                    if (m.getName().equals("setStatus")) {
                        status = (Integer) a[0];
                    }
                    return m.getName().equals("getWriter") ? writer : null;
                });
        new FrontEndTracking().doPost(request, response);
        return written.toString();
    }

    /**
     * An equality condition; 0 is the only comparator the Criteria class accepts.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, 0);
    }

    private static Row row(String table, String column, String value) throws Exception {
        return DBUtilities.getInstance().getRow(table, eq(table, column, value));
    }

    /**
     * A form body gives a FORMSTRACKING row listing filled and empty fields, each followed by a
     * comma (name holds x, email is empty), linked by TRACKING_ID to a FRONTENDUSAGETRACKING row
     * holding the page and TYPES_ID 1.
     */
    @Test
    public void tracksAForm() throws Exception {
        assertEquals("Data inserted Successfully", post("form", "{\"current_location\":\"/signup\",\"formName\":\"t-form\",\"formData\":{\"name\":\"x\",\"email\":\"\"}}"));
        assertEquals(200, status);
        Row form = row("FORMSTRACKING", "FORM_NAME", "t-form");
        assertEquals("name,", form.get("FILLED_FIELDS"));
        assertEquals("email,", form.get("EMPTY_FIELDS"));
        Row usage = DBUtilities.getInstance().getRow("FRONTENDUSAGETRACKING", eq("FRONTENDUSAGETRACKING", "ID", form.get("TRACKING_ID")));
        assertEquals("/signup", usage.get("SOURCE"));
        assertEquals(1, usage.get("TYPES_ID"));
    }

    /**
     * Click bodies are stored by their type field: a link in LINKTRACKING with its destination, a
     * button in BUTTONTRACKING with its name.
     */
    @Test
    public void tracksLinkAndButtonClicks() throws Exception {
        post("click", "{\"current_location\":\"/home\",\"name\":\"t-docs\",\"type\":\"link\",\"destination\":\"/docs\"}");
        post("click", "{\"current_location\":\"/home\",\"name\":\"t-save\",\"type\":\"button\"}");
        // Only the status of the second post is checked here, since post resets it on each call.
        assertEquals(200, status);
        assertEquals("/docs", row("LINKTRACKING", "NAME", "t-docs").get("DESTINATION"));
        assertEquals("t-save", row("BUTTONTRACKING", "NAME", "t-save").get("NAME"));
    }

    /**
     * Counter events with the same name share one COUNTERTRACKING row whose COUNT grows: two
     * t-export posts give one row with 2, and one t-import post gives a row with 1.
     */
    @Test
    public void countsEventsPerNameAndDay() throws Exception {
        post("counter", "{\"current_location\":\"/home\",\"name\":\"t-export\"}");
        post("counter", "{\"current_location\":\"/home\",\"name\":\"t-export\"}");
        post("counter", "{\"current_location\":\"/home\",\"name\":\"t-import\"}");
        assertEquals(200, status);
        DataObject export = DBUtilities.getInstance().getRows("COUNTERTRACKING", eq("COUNTERTRACKING", "NAME", "t-export"));
        assertEquals(1, export.size("COUNTERTRACKING"));
        assertEquals(2, export.getFirstRow("COUNTERTRACKING").get("COUNT"));
        assertEquals(1, row("COUNTERTRACKING", "NAME", "t-import").get("COUNT"));
    }

    /**
     * A body that is not JSON answers 500 with an error text; an unknown type such as scroll
     * answers an empty text and adds no FRONTENDUSAGETRACKING row, checked by counting the rows
     * before and after.
     */
    @Test
    public void badBodyFailsAndUnknownTypeStoresNothing() throws Exception {
        assertEquals("Exception while inserting data", post("click", "not json"));
        assertEquals(500, status);
        int before = DBUtilities.getInstance().getAllRows("FRONTENDUSAGETRACKING").size("FRONTENDUSAGETRACKING");
        assertEquals("", post("scroll", "{\"current_location\":\"/home\",\"name\":\"t-scroll\"}"));
        assertEquals(before, DBUtilities.getInstance().getAllRows("FRONTENDUSAGETRACKING").size("FRONTENDUSAGETRACKING"));
    }
}
