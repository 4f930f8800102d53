/*
 * Maps file extensions to MIME type strings: each constant's private constructor registers itself
 * in the static mapping table under its extension, and get looks an extension up there. The table
 * is declared before the constants, so static initialisation creates it first; below them, the
 * first constructor call would find a null map.
 */
package ae.melvovel.app.tool;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class Mime {
	//存储
	private static HashMap<String, Mime>mapping = new HashMap<>();
	
	/*常用*/
	// TEXT
	public static final Mime html = new Mime("html", "text/html");
	public static final Mime htm = new Mime("htm", "text/html");
	public static final Mime js = new Mime("js", "application/javascript");
	public static final Mime css = new Mime("css", "text/css");
	public static final Mime xml = new Mime("xml", "text/xml");
	public static final Mime svg = new Mime("svg", "image/svg+xml");

	// IMAGE
	public static final Mime png = new Mime("png", "image/png");
	public static final Mime gif = new Mime("gif", "image/gif");
	public static final Mime jpg = new Mime("jpg", "image/jpeg");
	public static final Mime ico = new Mime("ico", "image/x-icon");
	public static final Mime webp = new Mime("webp", "image/webp");
	
	//字体
	public static final Mime eot = new Mime("eot", "application/octet-stream");
	public static final Mime woff = new Mime("woff", "application/x-woff");
	public static final Mime ttf = new Mime("ttf", "application/octet-stream");
	
	// AUDIO
	public static final Mime mp3 = new Mime("mp3", "audio/mp3");
	public static final Mime ogg = new Mime("ogg", "audio/ogg");

	// VIDEO
	public static final Mime mp4 = new Mime("mp4", "video/mpeg4");
	public static final Mime flv = new Mime("flv", "video/x-flv");
	public static final Mime f4v = new Mime("f4v", "video/x-f4v");

	
	public static final Mime zip = new Mime("zip", "application/zip");
	public static final Mime rar = new Mime("rar", "application/x-rar-compressed");
	public static final Mime data = new Mime("data", "application/octet-stream");

	/**
	 * find succeeds when any slash has at least one character on each side, so "text/html" and
	 * "a/b/c" match but "text/" and "/x" do not.
	 */
	private static Pattern MimeExp = Pattern.compile(".+/.+");
	
	public static boolean isMime(String mime) {
		return MimeExp.matcher(mime).find();
	}
	
	
	/**
	 * Lookup ignores case because every registered key is lowercase and the argument is lowered
	 * with the English locale. An unknown extension falls back to data, whose type is
	 * application/octet-stream, so the result is never null.
	 */
	public static Mime get(String ext) {
		Mime val = mapping.get(ext.toLowerCase(Locale.ENGLISH));
		if(val == null) {
			val = data;
		}
		return val;
	}
	
	public static String getMime(String ext) {
		return get(ext).mime;
	}
	
	//-------------------------------------------------------
	private String name;
	private String mime;

	/**
	 * A second constant with an extension already in the table throws IllegalStateException during
	 * class initialisation.
	 */
	private Mime(String name, String mime) {
		if(mapping.containsKey(name)) {
			throw new IllegalStateException("已存在Mime:" + name);
		}
		mapping.put(name, this);
		this.name = name;
		this.mime = mime;
	}

	public String getName() {
		return name;
	}

	public String getMime() {
		return mime;
	}
	

}
