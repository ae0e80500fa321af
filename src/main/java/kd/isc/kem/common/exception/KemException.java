package kd.isc.kem.common.exception;

import java.text.MessageFormat;

/**
 * The module's unchecked exception. Its message is the template filled with the arguments, ready
 * to be shown to a user.
 */
public class KemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cause           the failure behind this one, or null
	 * @param project         the resource project of the template; the template comes already
	 *                        in the user's language, so it is only named here
	 * @param messageTemplate the message with {0}, {1} placeholders (java.text.MessageFormat)
	 * @param args            the values of the placeholders
	 */
	public KemException(Throwable cause, String project, String messageTemplate, Object... args) {
		// With no arguments the template is used verbatim, so braces and quotes stay. With
		// arguments, "{0} failed" and "x" give "x failed".
		super(args.length == 0 ? messageTemplate : MessageFormat.format(messageTemplate, args), cause);
	}
}
