/*
 * Converts ints and longs to and from big-endian byte arrays, parses numbers from text, and
 * converts values between numeric classes. Text goes through parseNumber, which fills a short
 * array with up to 19 digits plus sign, exponent and digit count. parseLong, parseDouble and
 * isLong read that array, so parseAuto can choose a Long or a Double from one scan. NumType maps
 * primitive and wrapper classes to the cast each one uses.
 */
package ae.melvovel.app.tool;

/**
 * 数字辅助
 * */
public class Num {
	
	//------------------int 4--------------------------
	/**
	 * 整型 (4字节)-> 字节(数组)
	 */
	public static void toBytes(int num, byte[] byts, int idx) {
	    // Most significant byte first: 0x01020304 fills byts[idx..idx+3] with 1, 2, 3, 4. Fewer
	    // than four slots from idx throws ArrayIndexOutOfBoundsException.
	    byts[idx++] = (byte) ((num >> 24) & 0xFF);
	    byts[idx++] = (byte) ((num >> 16) & 0xFF);
	    byts[idx++] = (byte) ((num >> 8) & 0xFF);
	    byts[idx++] = (byte) ((num) & 0xFF); 
	}
	
	/**
	 * 整型 (4字节)-> 字节(数组)
	 */
	public static byte[] toBytes(int num) {
	 	byte[] byts = new byte[4];
	 	toBytes(num, byts, 0);
	 	return byts;
	}

	/**
	 * 字节(数组) (4字节)-> 整型
	 */
	public static int bytesToInt(byte[] byts, int idx) {
		// Masking with 0xFF stops sign extension; without it the byte 0xFF would widen to -1 and
		// overwrite the higher bytes in the OR.
		return ((byts[idx+3] & 0xFF)) | ((byts[idx+2] & 0xFF)<<8) | ((byts[idx+1] & 0xFF)<<16) | ((byts[idx] & 0xFF)<<24);
	}
		
	/**
	 * 字节(数组) (4字节)-> 整型
	 */
	public static int bytesToInt(byte[] byts) {
		return bytesToInt(byts, 0);
	} 
	
	
	//------------------long 8--------------------------
	/**
	 * 长整型 (8字节)-> 字节(数组)
	 */
	public static void toBytes(long n, byte[] byts, int idx) {
	    byts[idx++] = (byte) ((n >> 56) & 0xFF);
	    byts[idx++] = (byte) ((n >> 48) & 0xFF);
	    byts[idx++] = (byte) ((n >> 40) & 0xFF);
	    byts[idx++] = (byte) ((n >> 32) & 0xFF);
	    byts[idx++] = (byte) ((n >> 24) & 0xFF);
	    byts[idx++] = (byte) ((n >> 16) & 0xFF);
	    byts[idx++] = (byte) ((n >> 8) & 0xFF);
	    byts[idx++] = (byte) ((n) & 0xFF); 
	}
	
	/**
	 * 长整型 (8字节)-> 字节(数组)
	 */
	public static byte[] toBytes(long num) {
	 	byte[] byts = new byte[8];
	 	toBytes(num, byts, 0);
	 	return byts;
	}

	/**
	 * 字节(数组) (8字节)-> 长整型
	 */
	public static long bytesToLong(byte[] byts, int idx) {
		// Each byte is widened to long before shifting; an int shift uses only the low five bits
		// of the distance, so shifts of 32 or more would wrap.
		return ((((long) byts[idx+7] & 0xFF)) | (((long) byts[idx+6] & 0xFF) << 8) | (((long) byts[idx+5] & 0xFF) << 16) | (((long) byts[idx+4] & 0xFF) << 24) |
	            (((long) byts[idx+3] & 0xFF) << 32) | (((long) byts[idx+2] & 0xFF) << 40) | (((long) byts[idx+1] & 0xFF) << 48) | (((long) byts[idx] & 0xFF) << 56));
	}
		
	/**
	 * 字节(数组) (8字节)-> 长整型
	 */
	public static long bytesToLong(byte[] byts) {
		return bytesToLong(byts, 0);
	} 
	
	
	
	

