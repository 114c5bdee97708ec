/*
 * Converts between Java objects (Map, Collection, String, Number, Boolean, Date and null) and JSON
 * text. render walks an object recursively and appends to one StringBuffer. parse passes the text
 * to a private recursive-descent JsonParser, which tracks its read position in _psn and builds
 * HashMap, ArrayList, String, Integer, Long, Double, Boolean or null values. A Date is rendered as
 * a quoted string in DATE_FORMAT and comes back from parse as a plain String, not a Date. main
 * renders a sample structure, parses it, renders it again and prints both texts if they differ.
 */
package branobex.integration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convert data structures to and from JSON.
 */
public class JsonUtil  {

    /**
     * Used only by renderString, to report control characters that it drops from the output.
     */
    private static Log log = LogFactory.getLog(JsonUtil.class);

    
    /**
     * SimpleDateFormat pattern with single-letter fields, so month, day, hour, minute and second
     * are printed without zero padding, followed by the AM/PM marker and the zone name.
     */
    public static final String DATE_FORMAT ="M/d/y H:m:s a z";

    /************************************************************************
     * 
     * Rendering API
     * 
     ***********************************************************************/

    public static String render(Object object) throws Exception {
        // A null argument returns null, not the text "null"; the literal null is only written for
        // null values nested inside a map or collection.
        String json = null;
        if (object != null) {
            StringBuffer b = new StringBuffer();
            render(b, object);
            if (b.length() > 0)
                json = b.toString();
        }
        return json;
    }
    
