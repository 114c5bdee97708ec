// Stand-in for the OIM client API's tcResultSet: a row set over column names and rows of values,
// made by the in-memory OIM (standin.InMemoryOIM). Not the vendor's class.
package Thor.API;

import java.sql.Types;
import java.util.List;
import java.util.Map;

public class tcResultSet {

    String[] _columns;
    List<Map<String, Object>> _rows;
    int _row;

    /**
     * A column's type comes from its first non-null value: Number NUMERIC, Date DATE, else VARCHAR.
     */
    public tcResultSet(String[] columns, List<Map<String, Object>> rows) {
        _columns = columns;
        _rows = rows;
    }

    public int getRowCount() {
        return _rows.size();
    }

    public boolean isEmpty() {
        return _rows.isEmpty();
    }

    public void goToRow(int row) throws Exception {
        if (row < 0 || row >= _rows.size())
            throw new Exception("Row out of range: " + row);
        _row = row;
    }

    public String[] getColumnNames() {
        return _columns.clone();
    }

    public int getColumnType(String name) throws Exception {
        check(name);
        for (Map<String, Object> row : _rows) {
            Object value = row.get(name);
            if (value instanceof Number)
                return Types.NUMERIC;
            if (value instanceof java.util.Date)
                return Types.DATE;
            if (value != null)
                break;
        }
        return Types.VARCHAR;
    }

    private Object value(String name) throws Exception {
        check(name);
        if (_rows.isEmpty())
            throw new Exception("Empty result set");
        return _rows.get(_row).get(name);
    }

    private void check(String name) throws Exception {
        for (String column : _columns)
            if (column.equals(name))
                return;
        throw new Exception("Column not found: " + name);
    }

    /**
     * A null value reads as the empty string.
     */
    public String getStringValue(String name) throws Exception {
        Object value = value(name);
        return (value == null) ? "" : value.toString();
    }

    public long getLongValue(String name) throws Exception {
        Object value = value(name);
        if (value instanceof Number)
            return ((Number)value).longValue();
        return (value == null || value.toString().length() == 0) ? 0 : Long.parseLong(value.toString());
    }

    public int getIntValue(String name) throws Exception {
        return (int)getLongValue(name);
    }

    public java.sql.Date getDate(String name) throws Exception {
        Object value = value(name);
        if (value instanceof java.util.Date)
            return new java.sql.Date(((java.util.Date)value).getTime());
        return (value == null || value.toString().length() == 0) ? null : java.sql.Date.valueOf(value.toString());
    }
}
