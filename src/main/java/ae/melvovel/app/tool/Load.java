/*
 * Builds one HTTP GET or POST request over HttpURLConnection, sends it, records the response
 * status and headers, and returns the body as a stream, a byte array or decoded text. Callers
 * first set the URL, headers, parameters, proxy, timeouts and charset; the setters for timeouts,
 * charset and proxy refuse once a connection exists. getInputStream or postInputStream opens the
 * connection through getConnection, writes headers and parameters, and stores the response data.
 * getBytes and postBytes then read the body through readBytes, which caps the size and can
 * throttle the rate, and get and post decode it with dataToString. The fields in and conn carry
 * state between these calls until close releases them.
 */
package ae.melvovel.app.tool;

import ae.melvovel.app.data.MainValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Http连接工具
 */
public class Load {
    
    /**
     * Default for both timeouts, in ms. postInputStream also treats it as an "unset" marker: a
     * read timeout that still equals 30000, even if set explicitly, is replaced there.
     */
    private static final int defaultReadTimeout = 30_000;
    /**
     * Captures the charset token of a Content-Type header, case-insensitively. For example,
     * "text/html; charset=GBK" gives "GBK".
     */
    private static final Pattern ContentTypeCharsetExp=Pattern.compile("charset\\s*=\\s*([^;\\s]+)",Pattern.CASE_INSENSITIVE);
    /**
     * Captures the leading type/subtype before any ';' or whitespace. For example, "
     * application/json; charset=utf-8" gives "application/json".
     */
    private static final Pattern ContentTypeMimeExp=Pattern.compile("^\\s*([^;\\s]+?/[^;\\s]+)");
    /**
     * Looks in decoded page text for "Content-Type" followed by charset=, as in an HTML meta tag.
     * Since '.' does not match a line break, both must sit on one line.
     */
    private static final Pattern PageCharsetExp=Pattern.compile("Content-Type.+?charset\\s*=\\s*([^;\\s]+)",Pattern.CASE_INSENSITIVE);
    
    private int connTimeout=defaultReadTimeout;//与服务器连接的超时ms，默认30秒
    private int readTimeout=defaultReadTimeout;//读取等待的超时ms，默认30秒
    /**
     * readBytes checks this cap twice: once against the declared Content-Length and once against
     * the bytes actually read.
     */
    private int maxReadDataSize=5*1024*1024;//限制最大获取的数据量 5M
    /**
     * Stored in bytes per second, while the setter takes KiB. Zero means no throttling.
     */
    private int limitUpload=0; //限制上传（字节/秒）
    private int limitDownload=0;//限制下载（字节/秒）
    /**
     * When null, dataToString detects the charset and stores what it finds back here, so later
     * decodes reuse it.
     */
    private Charset charset;//数据的编码格式
    
    /**
     * GET parameters are written into this object, so it changes once a GET is sent.
     */
    private URL url;//访问的地址
    private Proxy proxy;//代理
    /**
     * postInputStream also switches this on when any file-type parameter is present.
     */
    private boolean isMultipart;//是否使用Multipart提交

    /**
     * Insertion-ordered, so parameters are sent in the order their keys were first added. Each key
     * holds a list so repeated keys are allowed.
     */
    private LinkedHashMap<String,ArrayList<Paramable>> params=new LinkedHashMap<>();//参数
    private LinkedHashMap<String,ArrayList<String>> heads=new LinkedHashMap<>();//头
    
    /**
     * Once this is non-null, getInputStream and postInputStream return it without sending again.
     */
    private InputStream in;
    /**
     * While non-null, the timeout, charset and proxy setters throw, and a fresh request is
     * refused.
     */
    private HttpURLConnection conn;

    /**
     * Null when the final URL after redirects cannot be parsed by URL.
     */
    private URL responseURL;//返回的url可能是跳转后的
    private int status;
    private String statusText;
    private String responseContentType;
    private LinkedHashMap<String,List<String>> responseHeads=new LinkedHashMap<>();//返回的头信息