    /**
     * Appends the JSON form of object to b, recursing into maps and collections. Booleans and
     * Numbers use toString, so a Float 3.14159 is written as 3.14159. Members are separated by ",
     * " and keys by " : ". Any unlisted type throws, for example a Character or an array.
     */
    private static void render(StringBuffer b, Object object) 
        throws Exception {
        if (object == null) {
            b.append("null");
        } else if (object instanceof Boolean) {
            b.append(object.toString());
        } else if (object instanceof String) {
            renderString(b, (String)object);
        } else if (object instanceof Number) {
            b.append(object.toString());
        } else if (object instanceof Map) {
            int count = 0;
            b.append("{");
            Iterator it = ((Map)object).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Entries whose key is not a String are skipped without error, so a map holding
                // "a"→1 and 2→3 renders as {"a" : 1}.
                if (key instanceof String) {
                    // count grows only for rendered entries, so a skipped key never leaves a stray
                    // or leading comma.
                    if (count++ > 0) {
                        b.append(", ");
                    }
                    renderString(b, (String)key);
                    b.append(" : ");
                    render(b,value);
                }
            } 
            b.append("}");
        } else if (object instanceof Collection) {
            int count = 0;
            b.append("[");
            // Elements are written in the collection's iteration order.
            Iterator it = ((Collection)object).iterator();
            while (it.hasNext()) {
                if (count > 0) {
                    b.append(", ");
                }              
                render(b, it.next());
                count++;
            } 
            b.append("]");
        } else if (object instanceof Date) {
            renderDate(b,(Date)object);
        } else {
            throw new Exception("Unable to render object of class: " + 
                                object.getClass().getName());
        }
    }

    /**
     * Render a date into a JSON string.
     * JSON is time zone blind, so a new DateFormat is created here with
     * its time zone set to the default before formatting.
     */
    private static void renderDate(StringBuffer b, Date d) {
        // A new instance on each call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // across callers of this static method.
        DateFormat df =  new SimpleDateFormat(DATE_FORMAT);
        // The z field in DATE_FORMAT then prints this default zone's name.
        df.setTimeZone(TimeZone.getDefault());
        String datestr = df.format(d);
        b.append("\"");
        b.append(datestr);
        b.append("\"");
    }

    /**
     * Render a string into a JSON string.
     */
    private static void renderString(StringBuffer b, String s) 
        throws Exception {

        // The string is escaped in a single pass as it is copied, so the buffer is never edited
        // after writing.
        b.append("\"");

        // run through the string once so we don't have to insert
        // escape sequences in the StringBuffer

        int max = s.length();
        for (int i = 0 ; i < max ; i++) {

            char ch = s.charAt(i);

            // A quote or backslash is prefixed with a backslash, so a"b is written as "a\"b".
            if (ch == '\"' || ch == '\\') {
                b.append("\\");
                b.append(ch);
            }
            else if (ch == '\b') 
                b.append("\\b");
            else if (ch == '\f') 
                b.append("\\f");
            else if (ch == '\n') 
                b.append("\\n");
            else if (ch == '\r') 
                b.append("\\r");
            else if (ch == '\t') 
                b.append("\\t");
                
            else if (isUnicodeControl(ch)) {
                // control characters are not rendered, only logged
                int ival = ch;
                log.error("Unable to render unicode character in string: " + s);
                log.error("  Character " + new Integer(ival).toString() + 
                          " at position " +
                          new Integer(i).toString());
            }

            else 
                b.append(ch);
        }

        b.append("\"");
    }
    
    /**
     * Covers codes below 32, DEL (127) and the range 128 to 159.
     */
    private static boolean isUnicodeControl(char ch) {
        // Checked only after the \b, \f, \n, \r and \t cases, so those five get escapes instead of
        // being dropped. Characters above 159 are appended unescaped.
        return (ch < 32 || ch == 127 || (ch >= 128 && ch <= 159)) ; 
    }
    

    /************************************************************************
     * 
     * Parsing API
     * 
     ************************************************************************/

    public static Object parse(String json) throws Exception {
        // Null or empty input returns null. Only the first value is read, so trailing text is
        // ignored: "1 2" parses to 1.
        Object value = null;
        if (json != null) {
            int length = json.length();
            if (length > 0) {
                // A new parser is made on each call because the parser keeps its position and
                // string buffer as fields.
                JsonParser p = new JsonParser();
                value = p.parse(json);
            }
        }
        return value;
    }

    /************************************************************************
     *
     * Main
     *
     ************************************************************************/

    public static void println(Object o) {
        System.out.println(o);
    }

    public static void main(String[] args) {
        try {
            List list = new ArrayList();
            list.add("foo");
            list.add(new Integer(42));
            list.add(new Float(3.14159));
            list.add(new Date());
            list.add(new ArrayList());
            list.add(new HashMap());
            Map child = new HashMap();
            // A null value keeps its key: it renders as null, and the parser stores null under
            // "null" again.
            child.put("null", null);
            child.put("true", new Boolean(true));
            child.put("false", new Boolean(false));

            Map obj = new HashMap();
            obj.put("name", "result");
            obj.put("stuff", list);
            obj.put("more",child);

            // Key order in the output follows HashMap iteration, so the comparison with json2
            // depends on the parsed map iterating in the same order.
            String json = render(obj);
            println("JSON rendered:" );
            println(json);
            Object parsed = parse(json);
            println("JSON parsed:");
            println(parsed);
            String json2 = render(parsed);
            if (!json.equals(json2)) {
                println("JSON mismatch!:");
                println(json2);
            }
        }
        catch (Throwable t) {
            println(t);
        }
    }

    /************************************************************************
     *
     * Inner Classes
     *
     ***********************************************************************/

    /**
     * Recursive descent parser for JSON.
     */
    private static class JsonParser {

        /**
         * Input text; set by parse and read by every other method.
         */
        String _json;
        int _length;
        /**
         * Current read index, shared by all parse methods. Each method leaves it just past the
         * text it consumed, which is how the callers continue.
         */
        int _psn;
        /**
         * Reused for each string value and cleared at the start of parseString. Strings cannot
         * nest, so one buffer is enough.
         */
        StringBuffer _string;

        public JsonParser() {
            _string = new StringBuffer();
        }
    
        public Object parse(String json) throws Exception {
    
            Object value = null;
            if (json != null) {
                _json = json;
                _length = json.length();
                _psn = 0;
                if (_length > 0)
                    value = advance();
            }
            return value;
        }
    
        /**
         * Skips whitespace, then chooses a value parser from the next character. At end of input
         * it returns null without error, and each caller checks for that case.
         */
        private Object advance() throws Exception {
    
            Object value = null;
            skipWhitespace();

            if (_psn < _length) {
                char ch = _json.charAt(_psn);
    
                if (ch == '\"') 
                    value = parseString();
                
                else if (ch == '[') 
                    value = parseArray();
                
                else if (ch == '{') 
                    value = parseObject();
                
                else if (_json.startsWith("null", _psn)) 
                    _psn += 4;
            
                else if (_json.startsWith("true", _psn)) {
                    value = new Boolean(true);
                    _psn += 4;
                }
                else if (_json.startsWith("false", _psn)) {
                    value = new Boolean(false);
                    _psn += 5;
                }
                else {
                    // assume a number
                    value = parseNumber();
                }
            }
            return value;
        }   
    
        private void skipWhitespace() {
            while (_psn < _length && Character.isWhitespace(_json.charAt(_psn))) {
                _psn++;
            }
        }
    
        private Object parseString() throws Exception {
    
            // start points at the opening quote and is used only in error messages.
            int start = _psn;
            char ch;
    
            _string.setLength(0);
            _psn++;
            // ch stays 0 if the input ends right after the opening quote, so the check after the
            // loop reports it as unterminated.
            ch = 0;
    
            while (_psn < _length) {
        
                // _psn is advanced past every character read, including the closing quote, so the
                // caller resumes after the string.
                ch = _json.charAt(_psn++);
                if (ch == '\"')
                    break;
    
                if (ch == '\\') {
                    // A backslash as the last input character has nothing to escape.
                    if (_psn >= _length) {
                        throw new Exception("Unfinished escape sequence: " +
                                            _json.substring(start));
                    }
                    ch = _json.charAt(_psn++);
                    if (ch == 'b')
                        _string.append("\b");
                    else if (ch == 'f')
                        _string.append("\f");
                    else if (ch == 'n')
                        _string.append("\n");
                    else if (ch == 'r') 
                        _string.append("\r");
                    else if (ch == 't')
                        _string.append("\t");
                    else if (ch == 'u') {
                        // escaped unicode characters are not supported
                        throw new Exception("Unable to parse escaped hex character: " + _json.substring(start));
                    }
                    else 
                        // just keep whatever was escaped
                        _string.append(ch);
                    // an escaped quote does not close the string
                    ch = 0;
                } 
                else 
                    _string.append(ch);
    
            }
                                         
            // Reaching end of input without reading an unescaped quote leaves ch as the last
            // ordinary character or 0. For example "ab with no closing quote ends with ch == 'b'
            // and throws.
            if (ch != '\"')
                throw new Exception("Unterminated string: " + _json.substring(start));

            return _string.toString();
        }
    
        /**
         * ch holds the last delimiter read, and the loop ends once ']' has been consumed. A comma
         * followed by ']' also ends the list, so [1,] yields one element.
         */
        private Object parseArray() throws Exception {

            int start = _psn;
            char ch;

            List array = new ArrayList();
        
            _psn++;
            ch = 0;

            while (_psn < _length && ch != ']') {
        
                skipWhitespace();
    
                if (_psn < _length) {

                    ch = _json.charAt(_psn);
                    // Handles both the empty array [] and the ']' reached after a comma.
                    if (ch == ']') {
                        _psn++;
                    }
                    else {
                        array.add(advance());

                        skipWhitespace();
    
                        if (_psn < _length) {

                            // The delimiter after each element is consumed here. If input ends
                            // right after an element, ch is still that element's first character,
                            // so the check after the loop throws.
                            ch = _json.charAt(_psn++);
                            if (ch != ',' && ch != ']') {
                                throw new Exception("Array elements not delminted: " + _json.substring(start));
                            }
                        }
                    }
                }   
            }

            if (ch != ']')

                throw new Exception("Unterminated array: " + _json.substring(start));

            return array;
        }
    
        /**
         * Keys and values are read with advance. Each pair is stored in a HashMap, so the order of
         * members is not kept.
         */
        private Object parseObject() throws Exception {

            int start = _psn;
            char ch;
            Map object = new HashMap();
    
            _psn++;
            ch = 0;

            while (_psn < _length && ch != '}') {

                skipWhitespace();
                if (_psn < _length) {

                    ch = _json.charAt(_psn);
                    if (ch == '}') {
                        _psn++;
                    }
                    else {

                        // The comma after a member's value is not consumed inside that pass, so
                        // this step is what skips the separator before the next key.
                        if (ch == ',')
                            // blow past the comma
                            // !! this is supposed to be a syntax error but
                            // we'll handle it for now
                            _psn++;

                        Object attribute = advance();
                        // Covers keys such as {1:2} and also a missing key at end of input,
                        // because advance then returns null.
                        if (!(attribute instanceof String))
                            throw new Exception("Object attribute name not a string: " + attribute);
    
                        skipWhitespace();
                        if (_psn >= _length)
                            throw new Exception("Untermated attribute: " + _json.substring(start));

                        ch = _json.charAt(_psn++);
                        if (ch != ':')
                            throw new Exception("Missing attribute delimiter: " + _json.substring(start));

                        // Reads the member's value, which may be any JSON value.
                        Object value = advance();

                        // With a duplicate key, the later value replaces the earlier one.
                        object.put((String)attribute, value);
                    }
                }
            }

            if (ch != '}')
                throw new Exception("Unterminated object:" + _json.substring(start));
    
            return object;
        }
    
        private Object parseNumber() throws Exception {
    
            Object number = null;
 
            int start = _psn;
            char ch = _json.charAt(_psn++);
            // The first character is consumed before the check, so _psn-1 points at it in the
            // message.
            if (ch != '-' && !Character.isDigit(ch)) {
                throw new Exception("Invalid number initial character: " +
                                    _json.substring(_psn-1));
            }
    
            // !! this is pretty loose, can improve
            boolean smellsFloat = false;

            // Consumes digits and the characters '.', 'e', 'E', '+' and '-' until any other
            // character. That character is left for the caller as a delimiter.
            while (_psn < _length) {
                ch = _json.charAt(_psn);
                // NumberFormatException will catch the deeper badness
                if (ch == '.' || ch == 'e' || ch == 'E' || ch == '+' || ch == '-') {
                    // Any '.', 'e', 'E', '+' or '-' after the first character makes the token a
                    // Double. Ill-formed tokens such as "1-2" are left for the Double constructor to
                    // reject.
                    smellsFloat = true;
                    _psn++;
                }
                else if (Character.isDigit(ch)) {
                    _psn++;
                }
                else {
                    break;
                }
            }

            String token = _json.substring(start, _psn);
            try {
                if (smellsFloat) {
                    number = new Double(token);
                }
                else {
                    // look for longs or ints
                    Long longNum = new Long(token);
                    // Integer is chosen only when the int value prints back as exactly the token.
                    // "42" gives Integer 42. "3000000000" does not fit an int and stays Long.
                    // "007" prints back as "7", so it stays Long 7.
                    if (String.valueOf(longNum.intValue()).equals(token)) {
                        number = new Integer(token);
                    }
                    else {   
                        number = longNum;
                    }
                }
            }
            catch (NumberFormatException nfe) {
                // Covers tokens such as "-" alone, "1-2", and integers too large for a long, which
                // makes the Long constructor throw.
                throw new Exception("Invalid number: " + token);
            }

            return number;
        }
    }

}
