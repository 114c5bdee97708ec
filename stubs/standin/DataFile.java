// Part of the stand-ins (IdentityIQServer, InMemoryOIM): reads their plain data files.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DataFile {

    /**
     * One record a line, its fields split by "|"; empty lines and lines starting with # are skipped.
     */
    static List<String[]> records(Path file) throws Exception {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#"))
                records.add(line.split("\\s*\\|\\s*", -1));
        }
        return records;
    }

    /**
     * The non-empty items of a comma list, trimmed.
     */
    static List<String> list(String s) {
        List<String> list = new ArrayList<>();
        for (String item : s.split(","))
            if (item.trim().length() > 0)
                list.add(item.trim());
        return list;
    }

    /**
     * The name=value items of a comma list, split at the first "=".
     */
    static Map<String, String> pairs(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : list(s)) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }
}