    public URL getUrl(){return this.url;}
    public URL getResponseURL(){return this.responseURL;}
    public int getStatus(){return this.status;}
    public String getStatusText(){return this.statusText==null?"":this.statusText;}
    /**
     * Falls back to a MIME type guessed from the extension of the request URL path when the header
     * is missing or empty.
     */
    public String getResponseContentType(){
        return responseContentType==null||responseContentType.length()==0?Mime.getMime(Filer.getExtName(this.url.getPath())):this.responseContentType;
    }
    /**
     * Returns only type/subtype without parameters, with the same fallback to the URL path
     * extension when nothing matches.
     */
    public String getResponseMime(){
        String mime="";
        if(responseContentType!=null){
            Matcher m=ContentTypeMimeExp.matcher(this.responseContentType);
            if(m.find())mime=m.group(1);
        }
        if(mime.length()==0) mime=Mime.getMime(Filer.getExtName(this.url.getPath()));
        return mime;
    }
    /**
     * Returns the stored list itself, or a new empty list. The map is a plain LinkedHashMap, so
     * the key must match the header name's case exactly as the connection reported it.
     */
    public List<String> getResponseHead(String key){
        List<String> list = this.responseHeads.get(key);
        return list==null? new ArrayList<>():list;
    }
    public int getMaxReadDataSize(){return this.maxReadDataSize;}
    public void setMaxReadDataSize(int size){this.maxReadDataSize=size;}
    /**
     * Integer division back to KiB/s: setLimitUpload(3) stores 3072 and this returns 3.
     */
    public int getLimitUpload(){return limitUpload/1024;}
    public void setLimitUpload(int limit){limitUpload=limit*1024;}
    public int getLimitDownload(){return limitDownload/1024;}
    public void setLimitDownload(int limit){limitDownload=limit*1024;}
    public int getConnTimeout(){return this.connTimeout;}
    /**
     * Timeouts are applied to the connection in getConnection, so changes after that would have no
     * effect.
     */
    public void setConnTimeout(int connTimeout){
        if(conn!=null)throw new IllegalStateException("连接已创建，不能设置建立连接超时");
        this.connTimeout=connTimeout;
    }
    public int getReadTimeout(){return this.readTimeout;}
    public void setReadTimeout(int readTimeout){
        if(conn!=null)throw new IllegalStateException("连接已创建，不能设置等待读取超时");
        this.readTimeout=readTimeout;
    }
    public Charset getCharset(){return this.charset;}
    public void setCharset(Charset charset){
        if(conn!=null)throw new IllegalStateException("连接已创建，不能设置编码");
        this.charset=charset;
    }

    /**
     * Without a charset argument, charset stays null and the response text is detected in
     * dataToString.
     */
    public Load(URL url){this.url=url;}
    public Load(URL url,Charset charset){
        this.url=url;
        this.charset=charset;
    }
    public Load(URL url,Charset charset,int connTimeout,int readTimeout){
        this.url=url;
        this.charset=charset;
        this.connTimeout=connTimeout;
        this.readTimeout=readTimeout;
    }
    /**
     * The string forms parse the address with URL and propagate its parse error.
     */
    public Load(String url) throws URL.URLParseThrow {this.url=new URL(url);}
    public Load(String url,Charset charset) throws URL.URLParseThrow {
        this.url=new URL(url);
        this.charset=charset;
    }
    public Load(String url,Charset charset,int connTimeout,int readTimeout) throws URL.URLParseThrow {
        this.url=new URL(url);
        this.charset=charset;
        this.connTimeout=connTimeout;
        this.readTimeout=readTimeout;
    }

    /**
     * Close errors on the stream are ignored. Clearing both fields lets the same object send a new
     * request afterwards.
     */
    public void close() {
        if(in!=null){
            try {in.close();}catch(Exception e){}
            in=null;
        }
        if(conn!=null){
            conn.disconnect();
            conn=null;
        }
    }
    /**
     * Only allowed before the connection exists, because getConnection passes the proxy to
     * openConnection.
     */
    public Load setProxy(Proxy.Type type,String host,int port){
        if(conn!=null)throw new IllegalStateException("连接已创建，不能设置代理");
        this.proxy=new Proxy(type,new InetSocketAddress(host,port));
        return this;
    }
    /**
     * Forces multipart even when every parameter is a plain string.
     */
    public Load useMultipart(){
        isMultipart=true;
        return this;
    }

