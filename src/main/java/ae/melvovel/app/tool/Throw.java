/*
 * Checked exception type carrying a message and, optionally, its underlying cause.
 */
package ae.melvovel.app.tool;

public class Throw extends Exception {
	private static final long serialVersionUID = 1L;

	public Throw(String msg){
		super(msg);
	}

	public Throw(String msg,Throwable err){
		super(msg,err);
	}
}
