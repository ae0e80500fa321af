// Stand-in for the host platform's Refresh operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class Refresh extends AbstractOperate {
}