	/**
	 * 转化成数字(整形|浮点型)
	 * 0 ~ parseNumberSize-1 数字转每一位
	 * parseNumberSymbol 正负
	 * parseNumberExp 科学 指数
	 * parseNumberExpSymbol 科学 指数正负
	 * parseNumberLength 数字长度
	 * @param str 数字字符
	 * @param isE 是否解析科学计数
	 * */
	private static int parseNumberSize = 19;
	private static int parseNumberSymbol = parseNumberSize + 0;
	private static int parseNumberExp = parseNumberSize + 1;
	private static int parseNumberExpSymbol = parseNumberSize + 2;
	private static int parseNumberLength = parseNumberSize + 3;
	
	private static short[] parseNumber(String str, boolean isE) {
		
		// Every slot starts at zero except the two sign slots, so a null or digit-free string
		// parses as positive zero with no exponent.
		short[] nums = new short[parseNumberSize + 4];
		nums[parseNumberSymbol] = 1;//正
		nums[parseNumberExpSymbol] = 1;//正
		
		/*全部数字*/
		if(str != null) {
			short idx = 0;
			short dotIdx = -1;//小数点
			short skip = 0;//未保存的整数位
			loop:
			for(int i = 0, len = str.length();i < len;i++) {
				char it = str.charAt(i);
				switch(it) {
				// A minus sign counts only before the first stored digit, so "-5" is negative
				// while "5-3" stops at 5.
				case '-':
					if(idx == 0) {
						nums[parseNumberSymbol] = -1;//负
					}else {
						break loop;
					}
				break;
				case '.':
					if(dotIdx == -1) {
						dotIdx = idx;
					}else {
						break loop;
					}
				break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					// Only the first 19 digits are kept. A later digit before the dot still scales
					// the number by ten; one after the dot is dropped.
					if(idx < parseNumberSize) {
						nums[idx++] = (short)(it - '0');
					}else if(dotIdx == -1) {
						skip++;
					}
				break;
				case 'e':
				case 'E':
					// The exponent is parsed recursively with isE false, so a second e ends it; a
					// trailing e is ignored. "1e+5" works because the plus is skipped as a leading
					// non-digit.
					if(isE && (i + 1) < len) {
						/*科学计数法则另外解析*/
						short[] numsE = parseNumber(str.substring(i+1), false);
						short e = 0;
						for(int j = 0;j < numsE[parseNumberLength];j++) {
							e *= 10;
							e += numsE[j];
						}
						nums[parseNumberExpSymbol] = numsE[parseNumberSymbol];
						nums[parseNumberExp] = e;
					}
					break loop;
				default:
					// Characters before the first digit or dot are skipped, so "abc12" gives 12;
					// after that any other character ends the scan, so "12px" also gives 12.
					if(idx > 0 || dotIdx != -1) {
						break loop;//到后面排除非数字符号 结束
					}
				break;
				}
			}
	
			
			/*小数点变成科学*/
			if(dotIdx != -1 || skip > 0) {
				// Digits are stored as an integer, so the digits after the dot become a negative
				// exponent. "12.5" gives digits 125, idx 3, dotIdx 2, so exp = -1. "1.5e2" gives
				// 15 with exp = 2 - 1 = 1, which is 150. Each integer digit skipped past the 19th
				// adds one.
				int exp = nums[parseNumberExp]*nums[parseNumberExpSymbol] - (dotIdx == -1 ? 0 : idx - dotIdx) + skip;//科学计数法整数点在前小数点在后,而计算是算成小数点在前整数在后
				// A zero result takes the else branch with magnitude 0, which the readers treat as
				// no exponent.
				if(exp > 0) {
					nums[parseNumberExpSymbol] = 1;
					nums[parseNumberExp] = (short)exp;
				}else {
					nums[parseNumberExpSymbol] = -1;
					nums[parseNumberExp] = (short)-exp;
				}
			}
			
			
			/*最后长度的下标*/
			nums[parseNumberLength] = idx;
			
		}
		
		
		return nums;
	}
	
	
	/**
	 * Compound assignment casts the double quotient back to long, truncating toward zero: "12.5"
	 * gives 125 / 10 = 12 and "-12.5" gives -12. A product past the long range saturates at
	 * Long.MAX_VALUE or MIN_VALUE under Java narrowing.
	 */
	private static long parseLong(short[] nums) {
		long e = 0;
		for(int j = 0;j < nums[parseNumberLength];j++) {
			e *= 10;
			e += nums[j];
		}
		e *= nums[parseNumberSymbol];
		if(nums[parseNumberExp] != 0) {
			if(nums[parseNumberExpSymbol] == -1) {
				e/=Math.pow(10, nums[parseNumberExp]); 
			}else{
				e*=Math.pow(10, nums[parseNumberExp]); 
			}
		}
		
		return e;
	}
	