    /**
     * Appends to the key's list: putParam("a","1") then putParam("a","2") sends a=1 and a=2.
     * setParam below instead replaces the whole list with one value.
     */
    private Load putParam(String key,Paramable value){
        ArrayList<Paramable> list=params.get(key);
        if(list==null){
            list=new ArrayList<>(1);
            params.put(key,list);
        }
        list.add(value);
        return this;
    }
    private Load setParam(String key,Paramable value){
        ArrayList<Paramable> list=new ArrayList<>(1);
        list.add(value);
        params.put(key,list);
        return this;
    }
    public Load putParam(String key,String value){return putParam(key,new StringParam(value));}
    public Load setParam(String key,String value){return setParam(key,new StringParam(value));}
    /**
     * For byte, file and stream values, a null fileName together with being the only parameter
     * makes a POST send the raw content instead of a multipart form.
     */
    public Load putParam(String key,String fileName,byte[] value){return putParam(key,new BytesParam(fileName,value));}
    public Load setParam(String key,String fileName,byte[] value){return setParam(key,new BytesParam(fileName,value));}
    public Load putParam(String key,String fileName,File value){return putParam(key,new FileParam(fileName,value));}
    public Load setParam(String key,String fileName,File value){return setParam(key,new FileParam(fileName,value));}
    public Load putParam(String key,String fileName,InputStream value){return putParam(key,new InputStreamParam(fileName,value));}
    public Load setParam(String key,String fileName,InputStream value){return setParam(key,new InputStreamParam(fileName,value));}
    
    /**
     * Header keys follow the same append-versus-replace rule as parameters. At send time, the
     * first value of a key is set and the rest are added.
     */
    public Load putHead(String key,String value){
        ArrayList<String> list=heads.get(key);
        if(list==null){
            list=new ArrayList<>(1);
            heads.put(key,list);
        }
        list.add(value);
        return this;
    }
    public Load setHead(String key,String value){
        ArrayList<String> list=new ArrayList<>(1);
        list.add(value);
        heads.put(key,list);
        return this;
    }
    /**
     * Opens but does not connect; the connection is reused if it already exists. Any failure
     * converting the URL's full form to java.net.URL becomes LoadThrow. User-Agent is set here,
     * before the caller's headers are applied, so a caller's User-Agent header replaces it.
     */
    public HttpURLConnection getConnection() throws LoadThrow,IOException {
        if(this.conn!=null) return this.conn;
        java.net.URL url;
        try{url=new java.net.URL(this.url.getFullURL());}
        catch(Exception e){throw new LoadThrow("url无效");}
        if(proxy!=null) this.conn=(HttpURLConnection)url.openConnection(proxy);
        else this.conn=(HttpURLConnection)url.openConnection();
        this.conn.setConnectTimeout(connTimeout);
        this.conn.setReadTimeout(readTimeout);
        this.conn.setRequestProperty("User-Agent",MainValue.GetUserAgent());
        return this.conn;
    }
    public String get() throws LoadThrow,IOException {
        return dataToString(getBytes());
    }
    /**
     * The finally block closes and clears the stream even when reading fails, but conn stays set.
     * A second call on the same object therefore throws IllegalStateException unless close() is
     * called in between.
     */
    public byte[] getBytes() throws LoadThrow,IOException {
        getInputStream();
        try {return readBytes(in);}
        finally{
            if(in!=null){
                try{
                    in.close();
                    in=null;
                }catch(IOException e){}
            }
        }
    }
    public InputStream getInputStream() throws LoadThrow,IOException{
        if(this.in==null){
            // Reached only when a connection exists but its stream was already consumed or never
            // obtained.
            if(conn!=null) throw new IllegalStateException("连接已创建");
            if(params.size()>0){
                for(Map.Entry<String,ArrayList<Paramable>> ent : params.entrySet()){
                    String key=ent.getKey();
                    for(Paramable value : ent.getValue()){
                        // Only string parameters can be put into a query string; any other kind
                        // stops the request before the connection opens.
                        if(value.getParamType()!=ParamType.String)
                            throw new IllegalArgumentException(key+"参数的类型为"+value.getParamType()+"，不能通过get请求发送");
                        // GET parameters move into this.url itself, so getUrl() afterwards
                        // includes them and a later get after close() sends them once.
                        this.url.putParam(key,(String)value.getValue());
                    }
                }
                // Cleared so that a later request does not append the same values to the URL
                // again.
                params.clear();
            }
            getConnection();
            conn.setRequestMethod("GET");
            int n;
            for(Map.Entry<String,ArrayList<String>> ent : heads.entrySet()){
                String key=ent.getKey();
                n=0;
                for(String value : ent.getValue()){
                    n++;
                    if(n==1) conn.setRequestProperty(key,value);
                    else conn.addRequestProperty(key,value);
                }
            }
            // For error statuses, getInputStream throws, so the error stream is used instead,
            // which keeps 4xx/5xx bodies readable. The original exception is rethrown only when
            // there is no error body.
            conn.connect();
            try{
                in=conn.getInputStream();
            }catch(IOException e){
                in=conn.getErrorStream();
                if(in==null) throw e;
            }
            try{
                this.responseURL=new URL(conn.getURL().toString());
            }catch(URL.URLParseThrow urlpt){this.responseURL=null;}
            this.status=conn.getResponseCode();
            this.statusText=conn.getResponseMessage();
            this.responseContentType=conn.getContentType();
            // Cleared before copying so that headers from an earlier request on this object do not
            // linger.
            responseHeads.clear();
            responseHeads.putAll(conn.getHeaderFields());
        }
        return in;
    }
    
