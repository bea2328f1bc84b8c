/*
 * Checked exception for this package, with constructors taking a message, a cause, both, or
 * neither, each passed to Exception.
 */
package cn.com.telnotor.fwmob;

public class FWMobException extends Exception {

	public FWMobException() {
		super();
	}

	public FWMobException(String message) {
		super(message);
	}

	public FWMobException(Throwable throwable) {
		super(throwable);
	}

	public FWMobException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