	/**
	 * Same accumulation as parseLong but in double, so "1.5e2" gives 15 × 10^1 = 150.0 and
	 * fractions are kept.
	 */
	private static double parseDouble(short[] nums) {
		double e = 0;
		for(int j = 0;j < nums[parseNumberLength];j++) {
			e *= 10;
			e += nums[j];
		}
		e *= nums[parseNumberSymbol];
		if(nums[parseNumberExp] != 0) {
			if(nums[parseNumberExpSymbol] == -1) {
				e/=Math.pow(10, nums[parseNumberExp]); 
			}else{
				e*=Math.pow(10, nums[parseNumberExp]); 
			}
		}
		
		return e;
	}

	//指数成负数 并且最后没有数字 才是小数
	private static boolean isLong(short[] nums) {
		boolean is = true;
		if(nums[parseNumberExp] * nums[parseNumberExpSymbol] < 0) {
			int i = Math.max(0, nums[parseNumberLength] - nums[parseNumberExp]);
			for(int n = nums[parseNumberLength];i < n;i++) {
				if(nums[i] != 0) {
					return false;
				}
			}
		}
		return is;
	}
	
	/**
	 * 是否整数
	 * @param str 数字
	 */
	public static boolean isLong(String str) {
		// A null string parses to no digits and counts as an integer.
		return isLong(parseNumber(str, true));
	}
	
	
	/**
	 * A sign may only lead the number or its exponent, and both need a digit, so "1-2", "-",
	 * ".", "e" and "" do not pass.
	 */
	public static boolean isNumber(String str) {
		boolean is = true;
		boolean needDigit = true;
		boolean noExp = true;
		boolean noSymbol = true;
		boolean noExpSymbol = true;
		boolean noDot = true;
		boolean noExpDot = true;
		if(str != null) {
			for(int i = 0, len = str.length();i < len;i++) {
				char it = str.charAt(i);
				switch(it) {
				// A sign is accepted only at index 0 or once right after the e or E marker.
				case '+':
				case '-':
					if(noSymbol && i == 0) {
						noSymbol = false;
					}else if(!noExp&&noExpSymbol&&"eE".indexOf(str.charAt(i - 1)) > -1) {
						noExpSymbol = false;
					}else {
						return false;
					}
				break;
				case '.':
					// One dot is allowed in the mantissa and a second only after an exponent
					// marker.
					if(noDot) {
						noDot = false;
					}else if(!noExp&&noExpDot){
						noExpDot = false;
					}else {
						return false;
					}
				break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					needDigit = false;
				break;
				case 'e':
				case 'E':
					// The marker needs an earlier digit and resets needDigit, so "1e" and "e5"
					// both fail.
					if(noExp && !needDigit) {
						noExp = false;
						needDigit = true;
					}else {
						return false;
					}
				break;
				default:
					return false;
				}
			}
		}else {
			return false;
		}
		return is && !needDigit;
	}
	
	/**
	 * 决定类型
	 * @param str
	 */
	public static Object parseAuto(String str) {
		short[] nums = parseNumber(str, true);
		return isLong(nums)?(Object)parseLong(nums):parseDouble(nums);
	}

	/**
	 * 解析(类型int
	 * @param str
	 */
	public static int parseInt(String str) {
		// Narrowing keeps the low 32 bits, so "4294967297" gives 1.
		return (int)parseLong(str);
	}
	