    public String post() throws LoadThrow,IOException {
        return dataToString(postBytes());
    }
    public byte[] postBytes() throws LoadThrow,IOException {
        postInputStream();
        try {return readBytes(in);}
        finally{
            if(in!=null){
                try{
                    in.close();
                    in=null;
                }catch(IOException e){}
            }
        }
    }
    public InputStream postInputStream() throws LoadThrow,IOException{
        if(this.in==null){
            if(conn!=null) throw new IllegalStateException("连接已创建");
            boolean isSendBytesOnly=false;//仅发送内容模式
            Paramable sendBytesOnlyFirst=null;
            // Skipped when useMultipart was called, so raw-body mode can then never be chosen. The
            // loop counts values and remembers the first file-type one. Once multipart is set,
            // each key's loop stops after counting one more value, so n ends at 1 only when
            // exactly one value exists in total.
            if(!isMultipart && params.size()>0){
                int n=0;
                for(Map.Entry<String,ArrayList<Paramable>> ent : params.entrySet()){
                    for(Paramable value : ent.getValue()){
                        n++;
                        if(!isMultipart){
                            if(value.getParamType().isFile){
                                isMultipart=true;
                                sendBytesOnlyFirst=value;
                            }
                        }else{
                            break;
                        }
                    }
                }
                //上传数据流的仅发送内容模式
                if(n==1 && isMultipart && sendBytesOnlyFirst.getFileName()==null){
                    // Raw mode: a single byte/file/stream parameter without a filename is sent as
                    // the whole body. For example, setParam("x", null, bytes) posts those bytes
                    // unwrapped.
                    isSendBytesOnly=true;
                }
            }
            //若是文件提交，超时设为300s，否则为10s
            if(readTimeout==defaultReadTimeout) readTimeout=isMultipart?300_000:10_000;
            getConnection();
            conn.setRequestMethod("POST");
            // Output must be enabled to write a request body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            int n;
            for(Map.Entry<String,ArrayList<String>> ent : heads.entrySet()){
                String key=ent.getKey();
                n=0;
                for(String value : ent.getValue()){
                    n++;
                    if(n==1) conn.setRequestProperty(key,value);
                    else conn.addRequestProperty(key,value);
                }
            }
            OutputStream out=null;
            try{
                if(!isSendBytesOnly){
                    if(isMultipart){//Multipart方式提交
                        // Random hex from Str.randomHex sits between fixed parts, so each request
                        // gets a different boundary.
                        String boundary = "---------------------------7de"+Str.randomHex(5,true)+"570fce";
                        // A non-positive value selects the default chunk size, since the total
                        // length of streamed files is not known in advance.
                        conn.setChunkedStreamingMode(-1);
                        conn.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                        conn.connect();

                        out=conn.getOutputStream();
                        // Each part is written as "--boundary", CRLF, part headers, CRLF, a blank
                        // CRLF, the content, then CRLF. The body ends with "--boundary--".
                        byte[] boundaryByte = ("--" + boundary).getBytes( Code.UTF8.name());
                        byte[] RN = "\r\n".getBytes( Code.UTF8.name());

                        for(Map.Entry<String,ArrayList<Paramable>> ent : params.entrySet()){
                            String key=ent.getKey();
                            for(Paramable value : ent.getValue()){
                                ParamType type=value.getParamType();
                                out.write(boundaryByte);
                                out.write(RN);
                                if(type==ParamType.String){
                                    out.write(("Content-Disposition: form-data; name=\""+key+"\"").getBytes( Code.UTF8.name()));
                                    out.write(RN);
                                }else{
                                    // A null filename becomes an empty filename attribute, and the
                                    // part's Content-Type is guessed from its extension.
                                    String fileName=value.getFileName();
                                    if(fileName == null) fileName="";
                                    StringBuilder typeStr = new StringBuilder();
                                    typeStr.append("Content-Type: ");
                                    typeStr.append(Mime.getMime(Filer.getExtName(fileName)));
                                    out.write(("Content-Disposition: form-data; name=\""+key+"\"; filename=\""+fileName+"\"").getBytes( Code.UTF8.name()));
                                    out.write(RN);
                                    out.write(typeStr.toString().getBytes( Code.UTF8.name()));
                                    out.write(RN);
                                }
                                out.write(RN);
                                sendParam(out,value);
                                out.write(RN);
                            }
                        }
                        out.write(boundaryByte);
                        out.write(( "--").getBytes( Code.UTF8.name()));
                        out.flush();
                    }else{//application方式提交
                        // The body is built in memory first so its exact length is known for
                        // fixed-length streaming. For example, a=1 and b=[x,y] become
                        // "a=1&b=x&b=y". The String cast holds because any file parameter would
                        // have selected multipart; with no parameters the body is empty.
                        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                        n=0;
                        for(Map.Entry<String,ArrayList<Paramable>> ent : params.entrySet()){
                            String key=ent.getKey();
                            for(Paramable value : ent.getValue()){
                                n++;
                                if(n>1)bytes.write('&');
                                bytes.write(URL.encode(key).getBytes( Code.UTF8.name()));
                                bytes.write('=');
                                bytes.write(URL.encode((String)value.getValue()).getBytes( Code.UTF8.name()));
                            }
                        }
                        conn.setFixedLengthStreamingMode(bytes.size());
                        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        conn.connect();

                        out=conn.getOutputStream();
                        out.write(bytes.toByteArray());
                        out.flush();
                    }
                }else{//仅发送内容模式
                    conn.setChunkedStreamingMode(-1);
                    // The key check is case-sensitive. Caller headers were already applied, so a
                    // caller-supplied "Content-Type" is left in place.
                    if(!heads.containsKey("Content-Type")) conn.setRequestProperty("Content-Type",Mime.data.getMime());
                    conn.connect();
                    out=conn.getOutputStream();
                    sendParam(out,sendBytesOnlyFirst);
                    out.flush();
                }
            }finally{if(out!=null)try{out.close();}catch(IOException e){}}
            
            try{
                in=conn.getInputStream();
            }catch(IOException e){
                in=conn.getErrorStream();
                if(in==null) throw e;
            }
            try{
                this.responseURL=new URL(conn.getURL().toString());
            }catch(URL.URLParseThrow urlpt){this.responseURL=null;}
            this.status=conn.getResponseCode();
            this.statusText=conn.getResponseMessage();
            this.responseContentType=conn.getContentType();
            this.responseHeads.clear();
            this.responseHeads.putAll(conn.getHeaderFields());
        }
        return in;
    }

