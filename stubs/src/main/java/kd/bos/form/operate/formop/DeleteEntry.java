// Stand-in for the host platform's DeleteEntry operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class DeleteEntry extends AbstractOperate {
}