	/**
	 * 解析(类型long
	 * @param str
	 */
	public static long parseLong(String str) {
		return parseLong(parseNumber(str, true));
	}
	
	/**
	 * 解析(类型float
	 * @param str
	 */
	public static float parseFloat(String str)  {
		return (float)parseDouble(str);
	}
	
	/**
	 * 解析(类型double
	 * @param str
	 */
	public static double parseDouble(String str) {
		return parseDouble(parseNumber(str, true));
	}

	/**
	 * NaN has a null class, so getType(null) returns it, and its casts return null.
	 */
	public static enum NumType {
		NaN(null, true),
		BytePrimitive(byte.class, true),
		ShortPrimitive(short.class, true),
		IntegerPrimitive(int.class, true),
		LongPrimitive(long.class, true),
		
		Byte(Byte.class, true),
		Short(Short.class, true),
		Integer(Integer.class, true),
		Long(Long.class, true),
		
		FloatPrimitive(float.class, false),
		DoublePrimitive(double.class, false),
		
		Float(Float.class, false),
		Double(Double.class, false);
		
		private Class<?> clazz;//类
		private boolean isLong;//是否整形

		private NumType(Class<?> clazz, boolean isLong) {
			this.clazz = clazz;
			this.isLong = isLong;
		}
		
		
		public boolean isLong() {
			return isLong;
		}
		
		/**
		 * This overloads Object.equals and compares by identity, so int.class and Integer.class
		 * map to different constants.
		 */
		public boolean equals(Class<?> clazz) {
			return this.clazz==clazz;
		}
		
		/**
		 * Because number is a Number, primitive cases are autoboxed too, so BytePrimitive and Byte
		 * both return a Byte.
		 */
		public Object cast(long value) {
			Number number;
			switch(this) {
			/*整型*/
			case BytePrimitive:
				number = (byte)value;
			break;
			case ShortPrimitive:
				number= (short)value;
			break;
			case IntegerPrimitive:
				number= (int)value;
			break;
			case LongPrimitive:
				number= value;
			break;
			case Byte:
				number= new Byte((byte)value);
			break;
			case Short:
				number= new Short((short)value);
			break;
			case Integer:
				number= new Integer((int)value);
			break;
			case Long:
				number= new Long(value);
			break;
			case FloatPrimitive:
				number= (float)value;
			break;
			case DoublePrimitive:
				number= (double)value;
			break;
			case Float:
				number= new Float((float)value);
			break;
			case Double:
				number= new Double((double)value);
			break;
			default:
				number=null;
			}
			return number;
		}

		/**
		 * Double to byte or short narrows through int first: 300.7 becomes 300, whose low eight
		 * bits give 44.
		 */
		public Object cast(double value) {
			Number number;
			switch(this) {
			/*整型*/
			case BytePrimitive:
				number = (byte)value;
			break;
			case ShortPrimitive:
				number= (short)value;
			break;
			case IntegerPrimitive:
				number= (int)value;
			break;
			case LongPrimitive:
				number= (long)value;
			break;
			case Byte:
				number= new Byte((byte)value);
			break;
			case Short:
				number= new Short((short)value);
			break;
			case Integer:
				number= new Integer((int)value);
			break;
			case Long:
				number= new Long((long)value);
			break;
			case FloatPrimitive:
				number= (float)value;
			break;
			case DoublePrimitive:
				number= value;
			break;
			case Float:
				number= new Float((float)value);
			break;
			case Double:
				number= new Double(value);
			break;
			default:
				number=null;
			}
			return number;
		}
	}
	
	
	/**
	 * Classes outside the table, such as BigDecimal, yield NaN, so cast then returns null.
	 */
	public static NumType getType(Class<?> clazz) {
		for(NumType it: NumType.values()) {
			if(it.equals(clazz)) {
				return it;
			}
		}
		return NumType.NaN;//没有类型
	}
	
	
	public static Object cast(long value, Class<?> clazz) {
		return getType(clazz).cast(value);
	}
	
	public static Object cast(double value, Class<?> clazz) {
		return getType(clazz).cast(value);
	}
}