    /**
     * A null value writes nothing, which leaves a multipart part with empty content.
     */
    private void sendParam(OutputStream out,Paramable param) throws IOException,LoadThrow {
        Object value=param.getValue();
        if(value==null) return;
        ParamType type=param.getParamType();
        try{
            switch(type){
                case String:
                    out.write(((String)value).getBytes( Code.UTF8.name()));
                    break;
                case Bytes: {
                    // Throttles by writing unit bytes per 50 ms slice. For example,
                    // setLimitUpload(100) gives 102400 B/s, so unit = 5120. After each slice, the
                    // code waits out the rest of the 50 ms on the array's monitor as a timed
                    // sleep.
                    if(this.limitUpload>0){
                        byte[] byts=(byte[])value;
                        int pos=0;
                        int unit=limitUpload*50/1000;
                        long prev=System.currentTimeMillis();
                        // Writes full units while more than one unit remains, then writes the
                        // tail. For 12000 bytes with unit 5120, it writes 5120, then 5120, then
                        // the remaining 1760.
                        for(int l=byts.length-unit;pos<l;){
                            out.write(byts,pos,unit);
                            pos+=unit;
                            //流量统计
                            long j=System.currentTimeMillis()-prev;
                            if(j<50L){
                                synchronized(byts){byts.wait(50L-j);}
                            }
                            prev=System.currentTimeMillis();
                        }
                        out.write(byts,pos,byts.length-pos);
                    }else{
                        out.write((byte[])value);
                    }
                    break;
                }
                case File:
                case InputStream:{
                    // Files are opened here and closed in the finally block. For streams, closing
                    // the channel made by Channels.newChannel also closes the caller's
                    // InputStream.
                    ReadableByteChannel read=null;
                    try{
                        if(type==ParamType.File){
                            read=new FileInputStream((File)value).getChannel();
                        }else read=Channels.newChannel((InputStream)value);
                        WritableByteChannel write=Channels.newChannel(out);
                        int len;
                        int unit=limitUpload*50/1000;
                        // Without a limit, copying uses a 16 KiB buffer; with a limit, the buffer
                        // is one 50 ms slice.
                        if(limitUpload<=0) unit=16*1024;
                        ByteBuffer buffer=ByteBuffer.allocate(unit);
                        long prev=System.currentTimeMillis();
                        do{
                            buffer.clear();
                            len=read.read(buffer);
                            buffer.flip();
                            //写数据
                            if(len==0) len=-1;//由于buffer非0，若读取到0可视为完成
                            if(len!=-1){
                                write.write(buffer);
                                //流量统计
                                if(limitUpload>0){
                                    long j=System.currentTimeMillis()-prev;
                                    if(j<50L){
                                        synchronized(buffer){buffer.wait(50L-j);}
                                    }
                                    prev=System.currentTimeMillis();
                                }else{
                                    // Without throttling there is no wait to interrupt, so the
                                    // interrupt flag is checked (and cleared) once per buffer to
                                    // allow aborting.
                                    if(Thread.interrupted()) throw new InterruptedException();
                                }
                            }
                        }while(len!=-1);
                    }finally{if(read!=null) try{read.close();}catch(IOException e){}}
                    break;
                }
                default:break;
            }
        }catch(InterruptedException e){
            throw new LoadThrow("上传被中断");
        }
    }
    private byte[] readBytes(InputStream in) throws LoadThrow,IOException{
        int bufferSize=8192;
        // The declared length only presizes the buffer: -1 or 0 falls back to 8192. A declared
        // length above the cap fails before anything is read.
        int contentLength=conn.getContentLength();
        if(contentLength<1){
            contentLength=bufferSize;
        }else{
            if(contentLength>maxReadDataSize) throw new LoadThrow("获取的数据超过限制");
        }
        ByteArrayOutputStream out=new ByteArrayOutputStream(contentLength);
        try{
            in.available();//下载网页缓存
            
            // Same slicing as upload. For example, setLimitDownload(200) gives 204800 B/s, so the
            // code reads up to 10240 bytes per 50 ms. Short reads make the actual rate lower
            // still.
            int unit=limitDownload*50/1000;
            if(limitDownload<=0) unit=bufferSize;
            byte[] byts=new byte[unit];
            int len;
            long prev=System.currentTimeMillis(),j;
            while((len=in.read(byts))!=-1){
                out.write(byts,0,len);
                // Checked after each write, so the buffer can exceed the cap by at most one read
                // before failing. This also covers servers that send more than they declared.
                if(out.size()>maxReadDataSize){//限制获取数据大小，防止恶意占用资源
                    throw new LoadThrow("获取的数据超过限制");
                }
                if(limitDownload>0){
                    j=System.currentTimeMillis()-prev;
                    if(j<50L){
                        synchronized(byts){byts.wait(50L-j);}
                    }
                    prev=System.currentTimeMillis();
                }else{
                    if(Thread.interrupted()) throw new InterruptedException();
                }
            }
        }catch(InterruptedException e){
            throw new LoadThrow("获取数据被中断");
        }
        return out.toByteArray();
    }
    /**
     * Tries, in order: the explicit charset, the charset in the response header, a meta charset in
     * the page, then byte-based detection by Filer.getBytesCharset. Unknown charset names make
     * Charset.forName throw and fall through to the next step. This reads conn, so it must run
     * after a request and before close().
     */
    private String dataToString(byte[] byt) throws UnsupportedEncodingException {
        if(this.charset!=null) return new String(byt,this.charset.name());//若指定了编码，用指定的编码
        //查找标记编码字符，无则用软探测编码
        String contentType=this.conn.getContentType();//可能为null
        if(contentType!=null){//若检测到了标记，用标记的
            Matcher match=ContentTypeCharsetExp.matcher(contentType);
            if(match.find()){
                try{
                    this.charset=Charset.forName(match.group(1));
                    return new String(byt,this.charset.name());
                }
                catch(Exception e){}
            }
        }
        // Decoded as UTF-8 only to search for the meta tag, whose ASCII text reads the same under
        // most byte encodings.
        String normalStr=new String(byt, Code.UTF8.name());
        //查找Meta标记
        Matcher match=PageCharsetExp.matcher(normalStr);
        if(match.find()){
            try{
                this.charset=Charset.forName(match.group(1));
                return new String(byt,this.charset.name());
            }catch(Exception e){}
        }
        return new String(byt, Filer.getBytesCharset(byt).name());
    }
    
