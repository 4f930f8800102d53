/*
 * Calls a method by name through reflection, matching name, parameter count and the runtime
 * classes of the arguments, and walking up superclasses until a match is found.
 */
package ae.melvovel.app.tool;

import java.lang.reflect.Method;

public class Ref {
	/**
	 * Primitive parameters never match, since isAssignableFrom is false from a wrapper class; a
	 * null argument throws at getClass.
	 */
	public static Object Call(Object obj, Class<?> cls, String methodName, Object... args) throws Exception {
		/*方法*/
		Method[] methods = cls.getDeclaredMethods();
		for(Method method:methods) {
			if(method.getName().equals(methodName)) {
				/*参数类型检测*/
				boolean jmp = true;
				Class[] clzs = method.getParameterTypes();
				if(clzs.length == args.length) {
					for(int i = 0;i < clzs.length;i++) {
						if(!clzs[i].isAssignableFrom(args[i].getClass())) {
							jmp = false;
							break;
						}
					}
				}else {
					jmp  = false;
				}
				
				if(jmp) {
					/*继续*/
					method.setAccessible(true);
					try {
						return method.invoke(obj, args);
					}catch(Throwable e) {
						throw new Exception("执行方法出错",e);
					}
				}
			}
		}
		
		/*查找父类*/
		Class<?> cls2 = cls.getSuperclass();
		if(cls2 != null) {
			return Call(obj, cls2, methodName, args);
		}else {
			throw new Exception((obj==null?cls:obj.getClass()).getName()+"."+methodName+"未找到");
		}

	}
	
	/**
	 * Every exception is swallowed, so null means either a null result or a failed call.
	 */
	public static Object Call(Class<?> cls, String methodName, Object... args) {
		Object re = null;
		try {
			re = Ref.Call(null, cls, methodName, args);
		} catch (Exception e) {
		}
		return re;
	}
	
	
	public static Object Call(Object obj, String methodName, Object... args) {
		Object re = null;
		try {
			re = Ref.Call(obj, obj.getClass(), methodName, args);
		} catch (Exception e) {
		}
		return re;
	}

}
