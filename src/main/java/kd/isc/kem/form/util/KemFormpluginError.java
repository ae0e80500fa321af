/*
 * Error codes for the form plugins. Each constant pairs a code with a message template whose {0},
 * {1} placeholders are filled by callers through KemErrorTemplate. The constructor checks both
 * values with KemAssert.notBlank before storing them.
 */
package kd.isc.kem.form.util;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.kem.common.exception.KemErrorTemplate;
import kd.isc.kem.common.util.KemAssert;

public enum KemFormpluginError implements KemErrorTemplate {
    /**
     * The whole message is passed through as the single argument {0}.
     */
    Error("FormPluginError", "{0}"),
    /**
     * The template takes two arguments, {0} and {1}. It is loaded once when the enum class
     * initializes, so its language is fixed from then on.
     */
    B("B002", ResManager.loadKDString("qwqw {0} fgfgf, {1} kkkk", "xx_1","isc-kem-formplugin",new Object[]{}));
    private final String code;
    private final String messageTemplate;

    KemFormpluginError(String code, String messageTemplate) {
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
