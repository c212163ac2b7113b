// Stand-in for the host product's part for the library: push a form's records; disable columns.
// Usage: Example push FORM records.json | Example disable FORM 'col1,col2'
package stubs;

import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.FormData;
import com.me.tools.zcutil.METrack;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;

public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("push")) {
            ApplicationData appData = new ApplicationData();
            appData.addRecords(args[1], new JSONArray(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)));
            System.out.println(METrack.pushMultiFormdData(appData, null).getResponseString());
        } else if (args.length == 3 && args[0].equals("disable")) {
            System.out.println(FormData.updateDisabledColumns(args[2], args[1], null));
        } else {
            System.err.println("Usage: Example push FORM records.json | Example disable FORM 'col1,col2'");
            System.exit(2);
        }
    }
}
