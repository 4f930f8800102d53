/*
 * Splits a URL string into scheme, host, port, path, query and fragment with a single-pass
 * character scanner, keeps them as mutable fields, and rebuilds a URL string from them. The query
 * has two forms: the raw string in query and the decoded multi-valued map in params. makeParams
 * turns the raw string into the map on first parameter access and then nulls the string, while
 * setQuery nulls the map, so only one form is ever current. getQuery and getURL encode the map
 * again with the instance charset. The values set by reset also mean "unset" to padding and
 * getURL.
 */
package ae.melvovel.app.tool;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class URL {
    /**
     * Checked exception that parse, getFullURL and padding(String) throw; its constructor is
     * package-private, so only this package creates it.
     */
    public static class URLParseThrow extends Exception {
        private static final long serialVersionUID = 1L;
        URLParseThrow(String msg) {
            super(msg);
        }
    }

    public static final Pattern UrlExp = Pattern.compile("(?:(.*?):)?[\\/]{2}([^\\/\\?#]*)([^\\?#]*)([^#]*)(.*)");//[协议]:[//主机]:[端口][路径][查询][哈希]
    /**
     * Group 1 is the directory part and must start with '/'. Group 2 is the last segment, and
     * group 3 is its extension: "/a/b.txt" gives "/a/", "b.txt" and "txt".
     */
    public static final Pattern PathExp = Pattern.compile("(/.*?)([^/]*?(?:\\.([^\\.]+))?)$");

    private Charset charset;
    private String  scheme;
    private String  host;
    /**
     * A value of 80 is left out by getURL and is replaced by padding, whatever the scheme.
     */
    private int     port;
    private String  path;
    private String  query;
    private String  hash;

    /**
     * Decoded keys mapped to their values in insertion order; a null list entry is a key written
     * without '='. When this field is null, the query field is the current form.
     */
    private LinkedHashMap<String, ArrayList<String>> params;

    public URL(String url, Charset charset) throws URLParseThrow {
        if(charset==null)
            throw new IllegalArgumentException("charset不能为null");
        // parse calls reset, which sets the charset back to the default, so the given charset must
        // be assigned after parsing or it would be lost.
        parse(url);
        this.charset = charset;
    }
    public URL(String url) throws URLParseThrow {
        this(url, Code.UTF8);
    }
    /**
     * Gives the reset state, which getURL renders as an empty string because host, path, query and
     * hash are all empty or null.
     */
    public URL() {
        reset();
    }
    public URL copy() {
        URL new_url = new URL();
        // setAll copies each parameter list, so adding values to the copy leaves this instance
        // unchanged; the strings themselves are shared.
        new_url.setAll(this);
        return new_url;
    }
    public void setAll(URL url) {
        charset = url.charset;
        scheme  = url.scheme;
        host    = url.host;
        port    = url.port;
        path    = url.path;
        query   = url.query;
        hash    = url.hash;
        // setAllParams nulls query, so a source that holds params passes on only its map, and a
        // source without params passes on its raw query.
        if(url.params==null)
            params = null;
        else
            setAllParams(url.params);
    }
    /**
     * Deep-copies the map into new lists and drops the raw query; the params argument must not be
     * null, since entrySet is called on it.
     */
    public void setAllParams(LinkedHashMap<String, ArrayList<String>> params) {
        query = null;
        this.params = new LinkedHashMap<String, ArrayList<String>>();
        for(Map.Entry<String, ArrayList<String>> ent:params.entrySet()) {
            ArrayList<String> list = new ArrayList<String>();
            for(String s:ent.getValue())
                list.add(s);
            this.params.put(ent.getKey(), list);
        }
    }
    public void padding(String url) throws URLParseThrow {
        padding(new URL(url));
    }
    public void padding(URL url) {
        if(this.scheme.equals("http"))
            this.scheme = url.scheme;
        if(this.host.length()==0)
            this.host = url.host;
        if(this.port==80)
            this.port = url.port;
        if(this.path.length()==0)
            this.path = url.path;
        if((this.query==null||this.query.length()==0)&&(this.params==null||this.params.isEmpty())) {
            // Converts url's own raw query into params, which changes url, before the map is
            // copied here.
            url.parseParams();
            setAllParams(url.params);
        }
        if(this.hash==null)
            this.hash = url.hash;
    }
    public void reset() {
        charset = Code.UTF8;
        scheme  = "http";
        host    = "";
        port    = 80;
        path    = "";
        query   = null;
        hash    = null;
        params = null;
    }
    /**
     * Accepts only ASCII letters, digits and '-', '_', '.', '%'; anything else throws with its
     * 1-based position. Only characters before '?' or '#' are checked this way.
     */
    private char checkChar(int i, char chr) throws URLParseThrow {
        if(!(('a'<=chr&&chr<='z')||('0'<=chr&&chr<='9')||('A'<=chr&&chr<='Z'))) {
            switch(chr) {
                case '-':case '_':case '.':case '%':
                    break;
                default:
                    throw new URLParseThrow("第个"+(i+1)+"字符无效");
            }
        }
        return chr;
    }
    /**
     * res collects the component being read, and the flags record which one that is. Text before
     * "//" is the scheme, then comes the host up to ':' plus digit or '/', and the first '/' after
     * that starts a path that absorbs everything up to '?' or '#'. Without "//", leading text is a
     * path, so "a/b" gives an empty host and path "a/b". Example: "localhost:8080/x" gives host
     * localhost, port 8080, path "/x".
     */
    public void parse(String url) throws URLParseThrow {
        reset();
        if(url!=null) {
            int len = url.length();
            final StringBuilder res = new StringBuilder(len);
            boolean hasReadScheme = false;
            boolean hasReadHost   = false;
            boolean isReadHost    = false;
            boolean isReadPort    = false;
            boolean isReadPath    = false;
            boolean isReadQuery   = false;
            char chr;
            loop:
            for(int i=0;i<len;i++) {
                chr = url.charAt(i);
                switch(chr) {
                    case ':': {
                        // A ':' at the very end is always an error.
                        if(i+1<len) {
                            chr = url.charAt(i+1);
                            if('0'<=chr&&chr<='9') {
                                // A colon followed by a digit starts the port; it needs non-empty
                                // host text and must come before any port or path.
                                if(hasReadHost||isReadPort||isReadPath||res.length()==0)
                                    throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                hasReadHost = true;
                                host = res.toString();
                                res.setLength(0);
                                isReadPort = true;
                                break;
                            }
                            else {
                                // Otherwise the colon separates the scheme, which is allowed only
                                // once, before host, port and path, and only after non-empty text.
                                if(hasReadScheme||isReadHost||isReadPort||isReadPath||res.length()==0)
                                    throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                // When the colon is not followed by "/", the colon and the checked
                                // characters up to the next ':' are added to res. That next ':' is
                                // scanned again through --i, so it can still start a port: "a:b:1"
                                // gives host "a:b" and port 1. Without a second colon, parsing
                                // fails.
                                if(i+2<len&&url.charAt(i+2)!='/') {
                                    res.append(':');
                                    for(++i;i<len;i++) {
                                        chr = url.charAt(i);
                                        if(chr==':')
                                            break;
                                        res.append(checkChar(i, chr));
                                    }
                                    if(i==len)
                                        throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                    --i;
                                    break;
                                }
                                else {
                                    if(chr=='/')
                                        ++i;
                                    else
                                        throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                }
                            }
                        }
                        else
                            throw new URLParseThrow("第个"+(i+1)+"字符无效");
                    }
                    // "scheme:/" continues as a slash at the new position
                    case '/': {
                        // In the port or host state, a '/' stores the text read so far and starts
                        // the path; an empty port or host is an error.
                        if(!isReadPath) {
                            if(isReadPort) {
                                if(res.length()==0)
                                    throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                port = Num.parseInt(res.toString());
                                res.setLength(0);
                            }
                            else {
                                if(isReadHost) {
                                    if(res.length()==0)
                                        throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                    host = res.toString();
                                    hasReadHost = true;
                                    res.setLength(0);
                                }
                                else {
                                    // A "//" counts as the scheme separator only at the start or
                                    // right after ':', so "a//b" throws. With nothing before it,
                                    // as in "//h/p", the scheme stays the default "http".
                                    if(i+1<len&&!hasReadScheme&&url.charAt(i+1)=='/') {
                                        if(i!=0&&url.charAt(i-1)!=':')
                                            throw new URLParseThrow("//前面缺少:");
                                        hasReadScheme = true;
                                        if(res.length()!=0) {
                                            scheme = res.toString();
                                            res.setLength(0);
                                        }
                                        isReadHost = true;
                                        // Skips the second slash, and break keeps both slashes out
                                        // of res, so the host text starts clean.
                                        i++;
                                        break;
                                    }
                                }
                            }
                        }
                        // Every '/' inside the path is kept, and the first one after the host
                        // becomes the leading '/' of the path.
                        res.append('/');
                        isReadPath = true;
                    } break;
                    // Stores whichever component is in progress, with bare text becoming the path,
                    // then copies the raw query without checkChar. "a?" gives query "" rather than
                    // null, so getURL writes the '?' again.
                    case '?': {
                        if(isReadPath)
                            path = res.toString();
                        else {
                            if(isReadPort) {
                                if(res.length()==0)
                                    throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                port = Num.parseInt(res.toString());
                            }
                            else {
                                if(isReadHost) {
                                    if(res.length()==0)
                                        throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                    host = res.toString();
                                }
                                else
                                    path = res.toString();
                            }
                        }
                        res.setLength(0);
                        isReadQuery = true;
                        for(int j=i+1;j<len;j++) {
                            chr = url.charAt(j);
                            switch(chr) {
                                case '#':
                                    // Sets i just before '#', so the outer loop's i++ lands on it
                                    // and the '#' case stores the query, because isReadQuery is
                                    // now true.
                                    i = j-1;
                                    continue loop;
                                default:
                                    res.append(chr);
                                    continue;
                            }
                        }
                        query = res.toString();
                    } return;
                    // Everything after the first '#' becomes the hash, including further '?' or
                    // '#'; "x#" gives hash "".
                    case '#': {
                        if(isReadQuery)
                            query = res.toString();
                        else {
                            if(isReadPath)
                                path = res.toString();
                            else {
                                if(isReadPort) {
                                    if(res.length()==0)
                                        throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                    port = Num.parseInt(res.toString());
                                }
                                else {
                                    if(isReadHost) {
                                        if(res.length()==0)
                                            throw new URLParseThrow("第个"+(i+1)+"字符无效");
                                        host = res.toString();
                                    }
                                    else
                                        path = res.toString();
                                }
                            }
                        }
                        res.setLength(0);
                        for(int j=i+1;j<len;j++)
                            res.append(url.charAt(j));
                        hash = res.toString();
                    } return;
                    default:
                        res.append(checkChar(i, chr));
                }
            }
            if(isReadPath)
                path = res.toString();
            else {
                if(isReadPort) {
                    if(res.length()==0)
                        throw new URLParseThrow("无端口");
                    port = Num.parseInt(res.toString());
                }
                else {
                    if(isReadHost) {
                        if(res.length()==0)
                            throw new URLParseThrow("无主机名");
                        host = res.toString();
                    }
                    else
                        path = res.toString();
                }
            }
        }
    }
    /**
     * Parses the raw query once with the current charset and then nulls it, so later output is
     * encoded again: "q=a%20b" comes back as "q=a+b".
     */
    private LinkedHashMap<String, ArrayList<String>> makeParams() {
        if(this.params!=null)
            return this.params;
        this.params = parseQuery(query, charset);
        query = null;
        return this.params;
    }
    /**
     * Used by padding and setCharset to fix the query into map form before they change state.
     */
    public URL parseParams() {
        makeParams();
        return this;
    }
    /**
     * Appends to the key's existing values, while setParam replaces them all with one; a null
     * value is written as a bare key.
     */
    public URL putParam(String key, String value) {
        putParam(makeParams(), key, value);
        return this;
    }
    public URL setParam(String key, String value) {
        ArrayList<String> list = new ArrayList<String>(1);
        list.add(value);
        makeParams().put(key, list);
        return this;
    }
    public URL removeParam(String key) {
        makeParams().remove(key);
        return this;
    }
    /**
     * With both forms null, getQuery returns null and getURL writes no '?'.
     */
    public URL clearParams() {
        if(params!=null)
            this.params = null;
        query = null;
        return this;
    }
    public int getParamsSize() {
        return makeParams().size();
    }
    public String getParam(String key) {
        // Returns null both for a missing key and for a key written without '='; containsParam
        // tells these cases apart.
        ArrayList<String> list = makeParams().get(key);
        if(list!=null&&list.size()>0)
            return list.get(0);
        return null;
    }
    public ArrayList<String> getParamValues(String key) {
        // The list returned is the one stored in the map, so changing it changes this URL's query.
        return makeParams().get(key);
    }
    public boolean containsParam(String key) {
        return makeParams().containsKey(key);
    }
    public String getInfo() {
        JSONObject json = new JSONObject();
        // A JSONException is swallowed, so the fields put before it are still returned.
        try {
            json.put("charset", charset.name());
            json.put("scheme", scheme);
            json.put("host", host);
            json.put("port", port);
            json.put("path", path);
            json.put("query", getQuery());
            json.put("hash", hash);
        } catch(JSONException e) {}
        return json.toString();
    }
    @Override
    @Deprecated
    public String toString() {
        return getURL();
    }

    /**
     * 获取完整URL，无论是否为完整URL
     */
    public String getURL() {
        StringBuilder str = new StringBuilder();
        // The scheme and host are written only when a host is set, and a '/' is inserted when the
        // path is empty or relative. Without a host, the result is the bare path, query and hash.
        if(host.length()!=0) {
            str.append(scheme).append("://").append(host);
            if(port!=80)
                str.append(':').append(port);
            if(this.path.length()==0)
                str.append('/');
            else if(this.path.charAt(0)!='/')
                str.append('/');
        }
        if(this.path.length()!=0)
            str.append(this.path);
        String query = getQuery();
        if(query!=null)
            str.append('?').append(query);
        if(this.hash!=null)
            str.append('#').append(this.hash);
        return str.toString();
    }

    /**
     * 获取完整URL，如不为完整URL，抛出URLParseThrow
     */
    public String getFullURL() throws URLParseThrow {
        if(host.length()==0)
            throw new URLParseThrow("URL的主机不存在");
        return getURL();
    }
    public String getFileName() {
        return Filer.getName(path);
    }




    public Charset getCharset() {
        return charset;
    }
    public void setCharset(Charset charset) {
        if(charset==null)
            throw new IllegalArgumentException("charset不能为null");
        // The query is decoded with the old charset first, so that output encodes it again in the
        // new one instead of misreading the raw bytes.
        parseParams();
        this.charset = charset;
    }
    public String getScheme() {
        return scheme;
    }
    public void setScheme(String scheme) {
        if(scheme==null)
            throw new IllegalArgumentException("URL的协议不能为null");
        this.scheme = scheme;
    }
    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        if(host==null)
            throw new IllegalArgumentException("URL的主机名不能为null");
        this.host = host;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        if(path==null)
            throw new IllegalArgumentException("URL的路径不能为null");
        this.path = path;
    }
    public String getQuery() {
        // Does not convert the raw query; when params is set, it writes one key=value pair per
        // value, repeats the key for each value and joins them with '&'. A key with an empty list
        // writes nothing, and an empty map returns null.
        if(this.params==null)
            return this.query;
        else if(!this.params.isEmpty()) {
            StringBuilder query = new StringBuilder();
            String key;
            for(Map.Entry<String, ArrayList<String>> ent:this.params.entrySet()) {
                key  = encode(ent.getKey(), this.charset);
                for(String value:ent.getValue()) {
                    if(query.length()>0)
                        query.append('&');
                    query.append(key);
                    if(value!=null) {
                        query.append("=");
                        query.append(encode(value, this.charset));
                    }
                }
            }
            return query.toString();
        }
        return null;
    }
    
    /**
     * The string is stored as given and is decoded with the charset only when a parameter is first
     * accessed.
     */
    public void setQuery(String query) {
        this.query = query;
        this.params = null;
    }
    
    public LinkedHashMap<String, ArrayList<String>> getParams() {
        return makeParams();
    }
    
    public void setParams(LinkedHashMap<String, ArrayList<String>> params) {
        this.query  = null;
        // Keeps the caller's map itself, unlike setAllParams, so later parameter changes also
        // change that map; null leaves the URL with no query.
        this.params = params;
    }
    
    public String getHash() {
        return hash;
    }
    public void setHash(String hash) {
        this.hash = hash;
    }

    
    
    
    
    
    
    
    /**
     * Splits on '&', and the first '=' in a segment separates key from value, so "a" alone gets a
     * null value. At '&' every segment is added, even an empty one, so "a&&b" adds an "" key. The
     * last segment is added only when its key is not empty.
     */
    public static LinkedHashMap<String, ArrayList<String>> parseQuery(String query, Charset charset) {
        LinkedHashMap<String, ArrayList<String>> params = new LinkedHashMap<String, ArrayList<String>>();
        if(query!=null) {
            StringBuilder key = new StringBuilder(), value = null;
            StringBuilder temp = key;
            char chr;
            int n = query.length();
            for(int i=0;i<n;i++) {
                chr = query.charAt(i);
                switch(chr) {
                    case '&':
                        putParam(params,
                                 decode(key.toString(), charset),
                                 value==null?null:decode(value.toString(), charset));//decode
                        // key is emptied only after its text has been passed to putParam, so the
                        // same builder can be reused for the next segment.
                        temp = key;
                        key.setLength(0);
                        value = null;
                        break;
                    case '=':
                        // The first '=' starts the value and later ones belong to it, so "a=b=c"
                        // gives "a" the value "b=c".
                        if(value==null)
                            temp = value = new StringBuilder();
                        else
                            temp.append(chr);
                        break;
                    default:
                        temp.append(chr);
                        break;
                }
            }
            if(key.length()>0)
                putParam(params,
                         decode(key.toString(), charset),
                         value==null?null:decode(value.toString(), charset));//decode
        }
        return params;
    }
    /**
     * Groups repeated keys in order: "a=1&a=2" maps a to ["1","2"].
     */
    private static void putParam(LinkedHashMap<String, ArrayList<String>> map, String key, String value) {
        ArrayList<String> list = map.get(key);
        if(list==null) {
            list = new ArrayList<String>(1);
            map.put(key, list);
        }
        list.add(value);
    }
    
    
    
    
    
    
    
    public static String encode(String str, Charset charset) {
        try {
            // URLEncoder writes form encoding, so a space becomes '+'. A null input, or an
            // exception such as an unsupported charset name, gives "".
            return str==null?"":URLEncoder.encode(str, charset.name());
        } catch(Exception e) {}
        return "";
    }
    public static String encode(String str) {
        return encode(str, Code.UTF8);
    }
    /**
     * A null input gives "". Text with malformed escapes, such as a literal "100%", is kept as it
     * is.
     */
    public static String decode(String str, Charset charset) {
        try {
            // URLDecoder also turns '+' into a space, so "a+b" decodes to "a b".
            return str==null?"":URLDecoder.decode(str, charset.name());
        } catch(Exception e) {}
        return str;
    }
    public static String decode(String str) {
        return decode(str, Code.UTF8);
    }
    
    
    /**
     * 安全提取URL，仅允许提取协议为http或https或相对路径可能用到的协议
     * 
     * @param url 英文url
     * @param defaultUrl 发生异常时返回
     * @return url.getURL()
     */
    public static String safe(String url, String defaultUrl) {
        try {
            // A null or empty input parses to the reset state, whose getURL is "" and so yields
            // defaultUrl.
            URL obj = new URL(url);
            if((obj.scheme.equals("")||obj.scheme.equals("http")||obj.scheme.equals("https"))) {
                String safeUrl = obj.getURL();
                if(safeUrl.length()==0)
                    return defaultUrl;
                return safeUrl;
            }
        } catch(URLParseThrow u) {}
        return defaultUrl;
    }
}