    /**
     * Plain text value; never has a filename, so it is never sent as a file part.
     */
    private static class StringParam implements Paramable {
        private String value;

        public StringParam(String value){
            this.value=value;
        }

        public ParamType getParamType(){return ParamType.String;}
        public String getValue(){return value;}
        public String getFileName(){return null;}
    }
    /**
     * In-memory content; sendParam can throttle it by slicing the array.
     */
    private static class BytesParam implements Paramable {
        private byte[] value;
        private String fileName;
        
        public BytesParam(String fileName,byte[] value){
            this.value=value;
            this.fileName=fileName;
        }

        public ParamType getParamType(){return ParamType.Bytes;}
        public byte[] getValue(){return value;}
        public String getFileName(){return fileName;}
    }
    private static class FileParam implements Paramable {
        private File value;
        private String fileName;
        
        /**
         * An empty fileName is replaced with the file's own name, but null is kept. Only null
         * allows raw-body mode in postInputStream.
         */
        public FileParam(String fileName,File value){
            this.value=value;
            if(fileName!=null && fileName.length()==0) this.fileName=value.getName();
            else this.fileName=fileName;
        }

        public ParamType getParamType(){return ParamType.File;}
        public File getValue(){return value;}
        public String getFileName(){return fileName;}
    }
    private static class InputStreamParam implements Paramable {
        private InputStream value;
        private String fileName;
        
        /**
         * The stream is read once by sendParam and closed there.
         */
        public InputStreamParam(String fileName,InputStream value){
            this.value=value;
            this.fileName=fileName;
        }

        public ParamType getParamType(){return ParamType.InputStream;}
        public InputStream getValue(){return value;}
        public String getFileName(){return fileName;}
    }
    /**
     * Common view of parameter kinds: the type picks the send path, getValue is cast according to
     * the type, and the filename drives multipart headers.
     */
    private static interface Paramable {
        public ParamType getParamType();
        public Object getValue();
        public String getFileName();
    }
    private static enum ParamType {
        /**
         * isFile is false only for String; any true value makes a POST switch to multipart.
         */
        String(false),Bytes(true),File(true),InputStream(true);
        public final boolean isFile;
        ParamType(boolean isFile){
            this.isFile=isFile;
        }
    }
    /**
     * Checked error for an unusable URL, a response over the size cap, or an interrupted transfer.
     */
    public static class LoadThrow extends Exception {
        private static final long serialVersionUID=1;
        public LoadThrow(String msg){
            super(msg);
        }
    }
}
