package kd.isc.kem.common.exception;

/**
 * An error of the module: a code and a message template with {0}, {1} placeholders
 * (java.text.MessageFormat).
 */
public interface KemErrorTemplate {

	String getCode();

	/**
	 * The template is MessageFormat text, so a literal single quote must be written as ''.
	 */
	String getMessageTemplate();
}
