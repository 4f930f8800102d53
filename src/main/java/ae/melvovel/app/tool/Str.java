package ae.melvovel.app.tool;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class Str {

	/**
	 * 字符串中字符替换
	 * @param data 待替换的字符串
	 * @param replace 搜索字符串
	 * @param value 替换字符串
	 * @return 替换后的字符串
	 */
	public static String replace(String data,String replace,String value){
		// A null search string yields "" rather than data; an empty one returns data unchanged.
		String ret = data;
		if(replace == null)
			ret = "";
		else{
			if(value == null)
				value = "";
			int len = ret.length();
			int rlen = replace.length();
			
			if(rlen == 0)
				return ret;
			
			StringBuilder result = new StringBuilder(len);
			
			for(int i = 0;i<len;i++){
				char chr = ret.charAt(i);
				// Matches are taken left to right without overlap: replace("aaa","aa","b") gives
				// "ba".
				if(chr == replace.charAt(0) && len - i >= rlen){
					boolean flag = true;
					int k = i;
					for(int j = 1;j < rlen;j++){
						k++;
						char dchr = ret.charAt(k);
						char rchr = replace.charAt(j);
						if(dchr != rchr){
							flag = false;
							break;
						}
					}
					if(flag){
						// Jumps to the match's last char so the loop's i++ resumes just past the
						// match.
						i = k;
						result.append(value);
					}else{
						result.append(chr);
					}
				}else{
					result.append(chr);
				}
			}
			
			ret = result.toString();
		}
		return ret;
	}
	
	/**
	 * 字符替换
	 * @param data 待替换的字符串
	 * @param replace 搜索字符数组
	 * @param value 替换字符串数组
	 * @return 替换后的字符串
	 */
	public static String replaceChar(String data,char[] replace,String[] value){
		// A null value array, or one shorter than replace, deletes the matched chars instead of
		// substituting them.
		if(data == null || replace == null)
			return "";
		
		StringBuilder strbd = new StringBuilder();
		
		for(int i = 0,l = data.length();i < l;){
			char b = data.charAt(i);
			boolean f = true;
			// If a char appears twice in replace, only its first position picks the value.
			for(int j = 0;j < replace.length;j++){
				if(b == replace[j]){
					if(value != null && value.length > j)
						strbd.append(value[j]);
					f = false;
					break;
				}
			}
			if(f)
				strbd.append(data.charAt(i));
			i++;
		}
		
		return strbd.toString();
	}
	
	/**
	 * 字符替换
	 * @param data 待查找的字符串
	 * @param replace 搜索字符数组
	 * @return 替换后的字符串
	 */
	public static String replaceChar(String data,char[] replace){
		return replaceChar(data,replace,null);
	}

	/**
	 * 去除前后空格
	 * @param data 待去除空格的字符串
	 * @return 去除了前后空格的字符串
	 */
	public static String trim(final String data){
		String ret = data;
		if(ret == null)
			ret = "";
		else{
			int len = ret.length();
			int index = 0;
			int during = len - 1;

			// Only space, LF, CR and tab are stripped; other whitespace is kept.
			while(index < len){
				char chr = ret.charAt(index);
				switch(chr){  
                case 0x20:// 空格
                case 0x0A:// 换行  
                case 0x0D:// 回车 
                case 0x09:// 制表
                	break;
                default:
                	chr = 0;
                }
				if(chr == 0)
					break;
				index++;
			}
			
			// Stops at index, so an all-blank string leaves index == len and yields "".
			while(during >= index){
				char chr = ret.charAt(during);
				switch(chr){  
                case 0x20:// 空格
                case 0x0A:// 换行  
                case 0x0D:// 回车 
                case 0x09:// 制表
                	break;
                default:
                	chr = 0;
                }
				if(chr == 0)
					break;
				during--;
			}
			
			// Nothing was stripped, so the same instance is returned.
			if(index == 0 && during == len - 1)
				return ret;
			
			StringBuilder value = new StringBuilder();
			while(index <= during){
				value.append(ret.charAt(index));
				index++;
			}
			
			ret = value.toString();
		}
		return ret;
	}

	/**
	 * 统计出现次数
	 * @param data 待统计出现次数的字符串
	 * @param c 搜索字符
	 * @return 出现次数
	 */
	public static int count(String data,char c){
		int count = 0;
		if(data != null){
			for(int i = 0,l = data.length();i < l;i++)
				if(data.charAt(i) == c)
					count++;
		}
		return count;
	}

	/**
	 * 统计出现次数
	 * @param data 待统计出现次数的字符串
	 * @param find 搜索字符串
	 * @return 出现次数
	 */
	public static int count(String data,String find){
		int count = 0;
		// An empty or null find counts 0.
		if(data != null && find != null){
			int len = find.length();
			if(len == 1)
				count = count(data,find.charAt(0));
			else if(len > 1){
				char chr = find.charAt(0);
				// Matches are counted without overlap: count("aaaa","aa") is 2.
				for(int i = 0,l = data.length(),key = 0;i < l;i++){
					char chrd = data.charAt(i);
					if(chrd == chr){
						if(l - i >= len){
							key = i;
							boolean flag = true;
							for(int j = 1;j < len;j++){
								key++;
								char chrdb = data.charAt(key);
								char chrf = find.charAt(j);
								if(chrdb != chrf){
									flag = false;
									break;
								}
							}
							if(flag){
								i = key;
								count ++;
							}
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * 分割字符串
	 * @param data 待分割的字符串
	 * @param split 切分字符
	 * @return 切分后的字符串列表
	 */
	public static ArrayList<String> split(String data,char split){  
        ArrayList<String> list = new ArrayList<>();  
        if(data != null){  
        	StringBuilder val = new StringBuilder();  
            for(int i = 0,l = data.length();i < l;i++) {  
                char c = data.charAt(i);  
                if(c == split){  
                    list.add(val.toString());  
                    val.setLength(0);  
                }else{  
                    val.append(c);  
                }  
            }  
            // The trailing piece is always added: "a,b," gives [a, b, ""], "" gives [""], and null
            // gives an empty list.
            list.add(val.toString());  
        }  
        return list;  
    }
	
	/**
	 * 分割字符串
	 * @param data 待分割的字符串
	 * @param split 切分字符串
	 * @return 切分后的字符串列表
	 */
	public static ArrayList<String> split(String data,String split){  
        ArrayList<String> list;
        if(data != null){
    		// Only checked when data is non-null; a null data returns an empty list first.
    		if(split == null)
    			throw new IllegalArgumentException("切分字符串不能为null");
    		int len = split.length();
    		if(len == 1){
    			list = split(data,split.charAt(0));
    		}else if(len == 0){
    			list = new ArrayList<>();
    			StringBuilder strb = new StringBuilder(1);
    			strb.append('0');
    			
        		for(int i = 0,l = data.length();i < l;i++){  
                    char c = data.charAt(i);
                    strb.setCharAt(0,c);
                    list.add(strb.toString());
    			}
    		}else{
    			list = new ArrayList<>();
    			StringBuilder strb = new StringBuilder();
    			char chr0 = split.charAt(0);
    			
				for(int i = 0,l = data.length(),key = 0;i < l;i++){ 
					char chrd = data.charAt(i);
					if(chrd == chr0){
						// Too few chars remain for a full match, so this char is plain text.
						if(l - i >= len){
							key = i;
							boolean flag = true;
							for(int j = 1;j < len;j++){
								key++;
								char chrdb = data.charAt(key);
								char chrf = split.charAt(j);
								if(chrdb != chrf){
									flag = false;
			    					// Only the first char is consumed on a mismatch; the scan
			    					// resumes at the next char.
			    					strb.append(chrd);
									break;
								}
							}
							if(flag){
								i = key;
								list.add(strb.toString());
								strb.setLength(0);
							}
						}else{
							strb.append(chrd);
						}
					}else{
						strb.append(chrd);
					}
				}
				// As with the char version, the trailing piece is always added, even when empty.
				list.add(strb.toString());
    		}
        }else{
        	list = new ArrayList<>();
        }
        return list;  
    }

    /**
     * 字符串切割
     * @param str 待切割的字符串
     * @param start 开始位置
     * @param clength 要切分的长度 为0表示切割到结尾
     * @return 切割后的字符串
     */
    public static String substr(final String str,int start,int clength){  
        String ret = null;  
        // A negative clength yields "", while 0 means "to the end".
        if(str == null || clength < 0){
        	ret = "";
        }else{
            int len = str.length();  
            int end = len;  
              
            // A negative start counts from the end: substr("abcdef",-2,0) gives "ef".
            if(start < 0){  
                start = start + len;  
                if(start < 0){  
                    start = 0;  
                }  
            }else if(start > len){  
                start = len;  
            }  
            if(clength > 0){
                end = start + clength;  
                if(end > len){  
                    end = len;  
                }  
            }
            ret = str.substring(start, end);
        }
        return ret;  
    }

    /**
     * 字符串切割
     * @param str 待切割的字符串
     * @param start 开始位置
     * @return 切割后的字符串
     */
    public static String substr(final String str,int start){
    	return substr(str, start, 0);
    }

    /**
     * 字符串切割
     * @param str 待切割的字符串
     * @param start 开始位置
     * @param end 结束位置
     * @return 切割后的字符串
     */
    public static String substring(final String str,int start,int end){
        String ret = "";
        if(str != null){
        	int len = str.length();
        	  
        	if(start < 0){  
        	    start = start + len;  
        	    if(start < 0){  
        	        start = 0;  
        	    }  
        	}else if(start > len){  
        	    start = len;  
        	}
        	
        	// A negative end also counts from the end: substring("abcdef",1,-1) gives "bcde";
        	// start > end gives "".
        	if(end < 0){  
        		end = end + len;  
        	    if(end < 0){  
        	    	end = 0;  
        	    }  
        	}else if(end > len){
        		end = len;
        	}

            if(start <= end)
            	ret = str.substring(start, end);
        }
        return ret;
    }
    
    /**
     * 获取前几个字符(中文占两位)
     * @param data 待截取的字符串
     * @param size 需要返回的字符数量
     * @param add 如果字符串超出长度被截断，则在结尾追加的字符
     * @param doubleWidth 中文是否算两位
     * @return 字符串
     */
    public static String left(String data,int size,String add,boolean doubleWidth){
    	String ret = "";
    	if(data != null && size >= 1){
    		if(add == null)
    			add = "";
    		// Chars above 255 count as width 2 here, both in data and in add.
    		if(doubleWidth){
    			StringBuilder value = new StringBuilder();
    			int addLen = 0;
    			for(int i = 0,l = add.length();i < l;i++){
    				char b = add.charAt(i);
        			if(b > 255)
        				addLen++;
        			addLen++;
    			}
    			int n = 0;
    			// The width left for text once add fits, e.g. size 4 and add ".." leave 2, so
    			// "abcdef" becomes "ab..".
    			int max = size - addLen;
    			// 未超出长度时原样返回
    			ret = data;
    			for(int i = 0,l = data.length();i < l;i++){
    				char b = data.charAt(i);
    				if(b > 255)
    					n++;
    				n++;
    				// add is appended only once the text overflows size; text that fits is
    				// returned whole.
    				if(n > size){
    					ret = value.append(add).toString();
    					break;
    				}else if(n <= max){
						value.append(b);
    				}
    			}
    		}else if(size < data.length()){
    			// substr reads a length of 0 as "to the end", so the cut is made directly.
    			ret = data.substring(0, Math.max(size - add.length(), 0)) + add;
    		}else{
    			ret = data;
    		}
    	}
    	return ret;
    }
    
    /**
     * 获取前几个字符(中文占两位)
     * @param data 待截取的字符串
     * @param size 需要返回的字符数量
     * @param add 如果字符串超出长度被截断，则在结尾追加的字符
     * @return 字符串
     */
	public static String left(String data, int size, String add) {
		return left(data, size, add, true);
	}
    
    /**
     * 获取前几个字符(中文占两位)
     * @param data 待截取的字符串
     * @param size 需要返回的字符数量
     * @return 字符串
     */
	public static String left(String data, int size) {
		return left(data, size, "", true);
	}

	/**
	 * 左边对齐(用于字符对齐)
	 * @param data 待对齐的字符串
	 * @param size 要对齐的大小
	 * @param padding 要填充的字符
	 * @param doubleWidth 中文是否算两位
	 * @return 对齐后的字符串
	 */
	public static String leftPadding(String data,int size,String padding,boolean doubleWidth){
		if(data == null)
			data = "";
		return strPadding(data,size,padding,doubleWidth).append(data).toString();
	}
	
	/**
	 * 左边对齐(字符,用于字符对齐)
	 * @param i 待对齐的整数
	 * @param size 要对齐的大小
	 * @return 对齐后的字符串
	 */
	public static String leftPadding(int i,int size){
		// The sign stays outside the zeros, and one width unit is reserved for it:
		// leftPadding(-5,3) gives "-05".
		return i < 0 ? "-" + leftPadding(Integer.toString(-i),size - 1,"0",false) : leftPadding(Integer.toString(i),size,"0",false);
	}

	/**
	 * 右边对齐(用于字符对齐)
	 * @param data 待对齐的字符串
	 * @param size 要对齐的大小
	 * @param padding 要填充的字符
	 * @param doubleWidth 中文是否算两位
	 * @return 对齐后的字符串
	 */
	public static String rightPadding(String data,int size,String padding,boolean doubleWidth){
		if(data == null)
			data = "";
		StringBuilder value = new StringBuilder(data);
		return value.append(strPadding(data,size,padding,doubleWidth)).toString();
	}
	
	/**
	 * 右边对齐(字符,用于字符对齐)
	 * @param i 待对齐的整数
	 * @param size 要对齐的大小
	 * @return 对齐后的字符串
	 */
	public static String rightPadding(int i,int size){
		// The zeros go after the digits: rightPadding(-5,3) gives "-50".
		return i < 0 ? "-" + rightPadding(Integer.toString(-i),size - 1,"0",false) : rightPadding(Integer.toString(i), size, "0",false);
	}
	
	/**
	 * Builds only the fill, to the left or right of data; nothing is added when data already
	 * reaches size.
	 */
	private static StringBuilder strPadding(String data,int size,String padding,boolean doubleWidth){
		StringBuilder value = new StringBuilder();

		if(doubleWidth){
			int len = 0;
			int plen = 0;
			for(int i = 0,l = padding.length();i < l;i++){
				char b = padding.charAt(i);
    			if(b > 255)
    				plen++;
    			plen++;
			}
			// An empty padding counts as width 1 so the loop below always advances.
			if(plen == 0)
				plen = 1;
			for(int i = 0,l = data.length();i < l;i++){
    			char b = data.charAt(i);
    			if(b > 255)
    				len++;
    			len++;
			}
			// Appends whole padding units while they fit: size 6, data "ab" and padding "0" give
			// four zeros; padding "中" gives two.
			for(int i = plen,l = size - len;i <= l;i+=plen)
				value.append(padding);
		}else{
			// Counts repetitions of padding, not chars, so a multi-char padding exceeds size.
			for(int i = 0,l = size - data.length();i < l;i++)
				value.append(padding);
		}
		
		return value;
	}
	
	/**
	 * 单个字符转大写
	 * @param chr 字符
	 * @return 单个字符转大写后的字符
	 */
	public static char toUpperCase(char chr) {
		// ASCII letters only; all other chars are returned unchanged.
		if (chr >= 'a' && chr <= 'z')
			return (char) (chr - ('a' - 'A'));
		return chr;
	}
	
	/**
	 * 单个字符转小写
	 * @param chr 字符
	 * @return 单个字符转小写后的字符
	 */
	public static char toLowerCase(char chr) {
		if (chr >= 'A' && chr <= 'Z')
			return (char) (chr + ('a' - 'A'));
		return chr;
	}
	
	/**
	 * 首字母转换为大写(其余的原样输出)
	 * @param data 字符串
	 * @return 转换后的字符串
	 */
	public static String firstUpperCase(String data){
		StringBuilder value = new StringBuilder();
		if(data != null) {
			int len = data.length();
			if(len > 0) {
				value.append(toUpperCase(data.charAt(0)));
				if(len > 1) {
					value.append(data.substring(1));
				}
			}
		}
		return value.toString();
	}
	
	/**
	 * 首字母转换为小写(其余的原样输出)
	 * @param data 字符串
	 * @return 转换后的字符串
	 */
	public static String firstLowerCase(String data){
		StringBuilder value = new StringBuilder();
		if(data != null) {
			int len = data.length();
			if(len > 0) {
				value.append(toLowerCase(data.charAt(0)));
				if(len > 1) {
					value.append(data.substring(1));
				}
			}
		}
		return value.toString();
	}
	
	/**
	 * 避免string为null
	 * @param str 字符串
	 * @return 字符串
	 */
	public static String str(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 产生随机字符串
	 * @param len 字符串长度
	 * @return 产生的字符串
	 */
	public static String random(int len) {
		return random(len, RandomChars.Number,RandomChars.AZUpper,RandomChars.AZLower);
	}

	/**
	 * 产生随机字符串(数值)
	 * @param len 字符串长度
	 * @return 产生的字符串
	 */
	public static String randomNumber(int len) {
		// NumberNoZero goes first, so the result never starts with '0'.
		return random(len,true,RandomChars.NumberNoZero,RandomChars.Number);
	}

	/**
	 * 产生随机字符串(十六进制)
	 * @param len 字符串长度
	 * @return 产生的字符串
	 */
	public static String randomHex(int len,boolean lower) {
		return random(len,true,lower ? RandomChars.HexLowerNoZero : RandomChars.HexUpperNoZero,lower ? RandomChars.HexLower : RandomChars.HexUpper);
	}

	/**
	 * 字符串字符集可选值
	 */
	public static enum RandomChars{
		/** 数字 */
		NumberNoZero('1','2','3','4','5','6','7','8','9'),
		/** 数字 */
		Number('0','1','2','3','4','5','6','7','8','9'),
		/** 十六进制小写 */
		HexLowerNoZero('1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'),
		/** 十六进制大写 */
		HexUpperNoZero('1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'),
		/** 十六进制小写 */
		HexLower('0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'),
		/** 十六进制大写 */
		HexUpper('0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'),
		/** 英文小写 */
		AZLower('a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'),
		/** 英文大写 */
		AZUpper('A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'),
		/** 字母+数字 小写 */
		CharLower('0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'),
		/** 字母+数字 大写 */
		CharUpper('0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z');

		/**
		 * One array per constant, handed by reference to random; changing it changes every later
		 * result.
		 */
		public final char[] Chars;
		
		private RandomChars(char... chars) {
			this.Chars = chars;
		}
	}
	
	/**
	 * 产生随机字符串
	 * @param len 字符串长度
	 * @param chars (RandomChars中定义好的)组合字符集
	 * @return 产生的字符串
	 */
	public static String random(int len,RandomChars ...chars){
		return random(len,false,chars);
	}

	/**
	 * 产生随机字符串
	 * @param len 字符串长度
	 * @param useFirst 是否强制将chars的第一组字符集放在首位
	 * @param chars (RandomChars中定义好的)组合字符集
	 * @return 产生的字符串
	 */
	public static String random(int len,boolean useFirst,RandomChars ...chars){
		char[][] copy = new char[chars.length][];
		int i = 0;
		for(RandomChars rc : chars) {
			// The outer array is new, but each entry is the enum's own array.
			copy[i++] = rc.Chars;
		}
		return random(len,useFirst,copy);
	}

	/**
	 * 产生随机字符串
	 * @param len 字符串长度
	 * @param chars 字符集合
	 * @return 产生的字符串
	 */
	public static String random(int len,char[] ...chars){
		return random(len,false,chars);
	}

	/**
	 * 产生随机字符串
	 * @param len 字符串长度
	 * @param chars 字符集合
	 * @param useFirst 是否强制将chars的第一组字符集放在首位
	 * @return 产生的字符串
	 */
	public static String random(int len,boolean useFirst,char[] ...chars){
		// useFirst needs a second set, since the first set supplies only the leading char.
		if(chars.length == 0 || (useFirst && chars.length == 1))
			throw new IllegalArgumentException("生成随机字符串至少需要一个字符集合");
		if(len >= 1) {
			StringBuilder str = new StringBuilder();
			Random rnd = new SecureRandom();
			int length = 0;
			// Sets are treated as one concatenated pool; a char present in two sets is twice as
			// likely.
			for(int i = useFirst ? 1 : 0;i < chars.length;i++) {
				length += chars[i].length;
			}
			if(length == 0)
				return "";
			if(useFirst) {
				// An empty first set makes nextInt(0) throw IllegalArgumentException.
				str.append(chars[0][rnd.nextInt(chars[0].length)]);
				len--;
			}
			while(len > 0) {
				len--;
				// Picks a pool index and walks the sets: with Number, AZUpper and AZLower (62
				// chars), 15 falls past the 10 digits to AZUpper[5], 'F'.
				int next = rnd.nextInt(length);
				for(int i = useFirst ? 1 : 0;i < chars.length;i++) {
					int c = chars[i].length;
					if(c > next) {
						str.append(chars[i][next]);
						break;
					}
					next -= c;
				}
			}
			return str.toString();
		}
		return "";
	}
}
