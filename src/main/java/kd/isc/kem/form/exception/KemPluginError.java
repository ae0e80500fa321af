/*
 * Defines the form plugin error template. Its one constant has the code FormPluginError and the
 * message template "{0}", so the whole message is the first argument. The constructor rejects a
 * blank code or template.
 */
package kd.isc.kem.form.exception;

import kd.isc.kem.common.exception.KemErrorTemplate;
import kd.isc.kem.common.util.KemAssert;

public enum KemPluginError implements KemErrorTemplate {

  PluginError("FormPluginError", "{0}");

  private final String code;
  private final String messageTemplate;

  KemPluginError(String code, String messageTemplate) {
    KemAssert.notBlank(code, "code must not be null");
    KemAssert.notBlank(messageTemplate, "messageTemplate must not be null");
    this.code = code;
    this.messageTemplate = messageTemplate;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getMessageTemplate() {
    return messageTemplate;
  }

}
